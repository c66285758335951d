/*
 * Gives a toggle button asset-loaded fonts, picked per style, in place of the typeface it is asked
 * to use. After the base setTypeface resolves the request, the resulting style is read back and
 * the asset font for that style is set, loading it on first use. Fonts are cached in a static
 * array of this class, separate from the text view's cache but shared by every subclass of this
 * one, so the first subclass to fill a slot fixes that style for all of them.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public abstract class CustomFontToggleButton extends ToggleButton
{
    /**
     * Must name an existing asset, because createFromAsset fails otherwise; every style without
     * its own path falls back to this font.
     */
    public abstract String getFontPathName ();

    public String getBoldFontPathName () {
        return null;
    }

    public String getItalicFontPathName () {
        return null;
    }

    public String getBoldItalicFontPathName () {
        return null;
    }

    protected CustomFontToggleButton (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface (Typeface typeface, int style) {
        super.setTypeface(typeface, style);
        if (! isInEditMode()) {
            int style_ = getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle();
            Typeface[] typefaces = _typefaces;
            // Style 0 and any unexpected value take the regular font; style_ is passed through so
            // TextView can fake whatever the font lacks.
            switch (style_) {
            default:
                super.setTypeface(getNormalTypeface(), style_);
                break;
            case Typeface.BOLD:
                if (typefaces[Typeface.BOLD] == null) {
                    String pathname = getBoldFontPathName();
                    typefaces[Typeface.BOLD] = pathname == null ?
                        getNormalTypeface() :
                        Typeface.createFromAsset(getContext().getAssets(), pathname);
                }
                super.setTypeface(typefaces[Typeface.BOLD], Typeface.BOLD);
                break;
            case Typeface.ITALIC:
                // Read before writing: once any instance stores an italic font, later calls skip
                // the path lookup and the asset load.
                if (typefaces[Typeface.ITALIC] == null) {
                    String pathname = getItalicFontPathName();
                    typefaces[Typeface.ITALIC] = pathname == null ?
                        getNormalTypeface() :
                        Typeface.createFromAsset(getContext().getAssets(), pathname);
                }
                super.setTypeface(typefaces[Typeface.ITALIC], Typeface.ITALIC);
                break;
            case Typeface.BOLD_ITALIC:
                if (typefaces[Typeface.BOLD_ITALIC] == null) {
                    String pathname = getBoldItalicFontPathName();
                    typefaces[Typeface.BOLD_ITALIC] = pathname == null ?
                        getNormalTypeface() :
                        Typeface.createFromAsset(getContext().getAssets(), pathname);
                }
                super.setTypeface(typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                break;
            }
        }
    }

    private Typeface getNormalTypeface () {
        if (_typefaces[Typeface.NORMAL] == null) {
            Typeface normalTypeface = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
            _typefaces[Typeface.NORMAL] = normalTypeface;
        }
        return _typefaces[Typeface.NORMAL];
    }

    // 0 -> Normal
    // 1 -> Bold
    // 2 -> Italic
    // 3 -> Bold Italic
    public static final Typeface[] _typefaces = { null, null, null, null };
}
