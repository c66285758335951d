/*
 * Opens a messaging app addressed to a configured number, optionally with prefilled text, and
 * shows an alert dialog when no app can take the request.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SmsPhoneNumber extends EmptyFeature {

    public final String _phoneNumber;
    public final String _message;

    public SmsPhoneNumber(int id, String name, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, name, FeatureType.SMS_PHONE_NUMBER, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);
        // Both values come from the "number" and "message" settings.
        _phoneNumber = getSettingString("number", _settings);
        _message = getSettingString("message", _settings);
    }


    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // The "sms:" URI with ACTION_VIEW lets an installed messaging app handle it; "sms_body"
        // carries the prefilled text only when a message is set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + _phoneNumber));
        if(_message != null) {
            intent.putExtra("sms_body", _message);
        }
        try {
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // The alert is built from the number and the bad_sms string resource.
            fsi.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.bad_sms), false));
        }
    }

}
