/*
 * Makes a text view draw with font files loaded from the app's assets instead of the typeface it
 * is asked to use. Subclasses name an asset for each style. Each setTypeface call lets the base
 * class resolve the request, reads back the resulting style and swaps in the matching asset font.
 * Loaded fonts are cached lazily in one static array shared by all subclasses, so whichever
 * subclass fills a slot first decides that style for every instance.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class CustomFontTextView extends AppCompatTextView
{
    /**
     * Asset path of the regular font; it is loaded for NORMAL and reused for any style whose own
     * path is null.
     */
    public abstract String getFontPathName ();

    /**
     * Returning null, as here, makes bold text use the regular font, which TextView then renders
     * as fake bold.
     */
    public String getBoldFontPathName () {
        return null;
    }

    public String getItalicFontPathName () {
        return null;
    }

    public String getBoldItalicFontPathName () {
        return null;
    }

    protected CustomFontTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface (Typeface typeface, int style) {
        // The base call merges typeface and style into one Typeface, whose style is read back
        // below to pick the asset font.
        super.setTypeface(typeface, style);
        // Skipped in the layout editor, so no asset fonts are loaded there.
        if (! isInEditMode()) {
            int style_ = getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle();
            Typeface[] typefaces = _typefaces;
            switch (style_) {
            default:
                super.setTypeface(getNormalTypeface(), style_);
                break;
            case Typeface.BOLD:
                // Loaded only while the shared slot is empty; passing BOLD with the fallback
                // regular font lets TextView synthesize the weight.
                if (typefaces[Typeface.BOLD] == null) {
                    String pathname = getBoldFontPathName();
                    typefaces[Typeface.BOLD] = pathname == null ?
                        getNormalTypeface() :
                        Typeface.createFromAsset(getContext().getAssets(), pathname);
                }
                super.setTypeface(typefaces[Typeface.BOLD], Typeface.BOLD);
                break;
            case Typeface.ITALIC:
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
