/*
 * Application base that lazily builds and shares the app's HTTP stack and holds process-wide
 * state: the advertising id, push provider, app config and audio feed items. getImageLoader,
 * getRequestQueue and getOkHttpClient chain together. The first image or request call builds one
 * OkHttpClient with a custom User-Agent, wraps it in a Volley queue and then an image loader, and
 * all three are reused afterwards. onCreate sets up push from a stored preference, starts
 * background work and, when a resource flag is set, fetches the advertising id on a separate
 * thread. Subclasses supply initializePush.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class WallabyCommonApplication extends MultiDexApplication
		implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider, MediaFeatureProvider {

	public static final int classInitFlag = 0;

	/**
	 * Stays null until the background fetch in onCreate succeeds, and getAdvertisingId returns
	 * null in the meantime.
	 */
	public AdvertisingIdClient.Info _advertisingIdInfo;
	public CacheImageLoader _imageLoader;
	public RequestQueue _requestQueue;
	public OkHttpClient okHttpClient;
	public PushProvider _pushProvider = PushProvider.NONE;
	public ArrayList<FeedItem> _audioRssFeedItems;
	public AppConfig appConfig;
	public boolean _freshLaunch = true;

	public abstract PushProvider initializePush(boolean enablePush);

    @Override
    public String getAdvertisingId(boolean respectAppOptOut) {
		// Example: with info present and limit-ad-tracking on, passing true yields null, while
		// passing false still yields the id.
		if (_advertisingIdInfo != null && (!respectAppOptOut || !_advertisingIdInfo.isLimitAdTrackingEnabled())) {
			return _advertisingIdInfo.getId();
		} else {
			return null;
		}
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public ArrayList<FeedItem> getAudioRssFeedItems() {
		return _audioRssFeedItems;
	}

	@Override
	public ImageLoader getImageLoader() {
		// Built on first call; asking for the loader also builds the request queue and HTTP client
		// if they do not exist yet.
		if (_imageLoader == null) {
			_imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
		}
		return _imageLoader;
	}

	public OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			final PackageInfo packageInfo;
			try {
				// Looking up this app's own package is not expected to fail; if it does, the error
				// is rethrown unchecked.
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
            // Gives a string of the form PoweredBy/versionName Company/Platform (Android release;
            // model Build/id), with each part taken from string resources, the package version or
            // the Build fields.
            String userAgent = String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                    getString(R.string.powered_by),
                    packageInfo.versionName,
                    getString(R.string.quavaren_company_name),
                    getString(R.string.platform_name, getString(R.string.api_family)),
                    Build.VERSION.RELEASE,
                    Build.MODEL,
                    Build.ID);
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor(userAgent))
                    .build();
		}
		return okHttpClient;
	}

	@Override
	public PushProvider getPushMessagingProvider() {
		return _pushProvider;
	}

	@Override
	public MediaFeatureProvider.MediaLogger provideMediaLogger() {
		return null;
	}

	@Override
	public OkHttpClient provideOkHttpClient() {
		return null;
	}

	@Override
	public RequestQueue getRequestQueue() {
		if (_requestQueue == null) {
			// The queue runs over the shared OkHttpClient, so Volley traffic carries the same
			// User-Agent.
			_requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
		}
		return _requestQueue;
	}

	@Override
	public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
		_advertisingIdInfo = info;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setAudioRssFeedItems(ArrayList<FeedItem> rssFeedItems) {
		_audioRssFeedItems = rssFeedItems;
	}

	@Override
	public boolean isPushMessagingEnabled() {
		// Defaults to true when never set; onCreate reads the same key with the same default, so a
		// first launch starts with push on.
		return getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
	}

	@Override
	public void setPushMessagingEnabled(boolean enabled) {
		getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enabled)
				.apply();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WallabyApplication", "onCreate");
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// getPushMessagingProvider returns NONE only until this assignment runs.
		_pushProvider = initializePush(prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
		// Mobile Ads starts off the main thread, ahead of the splash and banner ads.
		new Thread(new TargetActionRunnable(12, this)).start();
		// The advertising id is fetched on its own thread because
		// AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread; any failure is
		// logged and leaves the id null.
		if (getResources().getBoolean(R.bool.vfw_rules)) {
			new Thread(() -> {
				try {
					setAdvertisingIdInfo(AdvertisingIdClient.getAdvertisingIdInfo(this));
				} catch (Exception e) {
					Log.w("WallabyApplication", "Unable to get advertising id", e);
				}
			}).start();
		}
	}


	public static final class UserAgentInterceptor implements Interceptor {
		public final String userAgent;

		public UserAgentInterceptor(String userAgent) {
			this.userAgent = userAgent;
		}

		@Override // okhttp3.Interceptor
		public final Response intercept(Interceptor.Chain chain) throws IOException {
			// header() replaces any User-Agent already on the request rather than adding a second
			// one.
			return chain.proceed(chain.request().newBuilder().header("User-Agent", this.userAgent).build());
		}
	}

	/**
	 * The MobileAds.initialize callback; ads load on their own once the SDK is ready, so nothing
	 * waits on it.
	 */
	public static final class MobileAdsInitializationListener implements OnInitializationCompleteListener {

		@Override
		public final void onInitializationComplete(InitializationStatus initializationStatus) {
		}
	}

}
