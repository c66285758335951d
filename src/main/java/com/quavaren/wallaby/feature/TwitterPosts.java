/*
 * Models a feature that shows posts for one or more Twitter handles. The constructor reads its
 * configuration once from the settings JSON into final fields, and the getters expose those
 * fields. When the feature is embedded or selected, it passes itself to TwitterPostListFragment.
 * Selection with the external detail display type is refused with a logged error instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

    public final ArrayList<String> _handles;
    public final DetailDisplayType _contentDisplayType;
    public final int _limit;
    public final int _birdColor;
    public final int _linkColor;
    public final boolean _hasPosting;
    public final boolean _showReplies;


    public TwitterPosts(int id, String name, DisplayType displayType, String displayName, List<String> tags, String icon, int displayPosition, DetailDisplayType detailDisplayType, int detailDisplayPosition, JsonObject settings) {
        super(id, name, FeatureType.TWITTER_POSTS, displayType, displayName, tags, icon, displayPosition, detailDisplayType, detailDisplayPosition, settings);

        String handlesString = Feature.getSettingString("handles", _settings);
        // The handles setting is a comma-separated list, and each piece is trimmed, so "nasa, esa"
        // yields "nasa" and "esa". Java's split drops trailing empty pieces but keeps inner ones,
        // so "a,,b" leaves an empty handle in the middle.
        String[] handlesArray = handlesString.split(",");
        _handles = new ArrayList<>(handlesArray.length);
        for (String nextHandle : handlesArray) {
            _handles.add(nextHandle.trim());
        }

        _contentDisplayType = DetailDisplayType.getForValue(Feature.getSettingInt("content_display_type", _settings));
        _limit = Feature.getSettingInt("limit", _settings);

        // Bird Color
        _birdColor = getSettingColor(TWITTER_BLUE, "bird_color");

        // The fallback comes from FeatureColors.getColorOrDefault, given the feature's foreground
        // color with Color.BLACK as its default. That result is then the fallback for the
        // links_color setting.
        int defaultLinkColor = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
        _linkColor = getSettingColor(defaultLinkColor, "links_color");

        _hasPosting = getSettingBoolean("allow_posting");
        _showReplies = getSettingBoolean("include_replies");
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

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean inContainerView) {
        // The same list fragment serves inline and full views. inContainerView is passed through
        // unchanged, while context and featureSupport are not used.
        return TwitterPostListFragment.newIntance(this, inContainerView);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // A non-external selection opens the list as a full view (inContainerView false) through
        // featureSupport. The external type is not supported: nothing opens and only an error is
        // logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, TwitterPostListFragment.newIntance(this, false));
        } else {
            Log.e("TwitterPosts", "Twitter Posts Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Fallback passed to getSettingColor when reading bird_color. Color.rgb gives it full opacity.
     */
    public static final int TWITTER_BLUE = Color.rgb(85, 172, 238);

    public int getBirdColor() {
        return _birdColor;
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }

    public boolean showReplies() {
        return _showReplies;
    }
}
