/*
 * Menu entry built from nothing but a display name; selecting it asks the support interface to
 * show the actions dialog.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

/**
 * The Google Assistant entry the menu adds when the config asks for it; it is not a configured
 * feature, so it has no id, links or settings.
 */
@SuppressLint("ParcelCreator")
public class VoiceMenuItem extends Feature {

    public VoiceMenuItem(String name) {
        // Id, order and parent are 0, and image, links and user level are null; settings is an
        // empty JsonObject rather than null, so the superclass still receives a settings object.
        super(0, name, FeatureType.MENU_ITEM, DisplayType.MENU_ITEM, null, null, null, 0,
                DetailDisplayType.NONE, 0, new JsonObject());
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureInterface) {
        featureInterface.showActionsDialog();
    }
}
