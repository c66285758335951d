/*
 * Reads a phone number from the feature's settings when it is built and, on selection, opens the
 * dialer prefilled with it; if no activity can take the dial intent, the number is shown in an
 * alert dialog through the support interface instead.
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
public class CallPhoneNumber extends EmptyFeature {

    public final String _phoneNumber;

    public CallPhoneNumber(int id, String title, DisplayType displayType, String icon,
                          List<String> tags, String legacyLegacyUrl, int position, DetailDisplayType detailDisplayType,
                          int legacyContentType, JsonObject settings) {
        super(id, title, FeatureType.CALL_PHONE_NUMBER, displayType,
                icon, tags, legacyLegacyUrl, position, detailDisplayType, legacyContentType, settings);
        // Read once from the "number" setting into a final field, so the dial target is fixed for
        // the life of this instance.
        _phoneNumber = getSettingString("number", _settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // ACTION_DIAL only fills in the dialer and waits for the user to place the call, so no
        // call permission is involved.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        try {
            context.startActivity(dial);
        } catch (ActivityNotFoundException ex) {
            featureSupportInterface.showFeatureDialogFragment(this,
                    AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.tap_to_dial), false));

        }
    }

}
