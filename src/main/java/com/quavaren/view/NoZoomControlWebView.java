/*
 * A WebView that keeps pinch zoom but hides the on-screen zoom buttons, and consumes every touch
 * it receives.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NoZoomControlWebView extends WebView
{
    public NoZoomControlWebView (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (! isInEditMode()) {
            // Built-in zoom enables pinch gestures; the next line hides only the buttons.
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }
    }

    // Don't let touch event propagate to container.
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
