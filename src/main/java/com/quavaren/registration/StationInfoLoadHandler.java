/*
 * Handles the station info reply that starts a session. On success it stores siteName and
 * LoginDomain. Only for the START_SESSION task does it then restore a saved login from shared
 * preferences, or decide whether a prompt is requested, before clearing the task and calling
 * provider.onSessionStarted. Errors under START_SESSION go to provider.onSessionError, other tasks
 * are only logged, and the error path always resets _task to NONE.
 */
package com.quavaren.registration;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

class StationInfoLoadHandler extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    StationInfoLoadHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        // These fields are stored before the task check, so even an unexpected call updates them.
        tritonClient._siteName = handler.getValue("siteName");
        tritonClient._loginDomain = handler.getValue("LoginDomain");

        if (tritonClient._task == TritonClient.Task.START_SESSION) {
            // Check if user was already logged in before.
            if (tritonClient._memberId != null) {
                String email = tritonClient._sharedPreferences.getString("Email", "");
                // A "Login Type" of true marks a Facebook login; the default is false.
                tritonClient._isFromFacebook = tritonClient._sharedPreferences.getBoolean("Login Type", false);
                if (tritonClient._isFromFacebook) {
                    email = String.format(Locale.US, tritonClient._emailFromFacebookFormat, email);
                }
                tritonClient._displayEmail = email;
                if (tritonClient._loyaltyFragment != null) {
                    tritonClient._loyaltyFragment.onUserLoggedIn(email);
                }
                // The task is cleared before onSessionStarted, so the callback sees no pending
                // task.
                tritonClient._task = TritonClient.Task.NONE;
                tritonClient.provider.onSessionStarted(false);
            } else {
                boolean coppaPromptRequested = false;
                // Load preference.
                Calendar remindMe = Calendar.getInstance();
                // A missing RemindMe reads as 0 (the epoch), which is always before noon today. So
                // when _shouldShowOnLaunch is set, the prompt is requested on a first launch.
                remindMe.setTimeInMillis(tritonClient._sharedPreferences.getLong("RemindMe", 0));
                if (tritonClient._shouldShowOnLaunch) {
                    // Noon today, whatever the time of day.
                    Calendar twelve = Calendar.getInstance();
                    twelve.set(Calendar.HOUR_OF_DAY, 12);
                    twelve.set(Calendar.MINUTE, 0);
                    twelve.set(Calendar.SECOND, 0);
                    twelve.set(Calendar.MILLISECOND, 0);

                    // For example, a RemindMe of 09:00 today, or any earlier day, requests the
                    // prompt, while 13:00 today or later does not.
                    coppaPromptRequested = remindMe.before(twelve);
                }
                tritonClient._task = TritonClient.Task.NONE;
                tritonClient.provider.onSessionStarted(coppaPromptRequested);
            }
        } else {
            // On this path _task is left unchanged.
            Log.w("TritonClient", "GetStationInfo was called without a known or expected task set.");
        }
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        if (tritonClient._task == TritonClient.Task.START_SESSION) {
            if (handler.isError()) {
                tritonClient.provider.onSessionError(handler.getErrorMessage());
            } else {
                tritonClient.provider.onSessionError(tritonClient.activity.getString(R.string.triton_session_error));
            }
        } else {
            if (handler.isError()) {
                Log.e("TritonClient", "An unknown or unexpected task was set and the API called returned this error message: " + handler.getErrorMessage());
            } else {
                Log.e("TritonClient", "An error occurred and furthermore data was loaded without a known or expected task being set.");
            }
        }
        // This runs after every error, whatever the task was, so no stale task remains.
        tritonClient._task = TritonClient.Task.NONE;
    }
}
