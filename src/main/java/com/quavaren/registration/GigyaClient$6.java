package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;

import org.json.JSONObject;

/**
 * Reports the result of a password reset request.
 */
class GigyaClient$6 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient client;

    public GigyaClient$6(GigyaClient client) {
        super(0);
        this.client = client;
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadComplete(JSONObject response) {
        this.client._loading.dismissAllowingStateLoss();
        AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.title_reset_sent, com.quavaren.wixr.R.string.message_reset_sent, false).show(this.client.activity.getSupportFragmentManager(), "alert");
    }

    @Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
    public void onLoadError(int i, String str, JSONObject response) {
        this.client._loading.dismissAllowingStateLoss();
        Log.w("GigyaClient", "onLoadError accounts.resetPassword " + i + " " + str);
        // A blank server message is replaced with the generic reset-failed text so the alert never
        // shows an empty body.
        if (TextUtils.isEmpty(str)) {
            str = this.client.activity.getString(com.quavaren.wixr.R.string.error_reset_failed);
        }
        AlertDialogFragment.newInstance(this.client.activity.getString(com.quavaren.wixr.R.string.title_reset_error), str, false).show(this.client.activity.getSupportFragmentManager(), "alert");
    }
}
