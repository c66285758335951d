/*
 * Handles the sign-up response. On success it stores the user in the client's fields and
 * preferences and, when configured, fires a follow-up request that sets the registration
 * attribute. It then dismisses the loading dialog, refreshes the loyalty view, notifies of the
 * user-level change and closes the login screen. A rejected response shows the server's message
 * when there is one, and otherwise a generic login-failed alert. A cancelled call stays silent, so
 * the newer call held in the client's userCall is left alone.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.quavaren.registration.AptivadaService.UpdateUserRequest;
import com.quavaren.registration.AptivadaService.UpdateUserResponse;
import com.quavaren.registration.AptivadaService.UserResponse;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
class AttributeLoginCallback implements Callback<UserResponse> {
    private final AptivadaClient client;

    AttributeLoginCallback(AptivadaClient client) {
        this.client = client;
    }

    @Override
    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
        // Cleared first, so no path leaves a finished request marked as in flight.
        client.userCall = null;
        if (response.isSuccessful()) {
            final UserResponse userResponse = response.body();
            // Success needs a 2xx status, a body flagged as success and a user. Anything less
            // falls to the alert branches.
            if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                final String accessToken = userResponse.getAccessToken();
                final String email = userResponse.getUser().getEmail();
                String id = userResponse.getUser().getId();
                // An empty id from the server is recovered from the token, and it can still end up
                // null.
                if (id == null || id.isEmpty()) {
                    id = AptivadaClient.idFromAccessToken(accessToken);
                }
                client.id = id;
                client.email = email;
                client.accessToken = accessToken;
                // Written with apply, so the preferences update asynchronously while the fields
                // are already current.
                client.sharedPreferences.edit().putString("id", client.id).putString("em", email).putString("at", accessToken).apply();

                // The attribute is sent only when a token exists and both key and value are
                // non-empty, as a single-entry map.
                if (client.accessToken != null && client.regAttributeKey != null && !client.regAttributeKey.isEmpty() && client.regAttributeValue != null && !client.regAttributeValue.isEmpty()) {
                    String auth = UpdateUserRequest.authorizationHeader(client.accessToken);
                    UpdateUserRequest request = new UpdateUserRequest(client.accountId, Collections.singletonMap(client.regAttributeKey, client.regAttributeValue));
                    Call<UpdateUserResponse> call2 = client.service.updateUser(client.apiKey, auth, request);
                    // The result is only logged, and login completes below without waiting for it.
                    call2.enqueue(new Callback<UpdateUserResponse>() {
                        @Override
                        public void onResponse(Call<UpdateUserResponse> call, Response<UpdateUserResponse> response) {
                            if (response.isSuccessful()) {
                                UpdateUserResponse userResponse = response.body();
                                if (userResponse != null) {
                                    Log.d("AptivadaClient", "setUserAttributes: " + (userResponse.isSuccess() ? "success" : ("failed - " + userResponse.getMessage())));
                                }
                                else {
                                    Log.d("AptivadaClient", "setUserAttributes: null response");
                                }
                            }
                            else {
                                Log.d("AptivadaClient", "setUserAttributes: failed - " + response.code() + " " + response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateUserResponse> call, Throwable t) {
                            // A cancelled attribute request is not logged.
                            if (!call.isCanceled()) {
                                Log.d("AptivadaClient", "setUserAttributes: failed", t);
                            }
                        }
                    });
                }

                // Dismissed only if still added, because another path may already have removed it.
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                client.updateCurrentUserView();
                client.onUserLevelChanged();
                // closeLogin runs last, so the provider's loginFinished sees the new token and
                // reports true.
                client.closeLogin();
            }
            else if (userResponse != null && (userResponse.getMessage() != null)) {
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                // The server's message is shown as it is. Adding the alert through a transaction
                // with commitAllowingStateLoss still works after the activity has saved state.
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
            // A non-2xx status is logged with its code and message, then the generic alert is
            // shown.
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
        // A cancelled call was replaced by enqueueUserCall or ended by endSession. Leaving
        // userCall alone keeps the newer call referenced, and skipping the alert keeps the cancel
        // silent.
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
