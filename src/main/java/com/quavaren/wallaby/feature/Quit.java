/*
 * Menu feature whose only behaviour is to pass its selection on to the support interface's quit
 * call.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Closes the app.
 */
@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {

    public Quit(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // The type is fixed to QUIT here instead of being taken from the caller, which is why this
        // constructor has no type parameter.
        super(id, name, FeatureType.QUIT, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureInterface) {
        featureInterface.quit();
    }
}
