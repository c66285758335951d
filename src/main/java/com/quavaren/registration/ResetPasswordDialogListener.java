/*
 * Handles the forgot-password dialog's result. An address that fails Android's email pattern gets
 * an alert and no request. A valid one is copied into the login form's email field and sent as a
 * reset request, with at most one such request in flight, held in the client's resetPasswordCall.
 * Each outcome that is not cancelled is shown by posting a ShowDialogFragmentRunnable to the
 * client's main-thread handler, which also dismisses the loading dialog.
 */
package com.quavaren.registration;

import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.quavaren.registration.AptivadaService.ResetPasswordRequest;
import com.quavaren.registration.AptivadaService.ResetPasswordResponse;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
class ResetPasswordDialogListener implements TextDialogFragment.TextDialogFragmentListener {
    private final AptivadaClient client;
    private final EditText emailField;

    ResetPasswordDialogListener(AptivadaClient client, EditText emailField) {
        this.client = client;
        this.emailField = emailField;
    }

    @Override
    public void onTextDialogComplete(TextDialogFragment dialog, String value) {
        // On invalid input the loading dialog was never shown, so nothing needs dismissing, and
        // the email field keeps its old text.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_invalid_email, false);
            FragmentManager manager = client.activity.getSupportFragmentManager();
            fragment.show(manager, "alert");
        }
        else {
            // Copied back so the login form shows the address that was used.
            emailField.setText(value);

            if (!client.loading.isAdded()) {
                client.loading.show(client.activity.getSupportFragmentManager(), "aptivada loading");
            }

            if (client.resetPasswordCall != null) {
                // An earlier reset request is cancelled here; its onFailure then sees isCanceled
                // and shows nothing.
                client.resetPasswordCall.cancel();
            }

            ResetPasswordRequest request = new ResetPasswordRequest(value, client.accountId);
            client.resetPasswordCall = client.service.resetPassword(client.apiKey, request);
            client.resetPasswordCall.enqueue(new Callback<ResetPasswordResponse>() {
                @Override
                public void onResponse(Call<ResetPasswordResponse> call, Response<ResetPasswordResponse> response) {
                    // Cleared on every response, so endSession will not cancel a finished call.
                    client.resetPasswordCall = null;
                    if (response.isSuccessful()) {
                        final ResetPasswordResponse resetPasswordResponse = response.body();
                        // Success needs a 2xx status and a body flagged as success.
                        if (resetPasswordResponse != null && resetPasswordResponse.isSuccess()) {
                            AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_reset_pw_success_title, R.string.registration_reset_pw_success_message, false);
                            client.handler.post(client.new ShowDialogFragmentRunnable(fragment));
                        }
                        else {
                            AlertDialogFragment fragment;
                            //noinspection ConstantConditions
                            if (resetPasswordResponse != null && resetPasswordResponse.getMessage() != null) {
                                fragment = AlertDialogFragment.newInstance(client.activity.getString(R.string.registration_reset_pw_fail_title), resetPasswordResponse.getMessage(), false);
                            }
                            else {
                                fragment = AlertDialogFragment.newInstance(R.string.registration_reset_pw_fail_title, R.string.registration_reset_pw_fail_message, false);
                            }
                            client.handler.post(client.new ShowDialogFragmentRunnable(fragment));
                        }
                    }
                    else {
                        // A non-2xx status is logged, then the generic failure alert is posted.
                        Log.w("AptivadaClient", "Reset Password Failed: " + response.code() + " " + response.message());
                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_reset_pw_fail_title, R.string.registration_reset_pw_fail_message, false);
                        client.handler.post(client.new ShowDialogFragmentRunnable(fragment));
                    }
                }

                @Override
                public void onFailure(Call<ResetPasswordResponse> call, Throwable t) {
                    // A cancelled request leaves resetPasswordCall pointing at the newer request
                    // and shows no dialog.
                    if (!call.isCanceled()) {
                        client.resetPasswordCall = null;
                        Log.w("AptivadaClient", "Reset Password Failed", t);
                        AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.registration_reset_pw_fail_title, R.string.registration_reset_pw_fail_message, false);
                        client.handler.post(client.new ShowDialogFragmentRunnable(fragment));
                    }
                }
            });
        }
    }

    /**
     * Cancelling leaves the email field and any running request untouched.
     */
    @Override
    public void onTextDialogCancelled(TextDialogFragment dialog) {
        // Do nothing
    }
}
