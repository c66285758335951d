/*
 * Replaces the typeface of a checked text view with asset fonts a subclass names per style:
 * normal, bold, italic and bold-italic. After the superclass applies the requested typeface, its
 * resulting style picks a slot in a static cache; an empty slot is filled from the subclass's
 * asset path or, lacking one, with the normal font. Nothing is swapped in layout editor previews.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public abstract class CustomFontCheckedTextView extends AppCompatCheckedTextView {
    /**
     * One slot per Typeface style constant, 0 to 3. The array is static on this abstract class, so
     * all subclasses share it and the first to fill a slot decides that font for every other
     * subclass.
     */
    public static final Typeface[] _typefaces = { null, null, null, null };

    protected CustomFontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning null here, as the other style getters do by default, sends bold text to the normal
     * font.
     */
    public String getBoldFontPathName() {
        return null;
    }

    public String getBoldItalicFontPathName() {
        return null;
    }

    /**
     * Asset path of the normal font, the fallback for every style lacking its own file, so it must
     * resolve.
     */
    public abstract String getFontPathName();

    public String getItalicFontPathName() {
        return null;
    }

    private Typeface getNormalTypeface() {
        Typeface typeface = _typefaces[Typeface.NORMAL];
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
            _typefaces[Typeface.NORMAL] = typeface;
        }
        return typeface;
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // Applied first so getTypeface() reflects the resolved style. Later calls go to super and
        // so skip this override, avoiding recursion.
        super.setTypeface(typeface, style);

        if (!isInEditMode()) {
            Typeface tf = getTypeface();
            // A null typeface is treated as normal style.
            style = (tf == null) ? Typeface.NORMAL : tf.getStyle();

            switch (style) {
                case Typeface.BOLD: {
                    if (_typefaces[Typeface.BOLD] == null) {
                        String fontPathName = getBoldFontPathName();
                        // The normal font is cached in the bold slot when no bold file exists;
                        // handing Typeface.BOLD to TextView with it gives a synthesized bold.
                        _typefaces[Typeface.BOLD] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.BOLD], Typeface.BOLD);
                    break;
                }
                case Typeface.BOLD_ITALIC: {
                    if (_typefaces[Typeface.BOLD_ITALIC] == null) {
                        String fontPathName = getBoldItalicFontPathName();
                        _typefaces[Typeface.BOLD_ITALIC] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                    break;
                }
                case Typeface.ITALIC: {
                    if (_typefaces[Typeface.ITALIC] == null) {
                        String fontPathName = getItalicFontPathName();
                        _typefaces[Typeface.ITALIC] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.ITALIC], Typeface.ITALIC);
                    break;
                }
                // Covers normal and any style outside the three cases above.
                default: {
                    super.setTypeface(getNormalTypeface(), style);
                    break;
                }
            }
        }
    }
}
