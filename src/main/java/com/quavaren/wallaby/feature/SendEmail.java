/*
 * Opens a chooser of apps that handle a mailto address, using the address, subject and body read
 * from the settings at construction. Subject and body are optional; the address is always put into
 * the URI.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {
    public final String _address;
    public final String _subject;
    public final String _message;

    public SendEmail(int id, String name, DisplayType displayType, String classification, List<String> tags, String typeImage, int position, DetailDisplayType detailDisplayType, int folder, JsonObject settings) {
        super(id, name, FeatureType.SEND_EMAIL, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);
        _address = getSettingString("email", _settings);
        _subject = getSettingString("subject", _settings);
        _message = getSettingString("message", _settings);
    }

    @Override
    public void onSelected(Context ctx, FeatureSupportInterface container) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme; the
        // "email" setting is appended as is after the scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));
        // The subject and message extras are added only when those settings exist, so missing
        // values leave the fields empty.
        if (_subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, _subject);
        if (_message != null) intent.putExtra(Intent.EXTRA_TEXT, _message);
        // The chooser title comes from a string resource, and a chooser is shown each time rather
        // than a remembered default app.
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.action_send_email)));
    }
}
