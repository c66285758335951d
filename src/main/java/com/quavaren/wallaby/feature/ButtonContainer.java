/*
 * Reads the layout settings of a container whose child features are shown as buttons, in a list
 * view, a tile view or both. The constructor parses the optional list_view and tile_view objects
 * into ListViewSettings and TileViewSettings, works out which view is the default and reads the
 * sizing flags. The fragments later receive this object together with the features whose parent is
 * this container's id. Inside a tile, content appears only when a tile view exists and single-line
 * mode is on.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {

    /**
     * Placement codes as they appear in the settings: left, center and right.
     */
    public enum Position implements EnumConverter<Position, String> {
        LEFT("left"), CENTER("center"), RIGHT("right");

        public static final ReverseEnumMap<Position, String> REVERSEMAP =
                new ReverseEnumMap<>(Position.class);

        private final String _value;

        Position(String value) {
            _value = value;
        }

        public static Position getForValue(String value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public String convert() {
            return _value;
        }
    }

    /**
     * A null position means the element is absent, so hasText and hasImage are derived from
     * whether textPosition and imagePosition are set.
     */
    public static class ListViewSettings {
        public final boolean hasText;
        public final Position textPosition;

        public final boolean hasImage;
        public final Position imagePosition;
        public final boolean isScaleFill;

        public ListViewSettings(Position textPosition, Position imagePosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;

            this.imagePosition = imagePosition;
            this.hasImage = imagePosition != null;

            this.isScaleFill = isScaleFill;
        }
    }

    /**
     * The one-argument constructor describes tiles without images, and the two-argument one always
     * has an image with the given scaling. The constructor below picks one only by whether
     * image_scale is present.
     */
    public static class TileViewSettings {
        public final boolean hasText;
        public final Position textPosition;

        public final boolean hasImage;
        public final boolean isScaleFill;

        public TileViewSettings(Position textPosition) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;

            this.hasImage = false;
            this.isScaleFill = false;
        }

        public TileViewSettings(Position textPosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;

            this.hasImage = true;
            this.isScaleFill = isScaleFill;
        }
    }

    public final boolean _isListViewDefault;
    public ListViewSettings _listViewSettings;
    public TileViewSettings _tileViewSettings;
    public final int _rowHeight;
    public final boolean _softenOverlay;
    public final boolean _imagePadded;

    public final boolean _tileViewSquare;
    public final int _tileViewNumberAcross;
    public final boolean _tileViewSingleLine;

    public ButtonContainer(int id, String name, DisplayType displayType, String icon,
                    List<String> tags, String detailTitle, int rotateInterval,
                    DetailDisplayType detailDisplayType, int detailRotateInterval, JsonObject settings) {
        super (id, name, FeatureType.BUTTON_CONTAINER, displayType, icon, tags, detailTitle, rotateInterval,
                detailDisplayType, detailRotateInterval, settings);

        JsonObject listView = getSettingObject("list_view");
        JsonObject tileView = getSettingObject("tile_view");

        String defaultView = Feature.getSettingString("default_view", _settings);
        // When default_view is missing or list_view, the list is the default only if list settings
        // exist. For any other value, the list is the default only if tile settings are missing.
        // For example, default_view tile_view with both objects present gives false, and with only
        // list_view present gives true.
        if ((defaultView == null) || "list_view".equals(defaultView)) {
            _isListViewDefault = listView != null;
        } else {
            _isListViewDefault = tileView == null;
        }

        if (listView != null) {
            // A missing title_place or image_place key leaves that element out of the list view.
            Position titlePlacement = listView.has("title_place") ? Position.getForValue(Feature.getSettingString("title_place", listView)) : null;
            Position imagePlacement = listView.has("image_place") ? Position.getForValue(Feature.getSettingString("image_place", listView)) : null;
            _listViewSettings = new ListViewSettings(
                    titlePlacement,
                    imagePlacement,
                    "fill".equals(Feature.getSettingString("image_scale", listView)));
        }

        if (tileView != null) {
            Position titlePlacement = tileView.has("title_place") ? Position.getForValue(Feature.getSettingString("title_place", tileView)) : null;
            // The presence of image_scale alone decides that tiles show an image, whatever its
            // value.
            if (tileView.has("image_scale")) {
                _tileViewSettings = new TileViewSettings(
                        titlePlacement,
                        "fill".equals(Feature.getSettingString("image_scale", tileView)));
            } else {
                _tileViewSettings = new TileViewSettings(titlePlacement);
            }
        }

        _rowHeight = Feature.getSettingInt("row_height", _settings);
        _softenOverlay = getSettingBoolean("soften_overlay");
        _imagePadded = getSettingBoolean("image_padded");

        // Tiles are square when the key is absent.
        _tileViewSquare = Feature.getSettingBoolean("tile_view_square", _settings, true);
        _tileViewNumberAcross = Feature.getSettingInt("tile_view_number_across", _settings);
        _tileViewSingleLine = getSettingBoolean("tile_view_single_line");
    }

    public boolean hasListView() {
        return _listViewSettings != null;
    }
    public boolean isListViewDefault() {
        return _isListViewDefault;
    }
    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    public boolean hasTileView() {
        return _tileViewSettings != null;
    }
    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inTile) {
        // Inside a tile, an empty fragment is returned unless tile settings exist and single-line
        // mode is on.
        if (inTile && ((_tileViewSettings == null) || !_tileViewSingleLine)) {
            return EmptyFeatureFragment.newInstance(this);
        }
        // Child features are looked up through fsi by this container's id.
        return ButtonContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id), inTile);
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    /**
     * Reports the soften_overlay setting.
     */
    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public boolean isImagePadded() {
        return _imagePadded;
    }

    public boolean isTileViewSquare() {
        return _tileViewSquare;
    }

    public int getTileViewNumberAcross() {
        return _tileViewNumberAcross;
    }

    public boolean isTileViewSingleLine() {
        return _tileViewSingleLine;

    }
    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("ButtonContainer", "Button Container Feature cannot be used with external detail display type.");
            return;
        }
        // The EXTERNAL detail display type is rejected with a log entry; otherwise the button
        // fragment is shown through fsi, never in tile mode.
        fsi.showFeatureFragment(this, ButtonContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id), false));
    }
}
