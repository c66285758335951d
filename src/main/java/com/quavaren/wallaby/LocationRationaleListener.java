/*
 * Responds to the location rationale dialog for a WeatherFragment: confirming requests the
 * fragment's location permissions, and declining turns weather off.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;

class LocationRationaleListener
		implements AlertDialogFragment.AlertDialogFragmentListener {
	

	private final WeatherFragment weatherFragment;

	LocationRationaleListener(WeatherFragment weatherFragment) {

		this.weatherFragment = weatherFragment;
	}

	@Override
	public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
		// The permission result comes back through the fragment's permission-result callback under
		// this request code.
		Log.d("WeatherFragment", "continueLocationUpdate confirm rationale");
		// 246 is the location permission request code
		weatherFragment.requestPermissions(weatherFragment._locationPermission,
				246);

	}

	@Override
	public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
			// Declining ends the flow without ever asking the system for permission.
			weatherFragment.disableWeather();
	}
}
