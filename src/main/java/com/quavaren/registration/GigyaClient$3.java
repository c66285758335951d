package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Handles the account-info response for a social registration that still needs user details.
 */
class GigyaClient$3 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient client;
    public final String regToken;

    public GigyaClient$3(GigyaClient client, String regToken) {
        super(0);
        this.client = client;
        this.regToken = regToken;
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadComplete(JSONObject response) {
        this.client._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            String birthday = null;
            // Birthday is only built when all three parts exist, as yyyy-MM-dd (year 1990, month 4,
            // day 7 gives "1990-04-07"). Otherwise it stays null.
            if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
                birthday = String.format(Locale.US, "%04d-%02d-%02d", profile.optInt("birthYear"), profile.optInt("birthMonth"), profile.optInt("birthDay"));
            }
            // An existing login fragment is reused so a second one is not added to the container.
            if (this.client._loginFragment != null) {
                this.client._loginFragment.showSocialSignup(this.regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
                return;
            }
            GigyaClient gigyaClient = this.client;
            gigyaClient._loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(this.regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
            gigyaClient._loginFragment.setGigyaClient(gigyaClient);
            FragmentTransaction beginTransaction = gigyaClient.activity.getSupportFragmentManager().beginTransaction();
            beginTransaction.add(gigyaClient._loginFragmentContainerId, gigyaClient._loginFragment);
            beginTransaction.commit();
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
            // A missing "profile" object is reported as error code -13, which here only logs and
            // hides the loading dialog.
            onLoadError(-13, null, response);
        }
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadError(int i, String str, JSONObject response) {
        Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + i + " " + str);
        this.client._loading.dismissAllowingStateLoss();
    }
}
