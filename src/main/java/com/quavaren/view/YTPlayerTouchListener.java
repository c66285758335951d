/*
 * Forwards each touch on a view to the listener of a YTPlayerView, then leaves the view to process
 * the event.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public final class YTPlayerTouchListener implements View.OnTouchListener {

    private final YTPlayerView playerView;

    public YTPlayerTouchListener(final YTPlayerView playerView) {
        this.playerView = playerView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        final YTPlayerView.YTPlayerViewListener playerViewListener = playerView._listener;
        if (playerViewListener != null) {
            playerViewListener.onTouch(playerView);
        }
        // Lifting the finger reports a click for accessibility services; returning false leaves
        // the event to the view's own handling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        return false;
    }
}
