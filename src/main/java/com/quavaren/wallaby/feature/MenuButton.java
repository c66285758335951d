/*
 * A feature that asks the host to open its menu when selected. As an EmptyFeature, it appears in
 * containers as a button that does this.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Opens the menu.
 */
@SuppressLint("ParcelCreator")
public class MenuButton extends EmptyFeature {

    public MenuButton(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.MENU_BUTTON, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureInterface) {
        // Context is unused; showing the menu is left entirely to the host.
        featureInterface.showMenu();
    }
}
