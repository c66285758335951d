/*
 * Hosts a WebView page in a fragment with back, forward and share buttons, configured wholly from
 * the arguments bundle built by the static factories. onCreateView reads those arguments to size
 * the row, apply WebView settings, tint the controls and load the start URL. An inline
 * WebViewClient routes link taps: a capture-URL prefix ends the host activity with a result, and
 * mail, phone, intent, video and audio links go to other activities. The same client reads pause
 * and resume commands from the URL fragment and drives the audio service through the _wasPlaying
 * and _pauseOnBind flags, which the service's onConnected callback also uses. MyWebChromeClient
 * shows fullscreen custom views over the whole window.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.databinding.FragmentWebLinkBinding;
import com.quavaren.wallaby.util.AudioManager;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.net.URISyntaxException;

public class WebLinkFragment extends Fragment {
    private static final String TAG = "WebLinkFragment";

    /**
     * Argument keys for the fragment bundle; the web settings bundle is read only when a caller
     * has put one under KEY_WEB_SETTINGS.
     */
    private static final String KEY_URL = "com.quavaren.wallaby.webLinkUrl";
    private static final String KEY_BACKGROUND = "com.quavaren.wallaby.webLinkBackground";
    private static final String KEY_FOREGROUND = "com.quavaren.wallaby.webLinkForeground";
    private static final String KEY_ROW_HEIGHT = "com.quavaren.wallaby.webLinkRowHeight";
    private static final String KEY_WEB_LINK_CAPTURE_URL = "com.quavaren.wallaby.webLinkCaptureUrl";
    private static final String KEY_WEB_LINK_RETURN_VALUE_KEY = "com.quavaren.wallaby.webLinkReturnValueKey";
    private static final String KEY_WEB_SETTINGS = "com.quavaren.wallaby.webSettings";
    /**
     * Keys inside the nested web settings bundle; each setting is applied only if its key is
     * present, so absent keys keep the WebView's defaults.
     */
    private static final String WEB_SETTINGS_BUILT_IN_ZOOM_CONTROLS = "builtInZoomControls";
    private static final String WEB_SETTINGS_DISPLAY_ZOOM_CONTROLS = "displayZoomControls";
    private static final String WEB_SETTINGS_LOAD_WITH_OVERVIEW_MODE = "loadWithOverviewMode";
    private static final String WEB_SETTINGS_USE_WIDE_VIEWPORT = "useWideViewPort";
    /**
     * The value under this key is the name of a WebSettings.LayoutAlgorithm constant, resolved
     * with valueOf.
     */
    private static final String WEB_SETTINGS_LAYOUT_ALGORITHM = "layoutAlgorithm";

    /**
     * Query parameter name and values looked for in the hash part of a finished page's URL, for
     * example "#native_command=pause_stream".
     */
    private static final String NATIVE_COMMAND_PARAMETER = "native_command";
    private static final String COMMAND_RESUME_STREAM = "resume_stream";
    private static final String COMMAND_PAUSE_STREAM = "pause_stream";

    /**
     * Set in onCreateView and cleared in onDestroyView; the WebViewClient callbacks check it for
     * null before touching views.
     */
    public FragmentWebLinkBinding binding;
    /**
     * The host context cast in onAttach; it receives the page title and URL when the share button
     * is pressed.
     */
    public ShareProvider _shareProvider;
    /**
     * Extra name under which a captured URL is returned to the host activity; read from the
     * arguments with _captureUrl.
     */
    public String _returnValueKey;
    /**
     * When a navigated URL starts with this prefix, the host activity is finished with that URL as
     * its result.
     */
    public String _captureUrl;
    /**
     * True only when this fragment stopped playing audio itself, so a resume command restarts only
     * audio it paused.
     */
    public boolean _wasPlaying;
    /**
     * A pause requested before the audio service was connected; onConnected applies it once the
     * connection is up.
     */
    public boolean _pauseOnBind;
    public AudioManager audioManager;

    public WebLinkFragment() {
        // Required empty public constructor
    }

    /**
     * Colors are hex strings without the leading '#', for example "FF0000" becomes "#FF0000". A
     * string Color.parseColor rejects is logged and its key left out, so onCreateView falls back
     * to white foreground or black background. A rowHeight of zero or less leaves the layout
     * height unchanged.
     */
    public static Bundle createArguments(String url, String backgroundColor, String foregroundColor, boolean hideNavButtons, int webRowHeight) {
        Bundle args = new Bundle(5);
        args.putString(KEY_URL, url);
        args.putBoolean("com.quavaren.wallaby.webLinkHideNavButtons", hideNavButtons);
        args.putInt(KEY_ROW_HEIGHT, webRowHeight);
        try {
            args.putInt(KEY_BACKGROUND, Color.parseColor("#" + backgroundColor));
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid background color: "+backgroundColor);
        }
        try {
            args.putInt(KEY_FOREGROUND, Color.parseColor("#" + foregroundColor));
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid foreground color: "+foregroundColor);
        }
        return args;
    }

    /**
     * No row height or hide flag is stored, so getInt and getBoolean return their defaults of 0
     * and false and the layout keeps its own height with buttons shown.
     */
    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor) {
        Bundle args = new Bundle(3);
        args.putString(KEY_URL, url);
        args.putInt(KEY_BACKGROUND, backgroundColor);
        args.putInt(KEY_FOREGROUND, foregroundColor);
        return args;
    }

    /**
     * Adds a capture prefix and return-value key so the page can hand a URL back to the host
     * activity through setResult.
     */
    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor, String captureUrl, String returnValueKey) {
        Bundle args = new Bundle(5);
        args.putString(KEY_URL, url);
        args.putInt(KEY_BACKGROUND, backgroundColor);
        args.putInt(KEY_FOREGROUND, foregroundColor);
        args.putString(KEY_WEB_LINK_CAPTURE_URL, captureUrl);
        args.putString(KEY_WEB_LINK_RETURN_VALUE_KEY, returnValueKey);
        return args;
    }

    public static WebLinkFragment newInstance(String url, String backgroundColor, String foregroundColor, boolean hideNavButtons, int rowHeight) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor, hideNavButtons, rowHeight));
        return fragment;
    }

    public static WebLinkFragment newInstance(String url, int backgroundColor, int foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor));
        return fragment;
    }

    /**
     * Shares whatever page the WebView currently shows, which may differ from the start URL after
     * navigation.
     */
    public void doShare() {
        _shareProvider.shareItem(new SimpleShareable(
                binding.webLinkWebView.getTitle(),
                binding.webLinkWebView.getUrl()));
    }

    /**
     * The canGoBack and canGoForward checks make these no-ops at the ends of the history;
     * onPageFinished keeps the buttons' enabled state in step with them.
     */
    public void goBack() {
        if (binding.webLinkWebView.canGoBack()) {
            binding.webLinkWebView.goBack();
        }
    }

    public void goForward() {
        if (binding.webLinkWebView.canGoForward()) {
            binding.webLinkWebView.goForward();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement ShareProvider, or this cast throws ClassCastException on attach.
        _shareProvider = (ShareProvider)context;
        audioManager = new AudioManager(context, this) {
            @Override
            public final void onConnected() {
                // Applies a pause that a page requested before the service connected. If the
                // service is still not connected here the flag is set again, so the next
                // onConnected retries it.
                if (_pauseOnBind) {
                    _pauseOnBind = false;
                    if (audioManager.isConnected()) {
                        if (audioManager.isPlaying()) {
                            _wasPlaying = true;
                            audioManager.stop();
                        }
                    }
                    else {
                        _pauseOnBind = true;
                    }
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentWebLinkBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // All configuration comes from arguments, so a fragment created without them fails
        // immediately rather than showing an unconfigured page.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }

        int rowHeight = args.getInt(KEY_ROW_HEIGHT);
        // Converts the row height from dp to pixels and rounds to nearest: 48 dp at density 2.0
        // gives 96.5, cast to 96. Fresh layout params are created when the inflated root has none,
        // since inflating without attaching can leave them unset.
        if (rowHeight > 0) {
            float screenDensity = getResources().getDisplayMetrics().density;
            int px = (int) (rowHeight * screenDensity + 0.5);
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (lp == null) {
                Log.d(TAG, "row height set with null layout params, using height "+rowHeight+" -> "+px);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
            }
            else {
                Log.d(TAG, "row height set with existing layout params, using height "+rowHeight+" -> "+px);
                lp.height = px;
            }
            root.setLayoutParams(lp);
        }

        _captureUrl = args.getString(KEY_WEB_LINK_CAPTURE_URL);
        _returnValueKey = args.getString(KEY_WEB_LINK_RETURN_VALUE_KEY);

        WebSettings settings = binding.webLinkWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // A supplied web settings bundle replaces the defaults entirely; wide viewport and
        // overview mode are turned on only when no bundle is given.
        Bundle webSettings = args.getBundle(KEY_WEB_SETTINGS);
        if (webSettings != null) {
            if (webSettings.containsKey(WEB_SETTINGS_BUILT_IN_ZOOM_CONTROLS)) {
                settings.setBuiltInZoomControls(webSettings.getBoolean(WEB_SETTINGS_BUILT_IN_ZOOM_CONTROLS));
            }

            if (webSettings.containsKey(WEB_SETTINGS_DISPLAY_ZOOM_CONTROLS)) {
                settings.setDisplayZoomControls(webSettings.getBoolean(WEB_SETTINGS_DISPLAY_ZOOM_CONTROLS));
            }

            if (webSettings.containsKey(WEB_SETTINGS_LOAD_WITH_OVERVIEW_MODE)) {
                settings.setLoadWithOverviewMode(webSettings.getBoolean(WEB_SETTINGS_LOAD_WITH_OVERVIEW_MODE));
            }

            if (webSettings.containsKey(WEB_SETTINGS_USE_WIDE_VIEWPORT)) {
                settings.setUseWideViewPort(webSettings.getBoolean(WEB_SETTINGS_USE_WIDE_VIEWPORT));
            }

            // An unknown algorithm name is logged and skipped, leaving the WebView's current
            // algorithm in place.
            if (webSettings.containsKey(WEB_SETTINGS_LAYOUT_ALGORITHM)) {
                WebSettings.LayoutAlgorithm algorithm = null;
                try {
                    algorithm = WebSettings.LayoutAlgorithm.valueOf(webSettings.getString(WEB_SETTINGS_LAYOUT_ALGORITHM));
                }
                catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: "+webSettings.getString(WEB_SETTINGS_LAYOUT_ALGORITHM));
                }

                if (algorithm != null) {
                    settings.setLayoutAlgorithm(algorithm);
                }
            }
        }
        else {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        // The WebView's default agent string is passed as the format argument of a string
        // resource, so the custom agent can extend the default.
        settings.setUserAgentString(getString(R.string.web_view_user_agent, settings.getUserAgentString()));
        binding.webLinkWebView.setWebChromeClient(new MyWebChromeClient());
        binding.webLinkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Page callbacks can arrive after the fragment is detached or its view destroyed.
                // Touching views then is skipped.
                if (getActivity() == null || binding == null) {
                    return;
                }
                binding.webLinkProgress.clearAnimation();
                binding.webLinkProgress.setVisibility(View.GONE);
                binding.webLinkBackButton.setEnabled(webView.canGoBack());
                binding.webLinkForwardButton.setEnabled(webView.canGoForward());
                if (url.contains("#native_command=")) {
                    // extract the native command from the hash part of the url
                    Uri uri = Uri.parse("?" + url.substring(url.indexOf("#native_command=") + 1));
                    String command = uri.getQueryParameter(NATIVE_COMMAND_PARAMETER);
                    // Pausing stops playback only if the service is connected and playing, and
                    // records that in _wasPlaying. If the service is not yet connected, the pause
                    // is deferred to onConnected through _pauseOnBind.
                    if (COMMAND_PAUSE_STREAM.equals(command)) {
                        if (audioManager.isConnected()) {
                            if (audioManager.isPlaying()) {
                                _wasPlaying = true;
                                audioManager.stop();
                            }
                        }
                        else {
                            _pauseOnBind = true;
                        }
                    }
                    else if (COMMAND_RESUME_STREAM.equals(command)) {
                        _pauseOnBind = false;
                        if (_wasPlaying) {
                            _wasPlaying = false;
                            audioManager.play();
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (getActivity() == null || binding == null) {
                    return;
                }
                binding.webLinkProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true here stops the WebView from loading the captured URL, even when
                // there is no activity left to receive the result.
                if (_captureUrl != null && url.startsWith(_captureUrl)) {
                    if (getActivity() != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(_returnValueKey, url);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                    return true;
                }
                else if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    if (mailTo.getTo() != null) {
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    }
                    i.setType("message/rfc822");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no email client found
                        // nothing we can do about it
                    }
                    return true;
                }
                else if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no phone client found
                        // nothing we can do about it
                    }
                    return true;
                }
                else if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            webView.stopLoading();
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // try the fallback url, if available
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                if (fallback != null) {
                                    webView.loadUrl(fallback);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        Log.w(TAG, "Failed to resolve " + url, e);
                    }
                    return true;
                }
                else {
                    // Other URLs are classified by file extension. A URL with no known extension
                    // gets a null MIME type and falls through to the default handling, which lets
                    // the WebView load it.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime != null) {
                        // Video links go to the local player activity; unlike the audio case, no
                        // ActivityNotFoundException is caught here.
                        if (mime.startsWith("video/")) {
                            // launch our local video player activity
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        else if (mime.startsWith("audio/")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mime));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // no app that supports this type of audio
                            }
                            return true;
                        }
                    }
                }

                return super.shouldOverrideUrlLoading(webView, url);
            }
        });

        // MULTIPLY scales each icon's colors by the foreground, so the white default leaves the
        // icons unchanged. SRC_IN instead recolors the progress spinner entirely to the foreground
        // color.
        int foreground = args.getInt(KEY_FOREGROUND, Color.WHITE);
        ColorFilter filter = new PorterDuffColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        binding.webLinkBackButton.getDrawable().setColorFilter(filter);
        binding.webLinkForwardButton.getDrawable().setColorFilter(filter);
        binding.webLinkShareButton.getDrawable().setColorFilter(filter);
        binding.webLinkNavigationBackground.setBackgroundColor(args.getInt(KEY_BACKGROUND, Color.BLACK));
        binding.webLinkProgress.getIndeterminateDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);

        // This key is written only by the string-color createArguments; with the other factories
        // getBoolean returns false and the buttons stay visible.
        if (args.getBoolean("com.quavaren.wallaby.webLinkHideNavButtons")) {
            binding.webLinkNavigationContainer.setVisibility(View.GONE);
        }

        binding.webLinkBackButton.setOnClickListener(v -> goBack());
        binding.webLinkForwardButton.setOnClickListener(v -> goForward());
        binding.webLinkShareButton.setOnClickListener(v -> doShare());

        // A null URL leaves the WebView blank; the log line below still runs and prints null.
        String url = args.getString(KEY_URL);
        if (url != null) {
            binding.webLinkWebView.loadUrl(url);
        }

        Log.d(TAG, "Loading URL " + args.getString(KEY_URL));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding lets late WebViewClient callbacks detect that the view is gone, and
        // releases the views when the fragment outlives its view.
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause and resume to the WebView so its page processing follows
        // the fragment lifecycle.
        binding.webLinkWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.webLinkWebView.onResume();
    }

    /**
     * Black container placed over the window while a custom view is shown. Returning true from
     * onTouchEvent consumes touches the custom view does not take, so they never reach the views
     * underneath.
     */
    public static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // disable all touch events for the fullscreen view
            return true;
        }
    }

    /**
     * Holds the one custom view being shown together with its container, callback and the
     * orientation recorded before it was shown.
     */
    public class MyWebChromeClient extends WebChromeClient {
        public View _customView;
        public CustomViewCallback _customViewCallback;
        public FullscreenLayout _fullscreenContainer;
        public int _originalOrientation;

        @Override
        public void onHideCustomView() {
            // Nothing to hide unless onShowCustomView added a view. With no activity, the state is
            // left as it is and the container stays attached.
            if (_customView == null) {
                return;
            }

            Activity activity = getActivity();
            if (activity != null) {
                // Removing the container from the decor view takes the custom view with it. The
                // WebView is then notified through the saved callback, and the recorded
                // orientation is requested again.
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(_fullscreenContainer);
                _customView = null;
                _customViewCallback.onCustomViewHidden();
                activity.setRequestedOrientation(_originalOrientation);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time; a second request is refused by hiding it at
            // once through its own callback.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = getActivity();
            if (activity != null) {
                _originalOrientation = activity.getRequestedOrientation();
                // The container is added to the window's decor view so it covers the whole window,
                // not only the fragment's area.
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                _fullscreenContainer = new FullscreenLayout(activity);
                _fullscreenContainer.addView(view,
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                decor.addView(_fullscreenContainer,
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                _customView = view;
                _customViewCallback = callback;
                activity.setRequestedOrientation(_originalOrientation);
            }
        }
    }
}
