/*
 * A single shared listener whose onTouch returns true for every event, which marks each event as
 * handled. The private constructor keeps Instance as the only one, and because it holds no state,
 * one listener can serve any number of views.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch, so touches don't reach the views underneath.
 */
public final class ZeroTouchListener implements View.OnTouchListener {
    public static final ZeroTouchListener Instance = new ZeroTouchListener();

    private ZeroTouchListener() {
    }

    /**
     * The lint warning is suppressed because nothing here calls performClick for these touches.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
