/*
 * Shows one image from a configured link, with an optional target link and with scaling, size and
 * alignment read from the settings JSON. StaticImageFragment gets the feature and the content-area
 * height reported by the FeatureSupportInterface, both when embedded and when opened on selection.
 * An EXTERNAL detail display type is not supported and only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {

    public final String _imageLink;
    public final String _link;
    public final DetailDisplayType _contentDisplayType;
    public final boolean _isScaleFill;
    public final int _size;
    public final int _align;

    public StaticImage(int id, String title, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, title, FeatureType.STATIC_IMAGE, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);
        _imageLink = getSettingString("image", _settings);
        _link = getSettingString("link_to", _settings);
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type", _settings));
        // Only the exact value "fill" turns fill scaling on; any other value, or a missing one,
        // gives false because equals is called on the literal.
        _isScaleFill = "fill".equals(getSettingString("scale", _settings));
        _size = getSettingInt("size", _settings);
        _align = getSettingInt("align", _settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInCard) {
        // The content-area height is read from the host each time a fragment is built.
        return StaticImageFragment.newInstance(this, fsi.getContentAreaHeight());
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() { return _size; }

    public int getAlign() { return _align; }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, StaticImageFragment.newInstance(this, fsi.getContentAreaHeight()));
        } else {
            Log.e("StaticImage", "Static Image Feature cannot be used with external detail display type.");
        }
    }

}
