package com.quavaren.registration;

import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the finalize-registration response for a social sign-up.
 */
class GigyaClient$4 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient client;
    public final String regToken;

    public GigyaClient$4(GigyaClient client, String regToken) {
        super(0);
        this.client = client;
        this.regToken = regToken;
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadComplete(JSONObject response) {
        this.client._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            // Display name is "first last"; either field missing throws and falls through to error
            // code -11.
            this.client.onLoginComplete(response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
            onLoadError(-11, null, response);
        }
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadError(int i, String str, JSONObject response) {
        Log.w("GigyaClient", "onLoadError during finalize social registration: " + i + " " + str);
        this.client._loading.dismissAllowingStateLoss();
        FragmentActivity fragmentActivity = this.client.activity;
        ProgressDialogFragment progressDialogFragment = this.client._loading;
        // Code 206001 means registration still needs data: account info is fetched so the signup
        // form can be shown. A regToken in the error response is preferred over the one held here.
        if (i == 206001) {
            String token = (response == null || !response.has("regToken")) ? this.regToken : response.optString("regToken");
            if (!progressDialogFragment.isAdded()) {
                progressDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "gigya loading");
            }
            Uri.Builder createBuilder = this.client.createBuilder("accounts.getAccountInfo");
            createBuilder.appendQueryParameter("regToken", token);
            this.client.call(createBuilder.build(), new GigyaClient$3(this.client, token));
        } else if (i == 206002) {
            if (progressDialogFragment.isAdded()) {
                progressDialogFragment.dismissAllowingStateLoss();
            }
            AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_signin_error, false).show(fragmentActivity.getSupportFragmentManager(), "alert");
        }
    }
}
