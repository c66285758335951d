/*
 * NetworkImageView that tells an optional listener each time a bitmap is set on it, passing the
 * view and the bitmap.
 */
package com.quavaren.wallaby.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {
    public NotifyNetworkImageViewListener _listener;

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The superclass sets the bitmap first, so the view already shows it when the listener
        // runs; with no listener set, nothing else happens.
        super.setImageBitmap(bm);
        if (_listener != null) {
            _listener.onBitmapLoaded(this, bm);
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null turns
     * notifications off.
     */
    public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
        _listener = listener;
    }

    protected NotifyNetworkImageView() {
        super(null);
    }

    public NotifyNetworkImageView(Context context) {
        super(context);
    }

    public NotifyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface NotifyNetworkImageViewListener {
        void onBitmapLoaded(NotifyNetworkImageView view, Bitmap bm);
    }
}
