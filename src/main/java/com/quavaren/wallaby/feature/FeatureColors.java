/*
 * Parses a feature's colour settings once into fixed fields. Static helpers turn colours into
 * state lists, alpha-reduced hint, border and divider shades, tinted drawables and switch colours.
 * The constructor parses in a fixed order because the button text falls back to the already parsed
 * background. Only the raw settings go into a Parcel, and the receiving side parses them again, so
 * the derived fields always match the JSON. Every colour field gets either a parsed value or its
 * default, so although they are typed Integer they are never null after construction.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.view.ColorableSwitch;

/**
 * A feature's colour scheme, read from its settings (hex colours without '#'), plus helpers that
 * derive colours and drawables from it. Missing or invalid colours take the defaults the features
 * use. Parcelled as the settings JSON.
 */
public class FeatureColors implements Parcelable {
    private static final String TAG = "FeatureColors";

    /** Where a list row's image sits; dividers are inset on that side. */
    public enum ImagePosition { NONE, LEFT, RIGHT }

    /**
     * Order matters because a ColorStateList uses the first state set that matches. The sets are
     * disabled, pressed and selected, and the final empty set matches anything.
     * createColorStateList pairs them index by index with its colours.
     */
    private static final int[][] BUTTON_STATES = {
            { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, { android.R.attr.state_selected }, { }
    };
    /**
     * Disabled, checked, and an empty set matching anything else, paired index by index with the
     * three colours given in applyToSwitch.
     */
    private static final int[][] SWITCH_STATES = { { -android.R.attr.state_enabled }, { android.R.attr.state_checked }, { } };

    public final Integer _background;
    public final Integer _foreground;
    public final Integer _header;
    public final Integer _highlight;
    public final Integer _titleBackground;
    public final Integer _titleText;
    public final Integer _buttonNormal;
    public final Integer _buttonPressed;
    public final Integer _buttonSelected;
    public final Integer _buttonDisabled;
    public final ColorStateList _buttonText;
    /**
     * Kept for parcelling; every parsed field is derived from it.
     */
    public final JsonObject _settings;

    public FeatureColors(JsonObject settings) {
        _settings = settings;
        _background = getColor(settings, "section_color", Color.WHITE);
        _foreground = getColor(settings, "section_text", Color.BLACK);
        _header = getColor(settings, "section_header", Color.BLACK);
        _highlight = getColor(settings, "highlight_color", Color.BLACK);
        _titleBackground = getColor(settings, "title_background_color", Color.WHITE);
        _titleText = getColor(settings, "title_color", Color.BLACK);
        _buttonNormal = getColor(settings, "button_normal", Color.BLACK);
        _buttonPressed = getColor(settings, "button_pressed", Color.GRAY);
        _buttonSelected = getColor(settings, "button_selected", Color.WHITE);
        _buttonDisabled = getColor(settings, "button_disabled", Color.LTGRAY);
        // Button text defaults to the background colour, on buttons drawn in the button colours.
        int textNormal = getColor(settings, "button_text_normal", _background);
        // Arguments go in the order normal, disabled, pressed, selected. Each other text state
        // falls back to textNormal, so with only button_text_normal set the text has one colour in
        // every state.
        _buttonText = createColorStateList(textNormal, getColor(settings, "button_text_disabled", textNormal),
                getColor(settings, "button_text_pressed", textNormal), getColor(settings, "button_text_selected", textNormal));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON is written; all colours, defaults included, are worked out again on the
        // reading side.
        dest.writeString(_settings.toString());
    }

    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel in) {
            // The string was written by JsonObject.toString, so it parses back to an object with
            // the same keys and values.
            return new FeatureColors(JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };

    private static int getColor(JsonObject settings, String key, int defaultColor) {
        JsonElement element = settings.get(key);
        // A missing key or a JSON null skips straight to the default. Any other value is read as a
        // string.
        String color = element != null && !element.isJsonNull() ? element.getAsString() : null;
        if (color != null) {
            try {
                // Six hex digits give an opaque colour and eight give alpha first; for example
                // "80ff0000" is red at about half opacity. Any other length, such as a three-digit
                // short form, throws IllegalArgumentException, is logged and gets the default.
                return Color.parseColor("#" + color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + color);
            }
        }
        // Reached for a missing, null or unparseable value.
        return defaultColor;
    }

    public Integer getBackground() {
        return _background;
    }

    public Integer getForeground() {
        return _foreground;
    }

    public Integer getHeader() {
        return _header;
    }

    public Integer getHighlight() {
        return _highlight;
    }

    public Integer getTitleBackground() {
        return _titleBackground;
    }

    public Integer getTitleText() {
        return _titleText;
    }

    public Integer getButtonNormal() {
        return _buttonNormal;
    }

    public Integer getButtonPressed() {
        return _buttonPressed;
    }

    public Integer getButtonSelected() {
        return _buttonSelected;
    }

    public Integer getButtonDisabled() {
        return _buttonDisabled;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    public ColorStateList getButtonBackground() {
        // Built fresh on each call from the four button colours, unboxed from their Integer
        // fields.
        return createColorStateList(_buttonNormal, _buttonDisabled, _buttonPressed, _buttonSelected);
    }

    /**
     * A new drawable on each call, since a drawable's state belongs to one view.
     */
    public Drawable getButtonBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // Giving the drawable a state list, not a single colour, lets it recolour itself as the
        // button is pressed, selected or disabled.
        drawable.setColor(getButtonBackground());
        return drawable;
    }

    public static int getColorOrDefault(Integer color, int defaultColor) {
        // For colours held as nullable Integer.
        return color != null ? color : defaultColor;
    }

    public static ColorStateList createColorStateList(int normal, int disabled, int pressed, int selected) {
        // The first matching state wins, so the catch-all normal colour comes last.
        return new ColorStateList(BUTTON_STATES, new int[] { disabled, pressed, selected, normal });
    }

    public static int createHintColor(int foreground) {
        // 153 of 255 is 60% opacity with the RGB kept, so black becomes 0x99000000.
        return ColorUtils.setAlphaComponent(foreground, 153);
    }

    public static int createBorderColor(int foreground) {
        // 77 of 255 is about 30% opacity.
        return ColorUtils.setAlphaComponent(foreground, 77);
    }

    public static int createDividerColor(int foreground) {
        // 51 of 255 is 20% opacity.
        return ColorUtils.setAlphaComponent(foreground, 51);
    }

    /**
     * A divider in the foreground's divider colour, inset by an image's width (72dp) on the image's
     * side.
     */
    public static Drawable createDividerDrawable(Resources res, int foreground, ImagePosition imagePosition) {
        // Converts 72dp to pixels: at density 2.625 that is 189, and at density 1 it is 72.
        int inset = Math.round(72 * res.getDisplayMetrics().density);
        // NONE gives no inset on either side, so the divider spans the full width.
        return new InsetDrawable(new ColorDrawable(createDividerColor(foreground)),
                imagePosition == ImagePosition.LEFT ? inset : 0, 0, imagePosition == ImagePosition.RIGHT ? inset : 0, 0);
    }

    public static ColorStateList createToggleStroke(int foreground, int highlight) {
        // A checked toggle draws its outline in the highlight colour; otherwise it uses the 30%
        // border shade of the foreground.
        return new ColorStateList(new int[][] { { android.R.attr.state_checked }, { } },
                new int[] { highlight, createBorderColor(foreground) });
    }

    public static ColorStateList createToggleBackground(int highlight) {
        // A checked toggle is filled with the 20% shade of the highlight, and an unchecked one
        // stays transparent.
        return new ColorStateList(new int[][] { { android.R.attr.state_checked }, { } },
                new int[] { createDividerColor(highlight), Color.TRANSPARENT });
    }

    public static Drawable drawableWithColor(Drawable drawable, ColorStateList colors) {
        // mutate() stops the tint from spreading to other drawables that share the same constant
        // state, such as copies loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    /**
     * Colours a text button's text and, if tintBackground, its background (e.g. an outline).
     */
    public static void setButtonColor(TextView view, int color, boolean tintBackground) {
        view.setTextColor(color);
        if (tintBackground) {
            // One colour is used for every state of the background.
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    /**
     * Same colours as {@link ColorableSwitch#setColors(FeatureColors)}, for a Material switch.
     */
    public static void applyToSwitch(Context context, SwitchMaterial view, FeatureColors colors) {
        // Unboxing is safe because the constructor sets every colour field.
        int foreground = colors._foreground, normal = colors._buttonNormal, highlight = colors._highlight;
        TypedValue disabledAlpha = new TypedValue();
        // The theme's disabledAlpha is read as a float and used for the disabled thumb.
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
        // Track colours by state: disabled is the foreground at factor 0.1, checked is the
        // highlight at 0.3, and otherwise the foreground at 0.3.
        view.setTrackTintList(new ColorStateList(SWITCH_STATES, new int[] {
                ColorableSwitch.applyAlphaToColor(0.1F, foreground), ColorableSwitch.applyAlphaToColor(0.3F, highlight),
                ColorableSwitch.applyAlphaToColor(0.3F, foreground) }));
        // Thumb colours: disabled is the normal button colour at the theme's disabled alpha,
        // checked is the plain highlight, and otherwise the normal button colour.
        view.setThumbTintList(new ColorStateList(SWITCH_STATES, new int[] {
                ColorableSwitch.applyAlphaToColor(disabledAlpha.getFloat(), normal), highlight, normal }));
    }
}
