/*
 * Placeholder for features whose type the app does not handle. Unlike Quit, it keeps the type it
 * was given instead of fixing one, and selecting it does nothing but log a warning with the
 * feature's name.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Stands for a feature type this app does not know; selecting it does nothing.
 */
@SuppressLint("ParcelCreator")
public class UnknownFeature extends EmptyFeature {

    public UnknownFeature(int id, String name, FeatureType type, DisplayType displayType, String image, List<String> deepLinks,
                          String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureInterface) {
        Log.w(TAG, "Unknown feature selected: " + _name);
    }
}
