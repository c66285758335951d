/*
 * Base for features whose whole behaviour is an action. Subclasses pass their own FeatureType to
 * the constructor and implement onSelected, while the container case is handled here once for all
 * of them.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * A feature with no screen of its own: it acts when selected, and in a container it shows as a
 * button that selects it.
 */
@SuppressLint("ParcelCreator")
public abstract class EmptyFeature extends Feature {

    public EmptyFeature(int id, String name, FeatureType type, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureInterface, boolean isScrolling) {
        // Context, host and scrolling flag are not needed, so every container gets the same kind
        // of fragment, holding only this feature.
        return EmptyFeatureFragment.newInstance(this);
    }
}
