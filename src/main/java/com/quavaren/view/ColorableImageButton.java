/*
 * Tints an image button with one of four optional colors through a SRC_IN color filter, which
 * keeps the image's shape and replaces its color. Each state setter and setColors re-run
 * onStateChanged, which picks the color for the current state.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An ImageButton that calls setColorFilter() with SRC_IN
 * depending on state.
 */
public class ColorableImageButton extends AppCompatImageButton {
    /**
     * Colors per state; a null entry means the filter already applied is left as it is while that
     * state is active.
     */
    public Integer _defaultColor;
    public Integer _disabledColor;
    public Integer _pressedColor;
    public Integer _selectedColor;

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any color may be null; the filter is refreshed at once for the current state.
     */
    public void setColors(Integer defaultColor, Integer disabledColor, Integer pressedColor, Integer selectedColor) {
        _defaultColor = defaultColor;
        _disabledColor = disabledColor;
        _pressedColor = pressedColor;
        _selectedColor = selectedColor;
        onStateChanged();
    }

    public void setColors(FeatureColors colors) {
        setColors(colors.getButtonNormal(), colors.getButtonDisabled(), colors.getButtonPressed(), colors.getButtonSelected());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onStateChanged();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        onStateChanged();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        onStateChanged();
    }

    /**
     * States are checked in fixed priority: disabled, then pressed, then selected, then default,
     * so a disabled and selected button uses the disabled color. A null chosen color returns
     * without touching the filter; with a null pressed color, a pressed button keeps its previous
     * tint.
     */
    public final void onStateChanged() {
        final Integer color;
        if (!isEnabled()) {
            if ((color = _disabledColor) == null) return;
        } else if (isPressed()) {
            if ((color = _pressedColor) == null) return;
        } else if (isSelected()) {
            if ((color = _selectedColor) == null) return;
        } else {
            if ((color = _defaultColor) == null) return;
        }

        this.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
