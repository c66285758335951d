/*
 * Builds a Facebook post list feature from its settings: a comma-separated handle list, a content
 * display type, a post limit, a logo color and a posting flag. The constructor parses all of these
 * once into final fields, which the getters then expose. Both selection and the container path
 * create a FacebookPostListFragment, but selection is refused for the EXTERNAL detail display
 * type.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

    public final ArrayList<String> _handles;
    public final DetailDisplayType _contentDisplayType;
    public final int _limit;
    public final int _logoColor;
    public final boolean _hasPosting;

    public static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

    public FacebookPosts(int id, String name, DisplayType displayType, String image,
                            List<String> tags, String title, int position,
                            DetailDisplayType detailDisplayType, int featureType, JsonObject settings) {
        super(id, name, FeatureType.FACEBOOK_POSTS, displayType, image, tags, title, position,
                detailDisplayType, featureType, settings);

        // Handles are split on commas and each part is trimmed, so "a, b ,c" gives [a, b, c]; an
        // empty part between two commas stays in the list as an empty string.
        String handles = getSettingString("handles", _settings);
        String[] handleParts = handles.split(",");
        _handles = new ArrayList<>(handleParts.length);
        for (String handlePart : handleParts) {
            _handles.add(handlePart.trim());
        }

        // The stored integer is mapped to a DetailDisplayType, separate from the feature's own
        // detail display type.
        _contentDisplayType = DetailDisplayType.getForValue(
                getSettingInt("content_display_type", _settings));

        _limit = getSettingInt("limit", _settings);

        // FACEBOOK_BLUE, rgb(59, 89, 152), is passed as the default for the logo_color setting.
        _logoColor = getSettingColor(FACEBOOK_BLUE, "logo_color");

        int foreground = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
        getSettingColor(foreground, "links_color");

        _hasPosting = getSettingBoolean("allow_posting");
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface catalogFragment, boolean isTablet) {
        return FacebookPostListFragment.newInstance(this, isTablet);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public ArrayList<String> getHandles() {
        return _handles;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // The EXTERNAL detail type is rejected: selection logs an error and shows nothing.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("FacebookPosts", "Facebook Posts Feature cannot be used with external detail display type.");
            return;
        }
        // Selection always builds the non-tablet list, whereas fragmentForContainer passes the
        // caller's isTablet flag through.
        fsi.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
    }

}
