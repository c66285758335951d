/*
 * Scrolls its text right to left through the view using a Scroller, repeats when continuous
 * scrolling is on, and tells a listener each time a pass ends. A pass starts on layout when none
 * is running, and run re-posts itself until the scroller finishes.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A text view that scrolls its text horizontally across the view.
 */
public class ScrollingTextView extends TextView implements Runnable
{
    public ScrollingTextView (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        _scroller = new Scroller(context, new LinearInterpolator());
        // TextView takes its scroll position from this Scroller, so startScroll moves the text.
        setScroller(_scroller);
    }

    public void setContinuousScrolling (boolean b) {
        _continuousScrolling = b;
    }

    // Duration of the scroll per pixel of travelled distance.
    public void setSpeed (float f) {
        _speed = f;
    }

    public void setListener (ScrollingTextViewListener scrollingTextViewListener) {
        _listener = scrollingTextViewListener;
    }

    @Override
    public final void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only an idle scroller starts a pass, so a relayout never restarts a pass in progress.
        if (_scroller.isFinished()) {
            scroll();
        }
    }

    @Override
    public void run () {
        if (_scroller.isFinished()) {
            if (_listener != null) {
                _listener.onScrollFinished(this);
            }
            if (_continuousScrolling) {
                scroll();
            }
        }
        else {
            post(this);
        }
    }

    public final void scroll () {
        int viewPortWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int slidingWidth = viewPortWidth + (int)getPaint().measureText(getText().toString());
        // Speed is milliseconds per pixel: a 300-pixel viewport and 500 pixels of text give 800
        // pixels, taking 12000 ms at the default 15, with scrollX going from -300 to 500.
        int duration = (int)(slidingWidth * _speed);
        _scroller.startScroll(-viewPortWidth, 0, slidingWidth, 0, duration);
        post(this);
    }

    public interface ScrollingTextViewListener
    {
        void onScrollFinished (ScrollingTextView sender);
    }

    public final Scroller _scroller;
    public ScrollingTextViewListener _listener;
    public boolean _continuousScrolling = true;
    public float _speed = 15f;
}
