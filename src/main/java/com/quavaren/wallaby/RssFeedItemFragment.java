/*
 * Shows one feed item as a page. onAttach reads the feature, index and list source from the
 * arguments, then picks the item and the title of the item after it. onCreateView builds the
 * title, subtitle, author, date and image views and renders the item's HTML content in a WebView.
 * It then adds a "next" link and a video or audio block chosen by the feature's media settings.
 * For audio items, an AudioManager subclass created in onAttach reports connection and playback
 * state, and these drive showPlaying and showStopped. While playing, a main-thread Runnable
 * refreshes a 0–1000 seek bar and the remaining time every second.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Argument keys: newInstance writes them and onAttach reads them back.
     */
    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    public static final String ARG_INDEX = "com.quavaren.wallaby.INDEX";
    public static final String ARG_FROM_FAVORITES = "com.quavaren.wallaby.FROM_FAVORITES";

    /**
     * Never null after onAttach, which throws IllegalArgumentException if the arguments or the
     * feature are missing.
     */
    public RssFeed _feature;
    /**
     * Stays null when the list is null or the index is past its end; onCreateView then returns no
     * view.
     */
    public FeedItem _feedItem;
    public int _index;
    public VolleyProvider _volleyProvider;
    public AudioManager audioManager;
    /**
     * The item's media link, compared with the AudioManager's current stream URL to decide whether
     * playback callbacks concern this page.
     */
    public String _linkUri;
    /**
     * True once this item's stream has been started, or was found playing or paused. It decides
     * whether the play button starts a fresh stream or resumes, and whether seek bar drags seek.
     */
    public boolean _isMediaInitialized = false;
    /**
     * A position waiting to be applied when playback reaches state 3. It is copied from
     * _lastPosition on a fresh start and reset to 0 once applied.
     */
    public long _restartPosition = 0L;
    /**
     * The last position read by updateTime, so a fresh start can resume from where the stream was
     * left.
     */
    public long _lastPosition = 0L;
    public ColorableImageButton _playButton;
    public View _progress;
    public SeekBar _seekBar;
    public TextView _time;
    /**
     * Null when this is the last item or the feature has no title tag; the "next" section is then
     * hidden.
     */
    public CharSequence _nextTitle;
    /**
     * Bound to the main looper so the updater touches views on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing itself first means a repeated post from showPlaying replaces the pending
            // run instead of starting a second one-second chain.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000L);
        }
    };

    public RssFeedItemFragment() {
    }

    /**
     * Hides the view when the tag is absent or not shown in content. Otherwise a null text becomes
     * empty and is parsed as HTML when the tag says so.
     */
    public static void initializeTextView(TextView textView, XmlTagSettings settings, @Nullable String text, @ColorInt int color) {
        if (settings == null || !settings.isInContent) {
            textView.setVisibility(View.GONE);
        } else {
            if (text == null) {
                text = "";
            }
            textView.setText(settings.isHtml ? Html.fromHtml(text) : text);
            textView.setTextColor(color);
        }
    }

    /**
     * Puts the feature, the position in the list and the list source into arguments that survive
     * fragment re-creation.
     */
    public static RssFeedItemFragment newInstance(RssFeed feature, int index, boolean isFavorites) {
        RssFeedItemFragment fragment = new RssFeedItemFragment();
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putInt(ARG_INDEX, index);
        args.putBoolean(ARG_FROM_FAVORITES, isFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement VolleyProvider; any other context fails this cast with a
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalArgumentException("missing data");
        }
        _index = args.getInt(ARG_INDEX);
        List<FeedItem> items;
        // The index refers to the favorites list for this feature or to its cached list, depending
        // on the flag, so it must match the list the caller used.
        if (args.getBoolean(ARG_FROM_FAVORITES)) {
            items = FavoriteManager.getInstance(context, _feature.getId()).getFavorites();
        } else {
            items = _feature.getCachedList(false);
        }
        if (items != null && _index < items.size()) {
            _feedItem = items.get(_index);
            _linkUri = _feedItem.getMediaLink();

            // The next title exists only when a following item does: index 4 in a list of 5 gives
            // none.
            if (_index + 1 < items.size()) {
                XmlTagSettings titleSettings = _feature.getTitleTag();
                if (titleSettings != null) {
                    _nextTitle = titleSettings.isHtml ? Html.fromHtml(items.get(_index + 1).getTitle()) : items.get(_index + 1).getTitle();
                }
            }
        }

        // Media type 3 is audio
        if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
            // Created only for items with a media link when the feature's media type is 3, so
            // audioManager stays null for every other page.
            audioManager = new AudioManager(context, this) {
                @Override
                public final void onConnected() {
                    if (audioManager == null || _linkUri == null) {
                        return;
                    }
                    String uri = audioManager.getStreamUrl();
                    // Reflects the state only if the manager already holds this item's stream; a
                    // different stream leaves the page as built.
                    if ( _linkUri.equals(uri)) {
                        if (audioManager.isPlaying()) {
                            _isMediaInitialized = true;
                            showPlaying(audioManager.isBuffering());
                        } else {
                            // A paused stream counts as initialized, so the next tap resumes it
                            // instead of starting over.
                            _isMediaInitialized = audioManager.isPaused();
                            showStopped();
                            if (_isMediaInitialized) {
                                updateTime();
                            }
                        }
                    }
                }

                @Override
                public final void onPlaybackStateChanged(int state) {
                    // When the manager's stream is this item, states 0, 1 and 7 reset
                    // initialization, so the next tap restarts from _lastPosition. State 2 only
                    // shows stopped. State 3 applies any pending restart position and shows
                    // playing. States 4 to 6 show the progress view. Other values change nothing.
                    if (audioManager != null && _linkUri != null && _linkUri.equals(audioManager.getStreamUrl())) {
                        switch (state) {
                            case 0:
                            case 1:
                            case 7:
                                _isMediaInitialized = false;
                                showStopped();
                                break;
                            case 2:
                                showStopped();
                                break;
                            case 3:
                                _isMediaInitialized = true;
                                if (_restartPosition > 0) {
                                    audioManager.seekTo(_restartPosition);
                                    _restartPosition = 0;
                                }
                                showPlaying(false);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                _isMediaInitialized = true;
                                showPlaying(true);
                                break;
                        }
                    } else {
                        // Another stream is active, so this page shows stopped and must start its
                        // own stream again on the next tap.
                        _isMediaInitialized = false;
                        showStopped();
                    }
                }
            };
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the next name or title asks the container to show index + 1; nothing happens
        // outside a RssFeedContainerFragment.
        if (getParentFragment() instanceof RssFeedContainerFragment) {
            ((RssFeedContainerFragment) getParentFragment()).showFeedItem(_index + 1);
        }
    }

    /**
     * Shows the WebView's full-screen custom view in a FullscreenLayout added on top of the
     * activity's decor view, and removes it again on hide.
     */
    public class MyWebChromeClient extends WebChromeClient {

        public CustomViewCallback _customViewCallback;
        public View _customView;
        public FullscreenLayout _fullscreenContainer;
        public int _originalOrientation;

        public void onHideCustomView() {
            // Nothing is shown, so there is nothing to remove or report.
            if (_customView == null) {
                return;
            }

            Activity context = getActivity();
            if (context != null) {
                // Remove the custom view
                FrameLayout decorView = (FrameLayout) context.getWindow().getDecorView();
                decorView.removeView(_fullscreenContainer);
                _customView = null;
                // Tells the WebView its custom view is gone, as the callback saved in
                // onShowCustomView requires.
                _customViewCallback.onCustomViewHidden();
                context.setRequestedOrientation(_originalOrientation);
            }
        }

        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Only one custom view at a time: a second request is dismissed at once through its
            // own callback.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            Activity context = getActivity();
            if (context != null) {
                // Add the custom view to the root view
                _originalOrientation = context.getRequestedOrientation();
                FrameLayout decorView = (FrameLayout) context.getWindow().getDecorView();
                _fullscreenContainer = new FullscreenLayout(context);
                _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Added to the decor view, so it covers the whole window, not just this fragment.
                decorView.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                _customView = view;
                _customViewCallback = callback;
                context.setRequestedOrientation(_originalOrientation);
            }
        }
    }

    /**
     * A black full-screen container for the WebView's custom view.
     */
    public static class FullscreenLayout extends FrameLayout {

        public FullscreenLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every touch so none falls through to the views underneath.
            return true;
        }
    }

    @Nullable
    @Override @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No item was found in onAttach, so there is no page to build.
        if (_feedItem == null) {
            return null;
        }

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_rss_item, container, false);

        // Keep parent views from intercepting touches on this page
        layout.setOnTouchListener((view, event) -> {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        FeatureColors colors = _feature.getColors();
        layout.setBackgroundColor(colors.getBackground());

        final int color = colors.getForeground();

        TextView title = layout.findViewById(R.id.text_title);
        initializeTextView(title, _feature.getTitleTag(), _feedItem.getTitle(), color);

        TextView subtitle = layout.findViewById(R.id.text_subtitle);
        initializeTextView(subtitle, _feature.getSubtitleTag(), _feedItem.getSubtitle(), color);

        TextView author = layout.findViewById(R.id.text_author);
        initializeTextView(author, _feature.getAuthorTag(), _feedItem.getAuthor(), color);

        TextView date = layout.findViewById(R.id.text_date);
        XmlTagSettings dateSettings =  _feature.getDateTag();
        SimpleDateFormat format = null;
        // A formatter is built only when the date is shown. Otherwise an empty string is passed,
        // and initializeTextView hides the view anyway.
        if (dateSettings != null && dateSettings.isInContent) {
            format = new SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault());
        }
        initializeTextView(date, dateSettings, format != null ? _feedItem.getDateString(format) : "", color);

        NetworkImageView image = layout.findViewById(R.id.image_icon);
        XmlTagSettings imageSettings = _feature.getImageTag();
        if (imageSettings != null && imageSettings.isInContent) {
            image.setImageUrl(_feedItem.getImageLink(), _volleyProvider.getImageLoader());
        } else {
            image.setVisibility(View.GONE);
        }

        WebView webView = layout.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the embedded item content.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Fragment fragment = RssFeedItemFragment.this;
                if (MailTo.isMailTo(url)) {
                    MailTo mail = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    if (mail.getTo() != null) {
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {mail.getTo()});
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mail.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
                    if (mail.getCc() != null) {
                        i.putExtra(Intent.EXTRA_CC, new String[] {mail.getCc()});
                    }
                    // The message/rfc822 type targets apps that send email; with no such app the
                    // click is dropped.
                    i.setType("message/rfc822");
                    try {
                        fragment.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Ignore
                    }

                    return true;
                }

                if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        fragment.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Ignore
                    }

                    return true;
                }

                // The MIME type comes only from the URL's extension: ".../clip.mp4" gives
                // video/mp4, while a URL without an extension gives null and loads normally.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mime != null) {
                    if (mime.startsWith("video/")) {
                        Intent i = new Intent(fragment.getActivity(), VideoPlayerActivity.class);
                        i.setData(Uri.parse(url));
                        fragment.startActivity(i);
                        return true;
                    }

                    if (mime.startsWith("audio/")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is normalized before being attached to the intent's data.
                        i.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mime));
                        try {
                            fragment.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // Ignore
                        }
                        return true;
                    }

                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // %1$06X writes the foreground color as six hex digits for links, visited links and body
        // text; masking drops alpha, so 0xFF336699 becomes 336699. The regex rewrites three-digit
        // widths from 400 to 699 to 100%: width="560" becomes width="100%", while width="300" and
        // width="720" stay.
        String htmlData = String.format(Locale.US,
                "<html><head><style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X}" +
                        " html {margin:0;padding:0;}" +
                        " body {background-color: transparent;color:#%1$06X;font-size:14px;line-height:22px; margin: 0; padding:0;}</style>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>%2$s</body></html>",
                color & 0xFFFFFF, _feedItem.getContent().replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
        Log.d("RssFeedItemFragment", htmlData);
        // The item link is the base URL, so relative links and images in the content resolve
        // against it.
        webView.loadDataWithBaseURL(_feedItem.getLink(), htmlData, "text/html", "utf-8", null);
        // Transparent, so the layout's feature background shows through, matching the transparent
        // body in the HTML.
        webView.setBackgroundColor(0x00000000);
        Fragment parent = getParentFragment();
        // The next section needs both a title and a container to handle the click; otherwise all
        // three views are hidden.
        if (_nextTitle == null || !(parent instanceof RssFeedContainerFragment)) {
            layout.findViewById(R.id.next_label).setVisibility(View.GONE);
            layout.findViewById(R.id.text_next_name).setVisibility(View.GONE);
            layout.findViewById(R.id.text_next_title).setVisibility(View.GONE);
        } else {
            ((ImageView) layout.findViewById(R.id.next_label)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            TextView nextName = layout.findViewById(R.id.text_next_name);
            nextName.setTextColor(color);
            nextName.setOnClickListener(this);
            String nextText = _feature.getNextName();
            // The layout's own label stays unless the feature supplies a non-empty name.
            if (!TextUtils.isEmpty(nextText)) {
                nextName.setText(nextText);
            }
            TextView nextTitle = layout.findViewById(R.id.text_next_title);
            nextTitle.setTextColor(color);
            nextTitle.setOnClickListener(this);
            nextTitle.setText(_nextTitle);
        }

        if (_feedItem.hasMediaLink()) {
            switch (_feature.getMediaType()) {
                case 1:
                case 2:
                    // Media types 1 and 2 both open VideoActivity in media mode for this feature
                    // and item.
                    final View.OnClickListener videoOnClick = view -> startActivity(VideoActivity.createMediaModeIntent(getActivity(), _feature, _feedItem));

                    // Display type 1 reveals the thumbnail button already in the layout. Any other
                    // value builds a watch block that attachVideo places.
                    if (_feature.getMediaDisplayType() == 1) {
                        attachThumbnail(layout, colors, videoOnClick);
                    } else {
                        View watchView = inflater.inflate(R.layout.layout_watch_video, container, false);
                        final int overlayColor = colors.getForeground();

                        ImageView watchIcon = watchView.findViewById(R.id.image_watch_icon);
                        watchIcon.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

                        ImageView watchIcon2 = watchView.findViewById(R.id.image_watch_icon_2);
                        watchIcon2.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

                        ColorableImageButton overlayButton = watchView.findViewById(R.id.video_overlay_button);
                        overlayButton.setColors(colors);
                        overlayButton.setOnClickListener(videoOnClick);

                        TextView watchName = watchView.findViewById(R.id.text_watch_name);
                        if (!TextUtils.isEmpty(_feature.getMediaWatchName())) {
                            watchName.setText(_feature.getMediaWatchName());
                        }
                        // A state list, so the label color follows the normal, disabled, pressed
                        // and selected button colors.
                        watchName.setTextColor(FeatureColors.createColorStateList(
                                colors.getButtonNormal(),
                                colors.getButtonDisabled(),
                                colors.getButtonPressed(),
                                colors.getButtonSelected()));

                        watchName.setOnClickListener(videoOnClick);

                        attachVideo(layout, watchView);
                    }

                    break;
                case 3:
                    // The audio block's button, seek bar and time views are kept in fields,
                    // because the AudioManager callbacks and the updater update them later.
                    View audioView = inflater.inflate(R.layout.layout_audio_slideup, container, false);
                    int audioColor = colors.getForeground();

                    ImageView audioIcon = audioView.findViewById(R.id.image_audio_icon);
                    audioIcon.setColorFilter(audioColor, PorterDuff.Mode.MULTIPLY);

                    ImageView audioIcon2 = audioView.findViewById(R.id.image_audio_icon_2);
                    audioIcon2.setColorFilter(audioColor, PorterDuff.Mode.MULTIPLY);

                    _playButton = audioView.findViewById(R.id.btn_play);
                    _playButton.setColors(colors);
                    // Selected means playing, so a tap stops playback. Otherwise it starts a fresh
                    // stream or resumes an initialized one.
                    _playButton.setOnClickListener(button -> {
                        if (audioManager == null || _linkUri == null) {
                            return;
                        }
                        if (_playButton.isSelected()) {
                            audioManager.stop();
                        } else {
                            if (!_isMediaInitialized) {
                                _isMediaInitialized = true;
                                // A fresh start seeds the pending seek with the last known
                                // position; the state 3 callback applies it once playback is
                                // ready.
                                _restartPosition = _lastPosition;
                                XmlTagSettings titleTag = _feature.getTitleTag();
                                // The title has its HTML stripped when the title tag is HTML; the
                                // item image falls back to the feature's default image when empty.
                                // Both go to the player and the now-playing broadcast, with this
                                // class and its arguments.
                                String itemTitle = titleTag != null && titleTag.isHtml ? Html.fromHtml(_feedItem.getTitle()).toString() : _feedItem.getTitle();
                                String image1 = TextUtils.isEmpty(_feedItem.getImageLink()) ? _feature.getDefaultImage() : _feedItem.getImageLink();
                                audioManager.playFile(Uri.parse(_linkUri), itemTitle, image1);
                                NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, RssFeedItemFragment.class.getName(), getArguments(),
                                        itemTitle, itemTitle, image1);
                            } else {
                                audioManager.play();
                            }
                        }
                    });
                    _progress = audioView.findViewById(R.id.progress);
                    _time = audioView.findViewById(R.id.txt_time);
                    _time.setTextColor(audioColor);

                    _seekBar = audioView.findViewById(R.id.seek_bar);
                    _seekBar.setOnSeekBarChangeListener(this);
                    // Progress is in thousandths of the duration, which updateTime and
                    // onProgressChanged both assume.
                    _seekBar.setMax(1000);
                    _seekBar.getThumb().setColorFilter(audioColor, PorterDuff.Mode.MULTIPLY);
                    _seekBar.getProgressDrawable().setColorFilter(audioColor, PorterDuff.Mode.MULTIPLY);
                    // Placement matches attachVideo: 2 puts the block first in the layout, 4 puts
                    // it just above the WebView, and 3 appends it. Other values leave the block
                    // unattached.
                    switch (_feature.getMediaDisplayType()) {
                        case 2:
                            layout.addView(audioView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;

                        case 4:
                            ViewGroup webContainer = layout.findViewById(R.id.web_container);
                            webContainer.addView(audioView, webContainer.indexOfChild(webContainer.findViewById(R.id.webview)),
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;

                        case 3:
                            layout.addView(audioView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;
                    }

                    break;
            }
        }

        return layout;
    }

    /**
     * Shows the layout's thumbnail button, tints its background with the feature background color,
     * and sends clicks to the video listener.
     */
    private void attachThumbnail(ViewGroup layout, FeatureColors colors, View.OnClickListener onClickListener) {
        ColorableImageButton thumbnail = layout.findViewById(R.id.video_thumbnail_button);
        thumbnail.setVisibility(View.VISIBLE);
        thumbnail.getBackground().setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
        thumbnail.setColors(colors);
        thumbnail.setOnClickListener(onClickListener);
    }

    /**
     * Index 0 makes the view the first child. The WebView's index inserts it just before the
     * WebView and pushes the WebView down. -1 appends it. Other display types leave the view
     * detached.
     */
    private void attachVideo(ViewGroup parentView, View videoView) {
        switch (_feature.getMediaDisplayType()) {
            case 2:
                parentView.addView(videoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            case 4:
                ViewGroup webContainer = parentView.findViewById(R.id.web_container);
                webContainer.addView(videoView, webContainer.indexOfChild(webContainer.findViewById(R.id.webview)),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            case 3:
                parentView.addView(videoView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the updater so it does not keep touching views of a destroyed layout.
        _handler.removeCallbacks(_playerUpdater);
        super.onDestroyView();
    }

    /**
     * While buffering, only the progress view shows and the updater is not started. Otherwise the
     * updater is posted, and since it removes its own pending runs it never runs twice per second.
     */
    public final void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    public final void showStopped() {
        // Removed before the views change, so no later tick overwrites the stopped state.
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads position and duration, records the position for a later restart, and maps it onto the
     * 0–1000 seek bar. Position 30000 with duration 120000 gives 250, and the remaining time shown
     * is 90000.
     */
    public final void updateTime() {
        if (audioManager == null || _seekBar == null) {
            return;
        }
        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.getDuration();
        // An unknown or zero duration skips the update and avoids dividing by zero; the bar and
        // time keep their previous values.
        if (duration > 0) {
            long percent = 1000 * position / duration;
            _seekBar.setProgress((int) percent);
            // Clamped so a position past the duration shows zero remaining rather than a negative
            // time.
            long remain = Math.max(duration - position, 0);
            _time.setText(Formats.formatTime(remain));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek, and only once this item's stream is initialized; the
        // updater's own setProgress calls land here with fromUser false.
        if (fromUser && audioManager != null && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            // The inverse of updateTime: progress 250 with duration 120000 seeks to 30000.
            long position = progress * duration / 1000L;
            audioManager.seekTo(position);
            updateTime();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
