/*
 * Handles the dialog that sends the user to the system location settings: the positive button
 * opens that screen, and the negative button does nothing.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.jacobsmedia.view.AlertDialogFragment;

class LocationSettingsDialogListener
		implements AlertDialogFragment.AlertDialogFragmentListener {
	
	private final WeatherFragment weatherFragment;

	LocationSettingsDialogListener(WeatherFragment fragment) {
		this.weatherFragment = fragment;
	}

	@Override
	public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {

		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// If no activity handles the settings action, the exception is swallowed, so the tap has
		// no effect instead of crashing.
		try {
			this.weatherFragment.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	@Override
	public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

	}
}
