/*
 * Handles completion of the two-step location startup for a WeatherFragment. With selector 0 it
 * receives the location settings check: on success it asks the fused client for the last known
 * location and registers a new instance with selector 1 for that result. On failure it may start
 * the settings resolution flow, and otherwise it disables weather. Any other selector handles the
 * last-location result: a fix no older than one hour goes straight to the fragment, and otherwise
 * continuous updates are requested with the stored LocationRequest.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class DispatchCompleteListener implements OnCompleteListener {

    private final int classId;
    private final WeatherFragment owner;
    /**
     * Carried through so that the selector-1 step can start location updates with the same
     * request.
     */
    private final LocationRequest locationRequest;

    DispatchCompleteListener(WeatherFragment owner, LocationRequest locationRequest, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.locationRequest = locationRequest;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onComplete(Task task) {
        switch (this.classId) {
            case 0:
                try {
                    // getResult(ApiException.class) rethrows a settings failure as ApiException,
                    // which sends control to the catch block instead of the success path.
                    LocationSettingsResponse response =
                            ((Task<LocationSettingsResponse>) task).getResult(ApiException.class);
                    Log.d("WeatherFragment", "checkLocationSettings success: " + response);
                    // A detached fragment has no activity to scope the listener to, so the chain
                    // stops here without disabling weather.
                    if (this.owner.getActivity() != null) {
                        this.owner.fusedLocationClient.getLastLocation()
                                .addOnCompleteListener(this.owner.getActivity(),
                                        new DispatchCompleteListener(this.owner, this.locationRequest, 1));
                    }
                } catch (ApiException e) {
                    Log.d("WeatherFragment", "checkLocationSettings failed", e);
                    int statusCode = e.getStatusCode();
                    // Only RESOLUTION_REQUIRED with a resolvable exception can be fixed by the
                    // user; if the resolution starts, the method returns and weather stays enabled
                    // while the result is pending.
                    if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        if (e instanceof ResolvableApiException) {
                            try {
                                // 20149 is the request code for the settings resolution result
                                this.owner._playServicesSupportProvider.startResolutionForResult(this.owner,
                                        (ResolvableApiException) e, 20149);
                                return;
                            } catch (IntentSender.SendIntentException e1) {
                                Log.d("WeatherFragment", "Error while trying to resolve", e1);
                            }
                        }
                    } else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                        Log.d("WeatherFragment", "Change unavailable");
                    }
                    // Reached for every other failure status, including a resolution that could
                    // not be started.
                    this.owner.disableWeather();
                }
                break;
            default:
                // Results that arrive while the fragment is not resumed are dropped, so no updates
                // are requested for a screen that is not showing.
                if (this.owner.isResumed()) {
                    if (task.isSuccessful()) {
                        Location location = (Location) task.getResult();
                        // Example: a fix taken at 10,000 s of elapsed realtime passes until 13,600
                        // s, because the check adds 3,600,000,000,000 ns to the fix's timestamp.
                        Log.d("WeatherFragment", "getLastLocation successful: " + location);
                        // Use the last known location only if it is at most one hour old
                        if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L
                                >= SystemClock.elapsedRealtimeNanos()) {
                            this.owner.onLocationChanged(location);
                            return;
                        }
                    } else {
                        Log.d("WeatherFragment", "getLastLocation failed", task.getException());
                    }
                    // Reached on a failed task, a null location or a stale one; later fixes arrive
                    // through the fragment's locationCallback.
                    Log.d("WeatherFragment", "requesting location updates");
                    this.owner.fusedLocationClient.requestLocationUpdates(this.locationRequest,
                            this.owner.locationCallback, null);
                }
                break;
        }
    }
}
