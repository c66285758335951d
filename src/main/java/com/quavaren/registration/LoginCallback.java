/*
 * Handles the sign-in response the same way AttributeLoginCallback does, but with no follow-up
 * attribute request. Success stores the id, email and token in the client and its preferences,
 * then closes the login screen. Every other response that is not cancelled dismisses the loading
 * dialog and shows an alert.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.quavaren.registration.AptivadaService.UserResponse;
import com.jacobsmedia.view.AlertDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LoginCallback implements Callback<UserResponse> {
    private final AptivadaClient client;

    LoginCallback(AptivadaClient client) {
        this.client = client;
    }

    @Override
    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
        // Cleared first, so no path leaves a finished request marked as in flight.
        client.userCall = null;
        if (response.isSuccessful()) {
            final UserResponse userResponse = response.body();
            // Needs a 2xx status, a body flagged as success and a user; otherwise one of the alert
            // branches runs.
            if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                String accessToken = userResponse.getAccessToken();
                String email = userResponse.getUser().getEmail();
                String id = userResponse.getUser().getId();
                // A missing or empty id falls back to the token's payload and can still be null.
                if (id == null || id.isEmpty()) {
                    id = AptivadaClient.idFromAccessToken(accessToken);
                }
                client.id = id;
                client.email = email;
                client.accessToken = accessToken;
                // The fields are set before this asynchronous write, so the updates below already
                // see the new user.
                client.sharedPreferences.edit().putString("id", client.id).putString("em", email).putString("at", accessToken).apply();
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                client.updateCurrentUserView();
                client.onUserLevelChanged();
                // Runs last, so loginFinished reports the stored token as logged in.
                client.closeLogin();
            }
            else if (userResponse != null && userResponse.getMessage() != null) {
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                // The server's rejection message is shown as it is.
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(userResponse.getMessage(), false);
                FragmentManager manager = client.activity.getSupportFragmentManager();
                manager.beginTransaction().add(fragment, "alert").commitAllowingStateLoss();
            }
            else {
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_login_failed, false);
                FragmentManager manager = client.activity.getSupportFragmentManager();
                manager.beginTransaction().add(fragment, "alert").commitAllowingStateLoss();
            }
        }
        else {
            // A non-2xx status gets the generic alert after logging its code and message.
            Log.w("AptivadaClient", "Verify Credentials Failed: " + response.code() + " " + response.message());
            if (client.loading.isAdded()) {
                client.loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_login_failed, false);
            FragmentManager manager = client.activity.getSupportFragmentManager();
            manager.beginTransaction().add(fragment, "alert").commitAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(Call<UserResponse> call, Throwable t) {
        // A cancel comes from a newer request or endSession, so it shows nothing and leaves
        // userCall pointing at the newer call.
        if (!call.isCanceled()) {
            client.userCall = null;
            Log.w("AptivadaClient", "Verify Credentials Failed", t);
            if (client.loading.isAdded()) {
                client.loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_login_failed, false);
            FragmentManager manager = client.activity.getSupportFragmentManager();
            manager.beginTransaction().add(fragment, "alert").commitAllowingStateLoss();
        }
    }
}
