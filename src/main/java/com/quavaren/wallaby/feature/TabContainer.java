/*
 * Holds the layout options of a tab container. Its tabs are the features that list it as parent,
 * looked up by this feature's id through the FeatureSupportInterface. The constructor resolves
 * every setting once, including derived values such as the start tab and text visibility.
 * TabContainerFragment receives the feature and its child list when the container is opened or
 * embedded outside a card.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.TabContainerFragment;

import java.util.List;

public class TabContainer extends Feature {

    /**
     * Codes of the "subnav_select_style" setting; any other value makes all three style checks
     * return false.
     */
    private static final int SELECTSTYLE_BACKGROUND = 2;
    private static final int SELECTSTYLE_OUTLINE = 3;
    private static final int SELECTSTYLE_ARROW = 4;

    public final boolean navAtTop;
    public final int navBackgroundColor;
    public final int navStyle;
    public final int navSelectionColor;
    public final boolean firstChildHidden;
    public final int initialChildIndex;
    public final int navHeight;
    public final boolean imageScaleFill;
    public final boolean imageShown;
    public final boolean textShown;

    public TabContainer(int id, String title, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, title, FeatureType.TAB_CONTAINER, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);
        navAtTop = getSettingBoolean("subnav_location_top");
        // The feature's own background and highlight colors are passed as defaults for the two
        // navigation colors.
        navBackgroundColor = getSettingColor(_colors.getBackground(), "subnav_background");
        navStyle = getSettingInt("subnav_select_style", _settings);
        navSelectionColor = getSettingColor(_colors.getHighlight(), "subnav_select_color");
        firstChildHidden = getSettingBoolean("hidden_first_child");
        // The setting counts from 1, so 3 selects index 2, and values of 0 or below clamp to 0; a
        // hidden first child always starts at index 0.
        initialChildIndex = firstChildHidden ? 0 : Math.max(getSettingInt("subnav_select_start", _settings) - 1, 0);
        navHeight = getSettingInt("subnav_height", _settings);
        imageScaleFill = "fill".equals(getSettingString("image_scale", _settings));
        imageShown = getSettingBoolean("show_image");
        // Text is always shown when the image is hidden, so at least one of the two is visible;
        // "show_text" decides only when the image is shown.
        textShown = !imageShown || getSettingBoolean("show_text");
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInCard) {
        // Inside a card the container shows an empty fragment instead of its tabs.
        return isInCard ? EmptyFeatureFragment.newInstance(this) : TabContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, TabContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id)));
        } else {
            Log.e("TabContainer", "Tab Container Feature cannot be used with external detail display type.");
        }
    }

    public boolean isNavAtTop() {
        return navAtTop;
    }

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public boolean isBackgroundStyle() {
        return SELECTSTYLE_BACKGROUND == navStyle;
    }

    public boolean isOutlineStyle() {
        return SELECTSTYLE_OUTLINE == navStyle;
    }

    public boolean isArrowStyle() {
        return SELECTSTYLE_ARROW == navStyle;
    }

    public int getNavSelectionColor() {
        return navSelectionColor;
    }

    public int getInitialChildIndex() {
        return initialChildIndex;
    }

    public boolean isFirstChildHidden() {
        return firstChildHidden;
    }

    public int getNavHeight() {
        return navHeight;
    }

    public boolean isImageScaleFill() {
        return imageScaleFill;
    }

    public boolean isImageShown() {
        return imageShown;
    }

    public boolean isTextShown() {
        return textShown;
    }

}
