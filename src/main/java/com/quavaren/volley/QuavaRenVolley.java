package com.quavaren.volley;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * Responsible for instantiating non-Application-specific objects.
 */
public class QuavaRenVolley {
	public static LruBitmapCache _imageCache;
	public static DiskBasedCache _diskCache;

	/**
	 * Returns a deterministic cache key for every request to a given image url with
	 * a given width and height and scaleType.
	 *
	 * @param requestUrl the url of the request
	 * @param maxWidth   the maximum width used for the request
	 * @param maxHeight  the maximum height used for the request
	 * @param scaleType  the scaleType used for the request
	 * @return the cache key
	 */
	public static String getCacheKey(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
		// Size and scale type come before the URL, so the same image at different sizes is cached
		// separately. For example, 100x50 with ordinal 3 gives "#W100#H50#S3" followed by the URL.
		return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + requestUrl;
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		// External storage is used when it is mounted, or when it cannot be removed.
		boolean useExternalCacheDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
		final File cacheDir = useExternalCacheDir ? context.getExternalCacheDir() : context.getCacheDir();
		return new File(cacheDir, uniqueName);
	}

	/**
	 * Get (and create if Necessary) the shared disk cache.
	 *
	 * @param context the context to use for referencing the environment
	 * @return the shared {@link Cache}
	 */
	public static Cache getSharedDiskCache(final Context context) {
		// The cache is created lazily without synchronization, so calls from several threads at
		// the same time may create more than one instance.
		if (_diskCache == null) {
			File diskCacheDir = getDiskCacheDir(context, "volley");
			// Disk cache size is 10 MB
			_diskCache = new DiskBasedCache(diskCacheDir, 10 * 1024 * 1024);
		}

		return _diskCache;
	}

	public static ImageLoader.ImageCache getSharedImageCache() {
		if (_imageCache == null) {
			// Get max available VM memory in bytes, exceeding this amount will throw an
			// OutOfMemory exception.
			final long maxMemory = Runtime.getRuntime().maxMemory();

			// Use 1/4th of the available memory for this memory cache.
			final int cacheSize = Math.round(maxMemory * 0.25f);

			_imageCache = new LruBitmapCache(cacheSize);
		}

		return _imageCache;
	}

	public static RequestQueue newOkHttpRequestQueue(Context ctx) {
		return newOkHttpRequestQueue(ctx, null);
	}

	public static RequestQueue newOkHttpRequestQueue(Context ctx, OkHttpClient client) {
		// A null client falls back to a default OkHttpClient.
		BaseHttpStack httpStack = client != null ? new OkHttp3Stack(client) : new OkHttp3Stack();
		return newRequestQueue(ctx, httpStack);
	}

	public static RequestQueue newRequestQueue(Context context, BaseHttpStack httpStack) {

		// If the provided HTTP stack is null, create a new stack
		BaseHttpStack stack = httpStack != null ? httpStack : new HurlStack();

		// Create network out of stack
		BasicNetwork network = new BasicNetwork(stack);

		// Create Volley request queue
		RequestQueue queue = new RequestQueue(getSharedDiskCache(context), network);

		// The queue is returned already started, with its dispatch threads running.
		queue.start();

		return queue;
	}
}
