package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Subclass of {@link NetworkImageView}
 * that allows notifying sublisteners when an image is set.
 */
public class NotifyNetworkImageView extends NetworkImageView {
	public NotifyNetworkImageViewListener _listener;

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

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		NotifyNetworkImageViewListener listener = _listener;
		if (listener != null) {
			listener.onBitmapLoaded(this, bm);
		}
	}

	/**
	 * Sets the listener for {@link NotifyNetworkImageViewListener#onBitmapLoaded(NotifyNetworkImageView, Bitmap)}.
	 *
	 * @param listener the listener
	 */
	public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
		_listener = listener;
	}

	/**
	 * Interface for sublisteners notified for when an image is successfully downloaded by the view.
	 */
	public interface NotifyNetworkImageViewListener {
		/**
		 * Called by the {@link NotifyNetworkImageView} when an image is successfully downloaded and set to the view.
		 *
		 * @param view   the {@link NotifyNetworkImageView} that downloaded.
		 * @param bitmap the {@link Bitmap} set to the view.
		 */
		void onBitmapLoaded(NotifyNetworkImageView view, Bitmap bitmap);
	}
}
