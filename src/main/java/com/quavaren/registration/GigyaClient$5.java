package com.quavaren.registration;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles account info for a social login; a missing UID or name field is reported as error code
 * -12.
 */
class GigyaClient$5 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient client;

    public GigyaClient$5(GigyaClient client) {
        super(0);
        this.client = client;
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadComplete(JSONObject response) {
        this.client._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            this.client.onLoginComplete(response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
            onLoadError(-12, null, response);
        }
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadError(int i, String str, JSONObject response) {
        Log.w("GigyaClient", "onLoadError getting account info for social login " + i + " " + str);
        this.client._loading.dismissAllowingStateLoss();
    }
}
