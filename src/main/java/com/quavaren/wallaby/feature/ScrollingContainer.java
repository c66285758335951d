/*
 * Shows a container feature whose content is a scrolling fragment built from the features that the
 * host reports under this feature's id as parent. In a split layout it supplies an empty
 * placeholder instead, and an EXTERNAL detail display is refused with only a log entry.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {
    public ScrollingContainer(int id, String name, DisplayType displayType, String classification, List<String> tags, String typeImage, int position, DetailDisplayType detailDisplayType, int folder, JsonObject settings) {
        super(id, name, FeatureType.SCROLLING_CONTAINER, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);
    }

    @Override
    public Fragment fragmentForContainer(Context ctx, FeatureSupportInterface container, boolean split) {
        // Split mode yields only a placeholder, so the child features are not fetched at all.
        if (split) {
            return EmptyFeatureFragment.newInstance(this);
        }
        return ScrollingContainerFragment.newInstance(this, container.getFeaturesWithParent(_id));
    }

    @Override
    public void onSelected(Context ctx, FeatureSupportInterface container) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // Asks the container for the children again on each selection, so the fragment
            // reflects the current feature set.
            container.showFeatureFragment(this, ScrollingContainerFragment.newInstance(this, container.getFeaturesWithParent(_id)));
        } else {
            Log.e("ScrollingContainer", "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }
}
