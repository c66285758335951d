/*
 * Shows one banner ad in a fragment, either as a Google Ad Manager view or as a WebView filled
 * with HTML fetched through Volley. onAttach takes the host's support, Volley and event-tracker
 * interfaces, the BannerAd argument and the refresh rate. onCreateView builds the container and
 * the view for the provider, and onViewCreated does the first load. A positive rate reloads on a
 * timer posted from onResume, a negative rate reloads on menu changes, and zero loads once. Web
 * ads schedule their next refresh from onResponse or onErrorResponse rather than from the refresh
 * runnable.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.jacobsmedia.view.AlertDialogFragment;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own Volley listener and error listener, and tags its requests with itself, so
 * cancelAll(this) drops only this fragment's requests.
 */
public class BannerAdFragment extends Fragment implements Response.Listener<String>,
        Response.ErrorListener, MenuChangeListener {

    private static final String TAG = "BannerAdFragment";

    /**
     * Supplies the number passed to the feature's getLink and the values picked for random
     * targeting entries.
     */
    @SuppressLint("TrulyRandom")
    public final SecureRandom _randomGenerator = new SecureRandom();

    /**
     * Filled from the default display in onAttach, then used to scale the feature height in
     * addAdToView.
     */
    public final DisplayMetrics _displayMetrics = new DisplayMetrics();

    public FrameLayout _adContainer;
    public BannerAd _feature;
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public VolleyProvider _volleyProvider;

    public AdManagerAdView _googleAdView;
    public WebView _webView;
    public String _ipAddress;

    /**
     * Milliseconds from the feature's refresh rate in seconds: 30 gives 30000, and a negative rate
     * such as -1 gives -1000, which selects menu-change mode in onResume.
     */
    public long _refreshMilliseconds = 0;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Removing itself first means that only the repost at the end can leave a run pending, even
     * when onResume or onMenuChange posted it again. With a null provider nothing loads, but a
     * positive rate still reposts the timer.
     */
    public final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            BannerAdFragment fragment = BannerAdFragment.this;
            fragment._handler.removeCallbacks(this);
            if (_feature.getAdProvider() != null) switch (_feature.getAdProvider()) {
                case GOOGLE:
                    if (_googleAdView != null) {
                        _googleAdView.loadAd(buildGoogleRequest());
                    }
                    break;

                case LIVE_247:
                    startWebRequest();
                    break;
            }
            // Web ads reschedule themselves once their response arrives
            if (_refreshMilliseconds > 0 && _feature.getAdProvider() != BannerAd.AdProvider.LIVE_247) {
                fragment._handler.postDelayed(this, fragment._refreshMilliseconds);
            }
        }
    };

    /**
     * The argument key must match the one read back in onAttach.
     */
    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView's container and onAttach's metrics. Clearing the container first keeps
     * exactly one ad view inside it.
     */
    public final void addAdToView(ViewGroup view) {
        // Width is the container's, while height comes from the feature scaled by the display
        // metrics.
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = _feature.getHeight(_displayMetrics);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        _adContainer.removeAllViews();
        _adContainer.addView(view, params);
    }

    /**
     * Copies the feature's targeting into the request. Entries in random form get a fresh value on
     * each call, so each refresh can send different numbers.
     */
    public final AdManagerAdRequest buildGoogleRequest() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        Map<String, String> targetingParams = _feature.getTargeting();

        if (targetingParams != null && !targetingParams.isEmpty()) {

            // Values like "[randomNo_MIN_MAX]" are replaced by a random number in that range
            Pattern randomPattern = Pattern.compile("^\\[randomNo_(\\d+)_(\\d+)]$");
            for (Map.Entry<String, String> entry : targetingParams.entrySet()) {
                Matcher randomNoMatcher = randomPattern.matcher(entry.getValue());
                // A random entry whose min is not below max adds no key at all. Digits too long
                // for an int throw NumberFormatException, which is logged, and the key is skipped.
                if (randomNoMatcher.matches()) {

                    String minString = randomNoMatcher.group(1);
                    String maxString = randomNoMatcher.group(2);

                    if (minString != null && maxString != null) {
                        try {
                            int min = Integer.parseInt(minString);
                            int max = Integer.parseInt(maxString);
                            if (min < max) {
                                // nextInt is exclusive, hence the +1. For "[randomNo_5_8]",
                                // nextInt(4) gives 0 to 3, and adding 5 gives 5 to 8 inclusive.
                                int value = _randomGenerator.nextInt(max - min + 1) + min;
                                Log.d(TAG, "Targeting: " + entry.getKey() + " = " + entry.getValue() + " -> "
                                        + value);
                                builder.addCustomTargeting(entry.getKey(), String.valueOf(value));
                            }
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "Failed parsing min/max random " + minString + " / " + maxString, e);
                        }
                    }
                } else {
                    Log.d(TAG, "Targeting: " + entry.getKey() + " = " + entry.getValue());
                    builder.addCustomTargeting(entry.getKey(), entry.getValue());
                }
            }
        }

        return builder.build();
    }

    /**
     * Throws if the host lacks any of the three interfaces or if the feature argument is missing.
     * Every later callback relies on these fields being set here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface, " +
                    "VolleyProvider, and EventTrackerInterface");
        }

        _feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // The 1000L makes this long arithmetic, so large rates do not overflow int.
        _refreshMilliseconds = _feature.getRefreshRate() * 1000L;

        // Without an activity the display metrics are left as constructed.
        Activity activity = getActivity();
        if (activity != null) {
            final WindowManager wm = activity.getWindowManager();
            wm.getDefaultDisplay().getMetrics(_displayMetrics);
        }
    }

    /**
     * Returns no view when there is no context. Otherwise builds a full-size container with the
     * feature background, falling back to white.
     */
    @Override public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        if (getContext() == null) {
            return null;
        }

        _adContainer = new FrameLayout(getContext());
        _adContainer.setBackgroundColor(FeatureColors.getColorOrDefault(
                _feature.getColors().getBackground(), Color.WHITE));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (_feature.getAdProvider() != null) switch (_feature.getAdProvider()) {
            case GOOGLE:
                if (getContext() != null) {
                    _googleAdView = new AdManagerAdView(getContext());
                    _googleAdView.setAdUnitId(_feature.getAdUnit());
                    // The height is read without display metrics and compared to the thresholds
                    // 100 and 250. For example, a height of 120 offers four sizes: 300x50, BANNER,
                    // 300x100 and LARGE_BANNER.
                    int height = _feature.getHeight(null);
                    List<AdSize> adSizes = new ArrayList<>(6);
                    adSizes.add(new AdSize(300, 50));
                    adSizes.add(AdSize.BANNER);
                    if (height >= 100) {
                        adSizes.add(new AdSize(300, 100));
                        adSizes.add(AdSize.LARGE_BANNER);
                    }
                    if (height >= 250) {
                        adSizes.add(AdSize.MEDIUM_RECTANGLE);
                        adSizes.add(new AdSize(320, 185));
                    }
                    _googleAdView.setAdSizes(adSizes.toArray(new AdSize[0]));

                    // Only clicks are reported to the event tracker.
                    _googleAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
                        }
                    });
                }
                if (_googleAdView != null) {
                    addAdToView(_googleAdView);
                }
                break;

            // JavaScript and DOM storage are enabled for the fetched ad HTML. Its content is
            // loaded later, in onResponse.
            case LIVE_247:
                _webView = new WebView(requireContext());
                WebSettings webSettings = _webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                _webView.setWebViewClient(new WebViewClient() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean handled = true;
                        if (url != null) {
                            _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
                            RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
                            if (registrationClient != null)
                                url = registrationClient.processWebLink(url);
                            if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL ||
                                    !url.toLowerCase(Locale.US).startsWith("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    _featureSupport.showFeatureDialogFragment(_feature,
                                            AlertDialogFragment.newInstance(R.string.dialog_no_handler_for_url, false));
                                }

                            } else {
                                FeatureColors colors = _feature.getColors();
                                _featureSupport.showFeatureContentFragment(
                                        BannerAdFragment.this,
                                        _feature,
                                        _feature.getContentDisplayType(),
                                        WebLinkFragment.newInstance(url,
                                                colors.getBackground(), colors.getForeground()));
                            }
                        }
                        return handled;
                    }
                });
                addAdToView(_webView);
                break;
        }

        _adContainer.setLayoutParams(layoutParams);

        return _adContainer;
    }

    /**
     * Cancelling the tagged requests stops a late response from reaching the WebView after
     * destruction. Removing the runnable stops a pending refresh from loading again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_googleAdView != null) {
            _googleAdView.destroy();
        }
        _volleyProvider.getRequestQueue().cancelAll(this);
        _handler.removeCallbacks(_refreshRunnable);
    }

    @Override public void onErrorResponse(final VolleyError volleyError) {
        // -1 stands for errors without an HTTP response, such as a timeout.
        int status = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : -1;
        Log.e(TAG, volleyError.getClass().getSimpleName() + " (" + status + "): " +
                volleyError.getMessage(), volleyError);
        // With a timer refresh, retries after one refresh interval even on failure, so a failed
        // request does not stop the refresh loop.
        if (_refreshMilliseconds > 0) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    /**
     * Removing before posting leaves a single immediate run, even if a timer run or an earlier
     * menu change was already queued.
     */
    @Override public void onMenuChange(final Feature feature) {
        _handler.removeCallbacks(_refreshRunnable);
        _handler.post(_refreshRunnable);
    }

    /**
     * Stops the timer while paused. Unregisters from menu changes only in negative-rate mode,
     * mirroring the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (_googleAdView != null) {
            _googleAdView.pause();
        }

        _handler.removeCallbacks(_refreshRunnable);

        if (_refreshMilliseconds < 0)
            _featureSupport.unregisterMenuChangeListener(this);
    }

    /**
     * With a positive rate, each resume posts the runnable at once, so showing the fragment again
     * reloads immediately and restarts the timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (_googleAdView != null) {
            _googleAdView.resume();
        }

        // A negative refresh rate means refreshing on menu changes instead of on a timer
        if (_refreshMilliseconds > 0)
            _handler.post(_refreshRunnable);
        else if (_refreshMilliseconds < 0)
            _featureSupport.registerMenuChangeListener(this);
    }

    /**
     * Google ads always load here. A web ad loads here only when the rate is zero or negative,
     * because with a positive rate its first request comes from the runnable posted in onResume.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_feature.getAdProvider() != null) switch (_feature.getAdProvider()) {
            case GOOGLE:
                if (_googleAdView != null) {
                    _googleAdView.loadAd(buildGoogleRequest());
                }
                break;

            case LIVE_247:
                if (_refreshMilliseconds <= 0) {
                    startWebRequest();
                }
                break;
        }
    }

    /**
     * Cancelling first keeps at most one request in flight, so an older response cannot load stale
     * HTML or post a second timer.
     */
    public final void startWebRequest() {
        final RequestQueue requestQueue = _volleyProvider.getRequestQueue();
        requestQueue.cancelAll(this);

        if (_ipAddress == null) {
            // Use the first non-loopback IPv4 address of the device
            try {
                interfaces:
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface networkInterface = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {
                            _ipAddress = inetAddress.getHostAddress();
                            break interfaces;
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, "SocketException getting IP address: " + e.getMessage(), e);
            }
            if (_ipAddress == null) {
                _ipAddress = "0.0.0.0";
            }
        }

        // The random int may be negative. It is passed as text with the IP address to build the ad
        // URL.
        String urlString = _feature.getLink(String.valueOf(_randomGenerator.nextInt()), _ipAddress);

        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        if (registrationClient != null) {
            urlString = registrationClient.processWebLink(urlString);
        }
        Request<String> request = new StringRequest(urlString, this, this);
        // The tag is what cancelAll(this) matches in this method and in onDestroy.
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Only web ads issue requests, so _webView is set by the time this runs. The response is
     * treated as an HTML body fragment and wrapped in a page whose style removes all margins and
     * padding.
     */
    @Override public void onResponse(final String s) {
        String data = "<html><head><style>* {margin:0;padding:0;}</style></head><body>" + s + "</body></html>";
        _webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        // The next refresh is scheduled only now, after the content has arrived, so intervals are
        // counted from each response rather than from each request.
        if (_refreshMilliseconds > 0) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }
}
