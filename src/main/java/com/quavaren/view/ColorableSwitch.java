/*
 * Recolors a switch's track and thumb by wrapping their drawables and giving each a tint list
 * keyed on the disabled, checked and default states. The track gets translucent forms of the
 * foreground and highlight colors; the thumb gets the button color, the highlight when checked,
 * and a button color faded by the theme's disabled alpha when disabled.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableSwitch extends SwitchCompat {

    /**
     * Scratch holder shared by every instance; setColors fills it through resolveAttribute and
     * reads it right after.
     */
    public static final TypedValue TYPED_VALUE = new TypedValue();

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scales the color's existing alpha rather than replacing it, keeping the RGB bits. For 0.3
     * and 0xFF112233, round(0.3 * 255) = 77, giving 0x4D112233.
     */
    public static int applyAlphaToColor(float alpha, int color) {
        int scaledAlpha = Math.round(alpha * Color.alpha(color));
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    public void setColors(FeatureColors colors) {
        setColors(colors.getForeground(), colors.getButtonNormal(), colors.getHighlight());
    }

    public void setColors(int foreground, int buttonNormal, int highlight) {
        Drawable drawable = DrawableCompat.wrap(getTrackDrawable());
        // A ColorStateList takes the first matching entry, so the disabled entry wins over
        // checked, and the empty set, which matches every state, has to stay last.
        ColorStateList trackColorStateList = new ColorStateList(
                new int[][] {
                    { -android.R.attr.state_enabled },
                    { android.R.attr.state_checked },
                    { }
                },
                new int[] {
                    applyAlphaToColor(0.1F, foreground),
                    applyAlphaToColor(0.3F, highlight),
                    applyAlphaToColor(0.3F, foreground)
                }
        );
        DrawableCompat.setTintList(drawable, trackColorStateList);
        setTrackDrawable(drawable);

        drawable = DrawableCompat.wrap(getThumbDrawable());
        // Resolves the theme's disabledAlpha, read below as a float fraction to fade the disabled
        // thumb.
        getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, TYPED_VALUE, true);
        ColorStateList thumbColorStateList = new ColorStateList(
                new int[][] {
                        { -android.R.attr.state_enabled },
                        { android.R.attr.state_checked },
                        { }
                },
                new int[] {
                        applyAlphaToColor(TYPED_VALUE.getFloat(), buttonNormal),
                        highlight,
                        buttonNormal
                }
        );
        DrawableCompat.setTintList(drawable, thumbColorStateList);
        // MULTIPLY combines the tint with the thumb drawable's own pixels instead of painting over
        // them.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        setThumbDrawable(drawable);
    }
}
