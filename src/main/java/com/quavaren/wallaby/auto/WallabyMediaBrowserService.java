/*
 * Serves a car media browser: it builds a browse tree of live streams and podcast feeds from a
 * remotely loaded app config, answers browse requests from that tree, and starts playback from
 * media ids, voice searches or a bare play request. onCreate loads the config, from cache first
 * and otherwise through the Volley queue. onResponse turns the config into the root children, the
 * stream list and one PodcastRequestHandler per feed, and each handler fetches its feed and builds
 * playable items. Browse requests that arrive before their data are detached and parked in
 * _rootResult or a handler's _result, then answered once the data lands. Stream playback may first
 * pass through PrerollManager, whose listener callbacks all end in playStream with prerolls turned
 * off.
 */
package com.quavaren.wallaby.auto;

import com.quavaren.wallaby.R;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.PelrorioUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements every callback interface itself, so config, feed, download and preroll results all
 * write to this service's shared fields. The config request and every feed request are tagged with
 * this service, which lets the single cancelAll in onDestroy stop them together.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements LifecycleOwner,
        Response.Listener<AppConfig>, Response.ErrorListener, DownloadService.DownloadServiceListener, PrerollManager.PrerollListener, PelrorioUtil.PelrorioListener {

    private static final String TAG = "WallabyMediaBrowserService";
    /**
     * Matches from the first whitespace-"on"-whitespace-word onward to the end of the query; for
     * "songs on repeat on the app", find() starts at " on repeat", so replaceAll leaves "songs".
     */
    public static final Pattern PLAY_ON_APP_PATTERN = Pattern.compile("\\son\\s\\w.*$");
    /**
     * Fixed locale for every lowercase call in search matching, so case folding does not follow
     * the device language.
     */
    public static final Locale LOCALE = Locale.US;

    /**
     * Holds one feed's episodes and the playable items built from them, loads the feed as soon as
     * it is constructed, and answers a detached browse request for that feed once loading ends.
     * _episodes and _mediaItems stay index-aligned, and _positionsByFilename maps a finished
     * download's file name to that shared index.
     */
    public class PodcastRequestHandler implements Response.Listener<List<FeedItem>>, Response.ErrorListener {
        public final AudioRssFeed _podcast;
        public Request<?> _request;
        /**
         * Null when the feed has no date tag, the tag is not shown in lists, or its pattern is
         * invalid; in those cases no date subtitle is produced.
         */
        public final SimpleDateFormat _dateFormat;
        /**
         * Null until the first load finishes; playPodcastEpisode uses that null to defer playback
         * until the feed arrives.
         */
        public List<FeedItem> _episodes;
        public ArrayList _mediaItems;
        /**
         * A browse request for this feed that was detached while items were still missing;
         * onResponse answers it and clears it.
         */
        public Result<List<MediaBrowserCompat.MediaItem>> _result;

        public final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();

        public PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;
            XmlTagSettings dateTag = podcast.getDateTag();
            if (dateTag == null) {
                _dateFormat = null;
            }
            else {
                String pattern = dateTag.outputFormat;
                // The formatter is only built when the date tag is meant for the episode list,
                // because it is only used for list subtitles.
                if (dateTag.isInList) {
                    SimpleDateFormat sdf;
                    try {
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    catch (IllegalArgumentException e) {
                        Log.w(TAG, "Invalid date pattern: " + pattern, e);
                        sdf = null;
                    }
                    _dateFormat = sdf;
                }
                else {
                    _dateFormat = null;
                }
            }

            // With a cached list, items are built immediately and no request is sent; otherwise
            // the feed is requested and items come later through onResponse or onErrorResponse.
            _episodes = podcast.getCachedList(true);
            if (_episodes == null) {
                if (_request != null) {
                    _request.cancel();
                }
                // The configured limit may be stored negative, so its magnitude is used; a limit
                // of -20 asks for 20 items.
                _request = _podcast.getFeedRequest(Math.abs(_podcast.getLimit()), this, this);
                // Tagging with the outer service lets onDestroy cancel this request along with the
                // config request.
                _request.setTag(WallabyMediaBrowserService.this);
                // Depends on _requestQueue being set already, which onCreate does before any
                // config can be handled.
                _requestQueue.add(_request);
            }
            else {
                buildMediaAndQueueItems();
            }
        }

        /**
         * Rebuilds _mediaItems from _episodes in order, one playable item per episode, so item i
         * always describes episode i. It also records the index of every episode whose download
         * has finished in _positionsByFilename, which onResponse uses to avoid listing the same
         * file twice.
         */
        public final void buildMediaAndQueueItems() {
            final int size = _episodes.size();
            _mediaItems = new ArrayList<>(size);
            for(int i = 0; i < size; i++) {
                FeedItem item = _episodes.get(i);
                DownloadManager.Download download = _downloadManager.getDownload(item);
                ArrayList mediaItems = _mediaItems;
                // A download counts as finished only when a record exists and its file name is not
                // in the active set; a file still being written shows as not downloaded.
                boolean isDownloaded = download != null && !_activeDownloads.contains(download.fileName);
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setMediaId(AudioManager.mediaIdForPodcast(_podcast, item))
                        .setTitle(_podcast.getTitleTag() != null && _podcast.getTitleTag().isHtml ? Html.fromHtml(item.getTitle()).toString() : item.getTitle());
                // A subtitle tag shown in lists wins; otherwise the episode date is used when a
                // formatter exists, and with neither the item has no subtitle.
                XmlTagSettings subtitleTag = _podcast.getSubtitleTag();
                if (subtitleTag == null || !subtitleTag.isInList) {
                    if (_dateFormat != null) {
                        builder.setSubtitle(item.getDateString(_dateFormat));
                    }
                }
                else {
                    builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(item.getSubtitle()).toString() : item.getSubtitle());
                }
                XmlTagSettings imageTag = _podcast.getImageTag();
                // Icons are set only when the image tag is shown in lists, falling back to the
                // podcast's default image when the episode has none.
                if (imageTag != null && imageTag.isInList) {
                    builder.setIconUri(Uri.parse(TextUtils.isEmpty(item.getImageLink()) ?
                            _podcast.getDefaultImage() : item.getImageLink()));
                }
                long downloadStatus = isDownloaded ?
                        MediaDescriptionCompat.STATUS_DOWNLOADED : 0L;
                // The download status rides in the extras bundle under the standard media key, 0
                // meaning not downloaded.
                Bundle extras = new Bundle(1);
                extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, downloadStatus);
                builder.setExtras(extras);
                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                // Only finished downloads are recorded, keyed by file name, with the episode's
                // index in both lists.
                if (download != null && !_activeDownloads.contains(download.fileName)) {
                    _positionsByFilename.put(download.fileName, i);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            _request = null;
            // A failed request that still carries cached data is treated as a success with that
            // data; if the cached object is not a list of feed items, the underlying cause is
            // logged instead.
            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse)error;
                try {
                    onResponse((List<FeedItem>)errorWithCache.response);
                    return;
                }
                catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    error = (VolleyError)errorWithCache.getCause();
                }
            }
            if (error != null) {
                Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            }

            // Falls back to an empty list so _episodes becomes non-null and any detached browse
            // request still gets an answer.
            onResponse(new ArrayList<FeedItem>(0));
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            // Replaces the episode list, rebuilds items, then appends downloaded episodes that are
            // no longer in the feed, so offline files remain playable from this menu.
            _request = null;
            _episodes = response;
            // Cleared first so positions from a previous load cannot hide downloads that are
            // missing from the new feed.
            _positionsByFilename.clear();
            buildMediaAndQueueItems();
            DownloadManager downloadManager = _downloadManager;
            AudioRssFeed podcast = _podcast;
            // Starts from every download recorded for this podcast and trims it to those not
            // already represented.
            List<DownloadManager.Download> downloads = downloadManager.getDownloadsForPodcast(podcast);
            for (Iterator<DownloadManager.Download> iterator = downloads.iterator();
                    iterator.hasNext();) {
                DownloadManager.Download download = iterator.next();
                // Drops downloads still in progress and those already matched to a feed episode by
                // buildMediaAndQueueItems.
                if (_activeDownloads.contains(download.fileName) || _positionsByFilename.containsKey(download.fileName)) {
                    iterator.remove();
                }
            }
            // The next free index; with 10 feed episodes and two leftover downloads, they land at
            // positions 10 and 11.
            int size = _episodes.size();
            for(DownloadManager.Download download : downloads) {
                FeedItem item = download.episode;
                // _episodes is the same list object as response, so appending here also grows
                // response.
                _episodes.add(item);
                ArrayList mediaItems = _mediaItems;
                boolean isDownloaded = true;
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setMediaId(AudioManager.mediaIdForPodcast(podcast, item))
                        .setTitle(podcast.getTitleTag() != null && podcast.getTitleTag().isHtml ? Html.fromHtml(item.getTitle()).toString() : item.getTitle());
                XmlTagSettings subtitleTag = podcast.getSubtitleTag();
                if (subtitleTag == null || !subtitleTag.isInList) {
                    if (_dateFormat != null) {
                        builder.setSubtitle(item.getDateString(_dateFormat));
                    }
                }
                else {
                    builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(item.getSubtitle()).toString() : item.getSubtitle());
                }
                XmlTagSettings imageTag = podcast.getImageTag();
                if (imageTag != null && imageTag.isInList) {
                    builder.setIconUri(Uri.parse(TextUtils.isEmpty(item.getImageLink()) ?
                            podcast.getDefaultImage() : item.getImageLink()));
                }
                long downloadStatus = isDownloaded ?
                        MediaDescriptionCompat.STATUS_DOWNLOADED : 0L;
                Bundle extras = new Bundle(1);
                extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, downloadStatus);
                builder.setExtras(extras);
                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                // Records the appended item's index, keeping the file-name map consistent with
                // both lists.
                _positionsByFilename.put(download.fileName, size);
                size++;
            }
            // Answers a browse request that was detached while this feed was loading, then forgets
            // it so it is sent only once.
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }

            // A play request that arrived before episodes existed is honoured now, by playing the
            // first episode rather than the originally requested one.
            if (_playPodcastOnLoad == podcast.getId()) {
                _playPodcastOnLoad = 0;
                // Because response already includes appended downloads, an empty feed with one
                // leftover download still plays that download.
                if (response != null && !response.isEmpty()) {
                    playPodcastEpisode(this, AudioManager.mediaIdForPodcast(podcast, response.get(0)));
                }
            }
        }
    }

    /**
     * Pairs a stream with the player feature that owns it, since both are needed to build its
     * media id and to start playback.
     */
    public static class StreamAndFeature {
        public final Stream stream;
        public final AudioPlayer feature;

        public StreamAndFeature(Stream stream, AudioPlayer feature) {
            this.stream = stream;
            this.feature = feature;
        }
    }

    /**
     * Forwards service lifecycle events so getLifecycle reports this service's state; each
     * override below must call it before the matching super call.
     */
    public final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);
    public ConnectivityManager _connectivityManager;
    public SharedPreferences _sharedPreferences;
    public AnalyticsUtil _analyticsUtil;
    public AudioManager audioManager;
    /**
     * Receives the media session's transport and voice commands and routes them to the play
     * methods of this service.
     */
    public final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();
    public AppConfig _appConfig;
    public DownloadManager _downloadManager;
    public DownloadService _downloadService;
    public RequestQueue _requestQueue;
    /**
     * A single fixed root handed to every client; its id is the one onLoadChildren compares
     * against.
     */
    public final BrowserRoot _browserRoot = new BrowserRoot("wallaby.root", null);
    /**
     * Null until a config response or a failed config load is handled; while null, root browse
     * requests are detached and parked in _rootResult.
     */
    public List<MediaBrowserCompat.MediaItem> _rootChildren;
    /**
     * Children of the podcast menu, built in onResponse either from every feed or from the custom
     * menu items.
     */
    public List<MediaBrowserCompat.MediaItem> _podcastRootChildren;
    /**
     * A root browse request waiting for the config; sendRootResultIfWaiting answers and clears it.
     */
    public Result<List<MediaBrowserCompat.MediaItem>> _rootResult;
    /**
     * File names of downloads still in progress; replaced on service connection by a set that is
     * also handed to audioManager.
     */
    public Set<String> _activeDownloads = new ArraySet<>(0);
    /**
     * Holds StreamAndFeature entries; stays null unless a config with streams enabled has been
     * handled.
     */
    public ArrayList _streams;
    /**
     * Holds PodcastRequestHandler entries in config order; playAnything and the search fallbacks
     * use this order.
     */
    public ArrayList _podcastHandlers;
    /**
     * Handlers keyed by feed id, used to resolve podcast and episode media ids back to their
     * handler.
     */
    public SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * Feed id whose first episode should play when its feed finishes loading; 0 means nothing is
     * pending.
     */
    public int _playPodcastOnLoad = 0;
    public PelrorioUtil pelrorioUtil;
    /**
     * URL of the preroll file playing now, compared with the player's stream URL to recognise when
     * the preroll ends.
     */
    public String _prerollAudioLink;
    /**
     * Impression URL confirmed once the audio preroll stops.
     */
    public String _confirmationLink;
    /**
     * The stream to start after a preroll; non-null only while a preroll flow is in progress.
     */
    public StreamAndFeature _streamAfterPreroll;

    /**
     * Builds a browsable entry for a feed, so selecting it makes the client browse that feed's
     * episodes; an icon is added only when images are enabled and the feed has one.
     */
    public static MediaItem mediaItemForPodcast(AudioRssFeed podcast, boolean showImages) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(AudioManager.mediaIdForPodcast(podcast))
                .setTitle(podcast.getName());
        String imageLink = podcast.getImage();
        if (showImages && imageLink != null) {
            builder.setIconUri(Uri.parse(imageLink));
        }
        return new MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Builds a handler for each audio RSS feed that passes the menu rule, and each handler starts
     * loading its feed immediately. The list capacity comes from the custom menu size when one is
     * given, otherwise from the feature count.
     */
    public final void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray customMenu) {
        List<Feature> podcasts = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        int size = customMenu == null ? podcasts.size() : customMenu.size();
        _podcastHandlers = new ArrayList<>(size);
        _podcastHandlerMap = new SparseArrayCompat<>(size);
        for (Feature podcast : podcasts) {
            // Only audio RSS feeds can produce episodes, so other RSS features are skipped.
            if (!(podcast instanceof AudioRssFeed)) {
                continue;
            }
            // If customMenu is null then standard podcast mode, which excludes feeds flagged to
            // exclude from auto
            if (customMenu != null && customMenu.get(podcast.getId()) || !((AudioRssFeed)podcast).excludeFromAuto()) {
                PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed)podcast);
                _podcastHandlers.add(handler);
                _podcastHandlerMap.put(podcast.getId(), handler);
            }
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleDispatcher.getLifecycle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The dispatcher must see the bind before the framework does so lifecycle observers
        // receive the start event in order.
        lifecycleDispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Dispatched before super.onCreate so lifecycle observers see creation before the media
        // browser machinery starts.
        lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();

        // The anonymous subclass hooks connection and playback-state events, which the preroll
        // flow depends on.
        audioManager = new AudioManager(this, this, false) {
            @Override
            public void onConnected() {
                // Publishing the session token lets browser clients attach to the player's media
                // session; with no token yet, nothing is published.
                MediaSessionCompat.Token token = audioManager.getMediaSessionToken();
                if (token != null) {
                    WallabyMediaBrowserService.this.setSessionToken(token);
                }
                Application application = WallabyMediaBrowserService.this.getApplication();
                // The advertising id is only available when the application implements
                // AdvertisingIdInterface; otherwise null is passed.
                String adId = application instanceof AdvertisingIdInterface ? ((AdvertisingIdInterface)application).getAdvertisingId(true) : null;
                audioManager.setAdvertisingId(adId);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // When the preroll file stops, start the stream it was played for.
                if (state == PlaybackStateCompat.STATE_STOPPED && _streamAfterPreroll != null &&
                        _prerollAudioLink != null && _prerollAudioLink.equals(audioManager.getStreamUrl())) {
                    // The impression is confirmed before the links are cleared, and the stream is
                    // then started with prerolls off so the same preroll is not played again.
                    PrerollManager.confirm(_confirmationLink, _requestQueue);
                    _confirmationLink = null;
                    _prerollAudioLink = null;
                    WallabyMediaBrowserService.this.playStream(_streamAfterPreroll, false);
                }
            }
        };
        // Must be set before playback starts so session commands reach
        // WallabyMediaSessionDelegate.
        audioManager.setMediaSessionDelegate(_mediaSessionDelegate);
        _downloadManager = DownloadManager.getInstance(this);
        _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        // The bound DownloadService supplies active downloads and progress callbacks; until it
        // connects, _activeDownloads stays empty.
        bindService(new Intent(this, DownloadService.class),
                _downloadServiceConnection, Context.BIND_AUTO_CREATE);
        // From API 33, dynamically registered receivers must state whether they are exported, so
        // the not-exported flag is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"),
                    Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));
        }

        // Requires the application to implement VolleyProvider; the queue is shared with the rest
        // of the app.
        _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package must always resolve, so a lookup failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        // Credentials and version details sent with the config request for authentication.
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.settings_config_client_key), getString(R.string.settings_config_client_secret),
                Installation.getIdentifier(this), getString(R.string.app_name), pInfo.versionName,
                getString(R.string.settings_library_name), getString(R.string.settings_library_version));
        // The config URL is built from resources plus the package name and version code.
        String appConfigUrl = getString(R.string.settings_config_url_format, getString(R.string.settings_config_server),
                getString(R.string.settings_config_app_id), pInfo.packageName, pInfo.versionCode);
        AppConfig.AppConfigRequest appConfigRequest = new AppConfig.AppConfigRequest(appConfigUrl,
                authInfo, this, this);

        // A cached config is used right away without a network request; only on a cache miss is
        // the request queued.
        AppConfig appConfig = appConfigRequest.loadFromCache(_requestQueue.getCache());
        if (appConfig == null) {
            // Tagged so onDestroy can cancel it if the service goes away before a reply.
            appConfigRequest.setTag(this);
            _requestQueue.add(appConfigRequest);
        }
        else {
            // The cached config goes through the same path as a network reply, so root children
            // are built the same way.
            onResponse(appConfig);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Dispatched before super.onDestroy, mirroring onCreate.
        lifecycleDispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();
        // Analytics events are only logged once a config has been applied, since the tracker is
        // set up from it.
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_DESTROYED);
        }
        unregisterReceiver(_autoStatusReceiver);
        // Cancels the config request and every feed request, since all are tagged with this
        // service.
        _requestQueue.cancelAll(this);
        // Unbinds only when the service actually connected, removing the listener first so no
        // callbacks arrive after destruction.
        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            unbindService(_downloadServiceConnection);
            _downloadService = null;
        }
        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Unwraps an error that carries cached data; with cached data the service proceeds as if
        // the request succeeded.
        AppConfig cachedAppConfig = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
            cachedAppConfig = (AppConfig)errorWithCache.response;
            error = (VolleyError) errorWithCache.getCause();
        }
        // -1 when there is no error or no HTTP response, e.g. on a timeout.
        int errorCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : -1;
        if (cachedAppConfig != null) {
            if (error != null) {
                Log.w(TAG, "onErrorResponse with cached data " + error.getClass().getSimpleName() + " (" +
                        errorCode + "): " + error.getMessage(), error);
            }
            onResponse(cachedAppConfig);
        }
        else {
            if (error != null) {
                Log.e(TAG, "onErrorResponse with no cached data " + error.getClass().getSimpleName() + " (" +
                        errorCode + "): " + error.getMessage(), error);
            }
            // With no config at all the root becomes empty rather than staying null, so a waiting
            // root request is answered with no children.
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        // Removing the name lets later item builds mark that file as downloaded when its record
        // remains.
        _activeDownloads.remove(filename);
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        _activeDownloads.remove(filename);
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        // Added while writing, so items built meanwhile do not claim the file is downloaded.
        _activeDownloads.add(filename);
    }

    @Override
    public void onFileProgressUpdate(String filename, int progress) {
        // ignored
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        // Every caller gets the same root; no client filtering is applied here.
        return _browserRoot;
    }

    @Override
    public void onPelrorioComplete(boolean playedAd) {
        // Plays the stream whether or not an ad was actually shown.
        Log.d(TAG, "onPelrorioComplete success = " + playedAd);
        playNoPreroll();
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);
        if (parentId.equals(_browserRoot.getRootId())) {
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            }
            else {
                // Detaching lets the result be sent after this method returns, once the config
                // arrives.
                result.detach();
                _rootResult = result;
            }
        }
        else if (parentId.equals("wallaby.menu.stream")) {
            AutoSettings settings = _appConfig != null ? _appConfig.getAutoSettings() : null;
            // Images are off when the config or its auto settings are missing.
            boolean showImages = settings != null && settings.showStreamImages();
            ArrayList<MediaItem> children = new ArrayList<>(_streams.size());
            for (int i = 0; i < _streams.size(); i++) {
                StreamAndFeature streamAndFeature = (StreamAndFeature) _streams.get(i);
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                Stream stream = streamAndFeature.stream;
                builder.setMediaId(AudioManager.mediaIdForStream(streamAndFeature.feature, stream)).setTitle(stream.getName());
                String imageLink = stream.getImageLink();
                if (showImages && imageLink != null) {
                    builder.setIconUri(Uri.parse(imageLink));
                }
                children.add(new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(children);
        }
        else if (parentId.equals("wallaby.menu.podcast")) {
            result.sendResult(_podcastRootChildren);
        }
        else if (parentId.startsWith("wallaby.menu.custom.")){
            int menuIndex = 0;
            List<MediaItem> children = null;
            try {
                // "wallaby.menu.custom.3" yields index 3; a non-numeric suffix yields an empty
                // menu.
                menuIndex = Integer.parseInt(parentId.substring("wallaby.menu.custom.".length()));
            }
            catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException getting podcast menu index from " + parentId);
                children = Collections.emptyList();
            }
            if (children == null) {
                AutoSettings settings = _appConfig.getAutoSettings();
                List<AutoSettings.PodcastMenuItem> menuItems = settings.getPodcastMenuItems();
                // A missing list or an index past its end gives an empty menu instead of an
                // exception.
                if (menuItems == null || menuIndex >= menuItems.size()) {
                    Log.w(TAG, "Invalid index for podcast menu item: " + menuIndex + " from " +
                            (menuItems == null ? "null" : menuItems.size()));
                    children = Collections.emptyList();
                }
                else {
                    AutoSettings.PodcastMenuItem menuItem = menuItems.get(menuIndex);
                    List<AutoSettings.PodcastMenuItem> subMenuItems = menuItem.getPodcastMenuItems();
                    if (subMenuItems == null) {
                        children = Collections.emptyList();
                    }
                    else {
                        boolean showImages = settings != null && settings.showPodcastImages();
                        children = new ArrayList<>(subMenuItems.size());
                        for (int i = 0; i < subMenuItems.size(); i++) {
                            AutoSettings.PodcastMenuItem podcast = subMenuItems.get(i);
                            // Only feed entries are listed from a submenu; deeper menus are not
                            // expanded, and feeds with no handler are left out.
                            if (podcast.isPodcast()) {
                                PodcastRequestHandler podcastRequestHandler = _podcastHandlerMap.get(podcast.getFeatureId());
                                if (podcastRequestHandler != null) {
                                    children.add(mediaItemForPodcast(podcastRequestHandler._podcast, showImages));
                                }
                            }
                        }
                    }
                }
            }
            result.sendResult(children);
        }
        else if (parentId.startsWith("wallaby.podcast.")) {
            // The feed id is decoded from the media id; a negative value means it could not be
            // read.
            int featureId = AudioManager.podcastIdFromMediaId(parentId);
            if (featureId < 0) {
                result.sendResult(Collections.emptyList());
            }
            else {
                PodcastRequestHandler handler = _podcastHandlerMap.get(featureId);
                if (handler == null) {
                    Log.w(TAG, "No matching podcast for " + parentId);
                    result.sendResult(Collections.emptyList());
                }
                else if (handler._mediaItems != null) {
                    result.sendResult(handler._mediaItems);
                }
                else {
                    result.detach();
                    handler._result = result;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatched before super so lifecycle observers see the start first.
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void playAudioPreroll(@NonNull String url, @Nullable String clickUrl, @Nullable String impressionUrl, boolean doneSelector) {
        if (!TextUtils.isEmpty(url)) {
            // Ignored when no stream is waiting, since the end-of-preroll handler would have
            // nothing to start.
            if (_streamAfterPreroll != null) {
                _prerollAudioLink = url;
                _confirmationLink = impressionUrl;
                audioManager.playFile(Uri.parse(url), _streamAfterPreroll.stream.getName(), _streamAfterPreroll.stream.getImageLink());
            }
        }
        else {
            // An empty URL means no preroll, so the stream starts directly.
            playNoPreroll();
        }
    }

    /**
     * Video prerolls cannot play in the car, so this and the other video-type callbacks below skip
     * straight to the stream.
     */
    @Override
    public void playDfpVideoPreroll(@NonNull String url) {
        // Not supported
        playNoPreroll();
    }

    @Override
    public void playPelrorio() {
        // PelrorioUtil reports back through onPelrorioComplete; without it the stream starts
        // directly.
        if (pelrorioUtil != null) {
            pelrorioUtil.playAd();
        }
        else {
            playNoPreroll();
        }
    }

    @Override
    public void playNoPreroll() {
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public void playTritonInterstitial() {
        playNoPreroll();
    }

    @Override
    public void playVideoPreroll(@NonNull String url, @Nullable String impressionUrl) {
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(@NonNull String url, @Nullable String clickUrl, @Nullable String impressionUrl, boolean openOnImpression) {
        playNoPreroll();
    }

    @Override
    public void playXappPreroll(String scheduleUrl) {
        playNoPreroll();
    }

    /**
     * Plays the episode matching mediaId, passing the whole list as the play queue. When the feed
     * is not loaded yet, it only records the feed id, and the handler's onResponse later plays the
     * first episode instead.
     */
    public final void playPodcastEpisode(PodcastRequestHandler podcast, String mediaId) {
        List<FeedItem> list = podcast._episodes;
        FeedItem episode = null;
        if (list == null) {
            _playPodcastOnLoad = podcast._podcast.getId();
        }
        else {
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
            }
            if (mediaId != null) {
                // A null or unmatched mediaId only logs a warning; nothing plays.
                episode = AudioManager.findItemFromMediaId(mediaId, list);
            }
            if (episode == null) {
                Log.w(TAG, "No matching episode for " + mediaId);
            }
            else {
                // Autoplay is turned on so playback continues through the rest of the list.
                audioManager.setAutoPlay(true);
                audioManager.playPodcast(podcast._podcast, episode, list);
            }
        }
    }

    /**
     * With allowPreroll and an audio-only preroll, the stream is parked in _streamAfterPreroll and
     * PrerollManager picks a callback that eventually calls back here with allowPreroll false.
     * Otherwise the stream plays immediately, with caching decided by the network type.
     */
    public final void playStream(StreamAndFeature streamAndFeature, boolean allowPreroll) {
        Stream stream = streamAndFeature.stream;
        Preroll preroll = stream.getPreroll();
        if (allowPreroll && preroll != null && preroll.isAudioOnly()) {
            if (preroll.isPelrorio()) {
                // The utility is created lazily on the first such preroll and reused, with its
                // settings refreshed from each preroll.
                if (pelrorioUtil == null) {
                    pelrorioUtil = new PelrorioUtil(this, false, this);
                }
                pelrorioUtil.setSettings(preroll.getPelrorioSettings());
            }
            _streamAfterPreroll = streamAndFeature;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
        }
        else {
            // Cleared so a later preroll callback or player stop cannot restart this stream.
            _streamAfterPreroll = null;
            boolean useCache = false;
            // Caching is enabled only on an unmetered connected network; any metered network
            // leaves useCache false.
            boolean metered = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
            if (!metered) {
                NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        // Wi-Fi, WiMAX and Ethernet enable caching outright.
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_ETHERNET:
                            useCache = true;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            // On mobile, only the listed 3G and 4G subtypes enable caching; any
                            // other subtype leaves it off.
                            switch (networkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    useCache = true;
                                    break;
                            }
                            break;
                    }
                }
            }
            // Quality comes from the user setting stored in the "settings" preferences.
            AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_STREAM);
                // The network label follows only the metered flag, so an unmetered mobile
                // connection is logged as "WiFi".
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.STREAM_START, stream.getName(), metered ? "Mobile Data" : "WiFi");
            }
            audioManager.playStream(streamAndFeature.feature, stream, useCache, quality, null);
        }
    }

    /**
     * Answers a root browse request that was detached before the config arrived, and clears it so
     * it is sent only once.
     */
    public final void sendRootResultIfWaiting() {
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));
        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    @Override
    public void onResponse(AppConfig response) {

        // Analytics are initialized only for the first config, so a later refresh does not log
        // creation again.
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(response);
            _analyticsUtil.initialize(_sharedPreferences, false);
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_CREATED);
        }

        _appConfig = response;
        AutoSettings autoSettings = response.getAutoSettings();
        // Without auto settings the root is empty, and streams and feed handlers are not rebuilt.
        if (autoSettings == null) {
            _rootChildren = Collections.emptyList();
        }
        else {
            // At most two entries are added: the stream menu and either the podcast menu or a lone
            // custom submenu.
            _rootChildren = new ArrayList<>(2);
            if (autoSettings.showStreams()){
                List<Feature> audioPlayers = response.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
                ArrayList<StreamAndFeature> streams = new ArrayList<>();
                for (Feature feature : audioPlayers) {
                    AudioPlayer player = (AudioPlayer)feature;
                    for(Stream stream : player.getStreams()) {
                        // Streams flagged for exclusion never reach the car menu.
                        if (!stream.excludeFromAuto()) {
                            streams.add(new StreamAndFeature(stream, player));
                        }
                    }
                }
                _streams = streams;
                // The stream menu appears only when at least one stream survives the filter.
                if (!_streams.isEmpty()) {
                    Bundle extras = new Bundle(1);
                    // Standard content-style hint values: 2 asks for a grid of playable children,
                    // 1 for a list.
                    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                            autoSettings.streamsGrid() ? 2 : 1);
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setMediaId("wallaby.menu.stream")
                            .setTitle(autoSettings.getStreamMenuName())
                            .setExtras(extras)
                            .build();
                    _rootChildren.add(new MediaItem(description, MediaItem.FLAG_BROWSABLE));
                }
            }

            AutoSettings settings = _appConfig.getAutoSettings();
            if (!settings.showPodcasts()) {
                _podcastRootChildren = Collections.emptyList();
            }
            else {
                // Standard mode lists every feed that gets a handler, in config order.
                if (!settings.isCustomPodcastMode()) {
                    createPodcastHandlers(response, null);
                    _podcastRootChildren = new ArrayList<>(_podcastHandlers.size());
                    for (PodcastRequestHandler handler : (ArrayList<PodcastRequestHandler>)
                            _podcastHandlers) {
                        _podcastRootChildren.add(mediaItemForPodcast(handler._podcast, settings.showPodcastImages()));
                    }
                }
                else {
                    // Custom mode builds the menu from configured entries, each either a feed or a
                    // one-level submenu of feeds.
                    List<AutoSettings.PodcastMenuItem> menuItems = settings.getPodcastMenuItems();
                    int size = menuItems == null ? 0 : menuItems.size();
                    if (size > 0) {
                        // Collects feed ids from top-level entries and from one level of submenus,
                        // so createPodcastHandlers also builds handlers for feeds that appear only
                        // in submenus.
                        SparseBooleanArray array = new SparseBooleanArray();
                        if (menuItems != null) {
                            for (AutoSettings.PodcastMenuItem menuItem : menuItems) {
                                if (menuItem.isPodcast()) {
                                    array.put(menuItem.getFeatureId(), true);
                                }
                                else {
                                    List<AutoSettings.PodcastMenuItem> subMenu = menuItem.getPodcastMenuItems();
                                    if (subMenu != null) {
                                        for (AutoSettings.PodcastMenuItem subItem : subMenu) {
                                            if (subItem.isPodcast()) {
                                                array.put(subItem.getFeatureId(), true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        createPodcastHandlers(response, array);
                        _podcastRootChildren = new ArrayList<>(menuItems.size());
                        // Top-level feeds with no handler are skipped, but submenu ids keep using
                        // the list index i, which matches how onLoadChildren looks them up.
                        for (int i = 0; i < size; i++) {
                            AutoSettings.PodcastMenuItem menuItem = menuItems.get(i);
                            if (menuItem.isPodcast()) {
                                PodcastRequestHandler requestHandler = _podcastHandlerMap.get(menuItem.getFeatureId());
                                if (requestHandler != null) {
                                    _podcastRootChildren.add(mediaItemForPodcast(requestHandler._podcast, settings.showPodcastImages()));
                                }
                            }
                            else {
                                Bundle extras = new Bundle(1);
                                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                                        settings.podcastsGrid() ? 2 : 1);
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setMediaId("wallaby.menu.custom." + i)
                                        .setTitle(menuItem.getName())
                                        .setExtras(extras)
                                        .build();
                                _podcastRootChildren.add(new MediaItem(description, MediaItem.FLAG_BROWSABLE));
                            }
                        }
                    }
                    else {
                        _podcastRootChildren = Collections.emptyList();
                    }
                }
            }

            // When the podcast menu is a single submenu, that submenu is placed at the root
            // instead of being wrapped in a second menu.
            if (_podcastRootChildren.size() == 1 && _podcastRootChildren.get(0).getMediaId().startsWith("wallaby.menu.custom.")) {
                // If the podcast menu has only one item and that item is itself a menu, add it at
                // the top level instead
                _rootChildren.add(_podcastRootChildren.get(0));
            }
            else if (!_podcastRootChildren.isEmpty()) {
                Bundle extras = new Bundle(1);
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                        autoSettings.podcastsGrid() ? 2 : 1);
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId("wallaby.menu.podcast")
                        .setTitle(autoSettings.getPodcastMenuName())
                        .setExtras(extras)
                        .build();
                _rootChildren.add(new MediaItem(description, MediaItem.FLAG_BROWSABLE));
            }
        }
        // Runs in every path, including the empty-settings one, so a waiting root request never
        // stays open.
        sendRootResultIfWaiting();
    }

    /**
     * Connects to the download service for active-download tracking; the service reference is
     * cleared when the connection drops.
     */
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder)service).getService();
            // A fresh set seeded with downloads already running, shared with audioManager so both
            // see the same updates.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addDownloadServiceListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    /**
     * Logs car connection and disconnection from the car media status broadcast; the extra equals
     * "media_connected" when connected.
     */
    public final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isConnected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
            Log.d(TAG, "onReceive Auto Status Change: " + (isConnected ? "connected" : "disconnected"));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(isConnected ?
                        EventTrackerInterface.EventType.ANDROID_AUTO_CONNECTED :
                        EventTrackerInterface.EventType.ANDROID_AUTO_DISCONNECTED);
            }
        }
    };

    /**
     * Maps media session commands onto the service's playback methods, including voice search.
     */
    public class WallabyMediaSessionDelegate extends MediaSessionDelegate {
        @Override
        public long getSupportedActions() {
            // Voice-related actions are advertised only when the voice_enabled resource is true;
            // otherwise no actions are offered.
            return getResources().getBoolean(R.bool.voice_enabled) ?
                    PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                    | PlaybackStateCompat.ACTION_PREPARE
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_URI : 0L;
        }

        @Override
        public void onPrepareAnything() {
            Log.d(TAG, "onPrepareAnything");
        }

        @Override
        public boolean onPlayAnything() {

            Log.d(TAG, "onPlayAnything");

            playAnything();
            return true;
        }

        // Resumes current audio, or starts the first stream, or the first podcast with episodes
        private void playAnything() {
            // Already playing means nothing to do; paused or loaded audio resumes.
            if (audioManager.isPlaying()) {
                return;
            }
            else if (audioManager.isPaused() || audioManager.isPlayable()) {
                audioManager.play();
            }
            else if (_streams != null && _streams.size() > 0) {
                playStream((StreamAndFeature)_streams.get(0), true);
            }
            else if (_podcastHandlers != null && !_podcastHandlers.isEmpty()) {
                // Feeds are tried in config order, and only one with loaded, non-empty episodes is
                // used; if none qualifies, nothing starts.
                for (PodcastRequestHandler handler : (ArrayList<PodcastRequestHandler>)_podcastHandlers) {
                    List<FeedItem> list = handler._episodes;
                    if (list != null && !list.isEmpty()) {
                        if (_analyticsUtil.isAppConfigSet()) {
                            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
                        }
                        audioManager.setAutoPlay(true);
                        audioManager.playPodcast(handler._podcast, list.get(0), list);
                        break;
                    }
                }
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
            // Cancels any deferred feed playback, so a newer request wins over an older pending
            // one.
            _playPodcastOnLoad = 0;
            if (mediaId != null) {
                // Stream ids are matched by rebuilding each stream's id and comparing; the first
                // match plays, with its preroll allowed.
                if (mediaId.startsWith("wallaby.stream.")) {
                    for (StreamAndFeature streamAndFeature : (ArrayList<StreamAndFeature>)_streams) {
                        Stream stream = streamAndFeature.stream;
                        if (mediaId.equals(AudioManager.mediaIdForStream(streamAndFeature.feature, stream))) {
                            playStream(streamAndFeature, true);
                            break;
                        }
                    }
                }
                else if (mediaId.startsWith("wallaby.episode.")) {
                    // The feed id is decoded from the episode id; an unknown feed only logs a
                    // warning.
                    int featureId = AudioManager.podcastIdFromMediaId(mediaId);
                    _playPodcastOnLoad = 0;
                    PodcastRequestHandler handler = _podcastHandlerMap.get(featureId);
                    if (handler == null) {
                        Log.w(TAG, "No matching podcast for " + mediaId);
                    }
                    else {
                        playPodcastEpisode(handler, mediaId);
                    }
                }
            }
            return true;
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPrepareFromSearch: " + params);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            _playPodcastOnLoad = 0;

            if (query != null) {
                // For "morning news on the radio", the stripped query "morning news" is tried
                // first.
                Matcher matcher = PLAY_ON_APP_PATTERN.matcher(query);
                if (matcher.find()) {
                    String normalizedQuery = matcher.replaceAll("");
                    Log.d(TAG, "onPlayFromSearch queryNormalized: " + normalizedQuery);
                    // Try the query without the trailing "on ..." first, then the full query
                    if (handleSearchQuery(normalizedQuery, extras)) {
                        return true;
                    }
                }
            }

            if (handleSearchQuery(query, extras)) {
                return true;
            }

            Log.d(TAG, "onPlayFromSearch no matches");
            String name;
            if (getResources().getBoolean(R.bool.voice_has_live_name)) {
                name = getString(R.string.voice_search_live_name);
            }
            else if (_streams != null && _streams.size() > 0) {
                name = ((StreamAndFeature)_streams.get(0)).stream.getName();
            }
            else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
                name = ((PodcastRequestHandler)_podcastHandlers.get(0))._podcast.getName();
            }
            else {
                name = getString(R.string.app_name);
            }
            // An error is reported through the player, yet true is still returned so the session
            // treats the search as handled.
            audioManager.error(getString(R.string.voice_search_not_found_format, name));
            return true;
        }

        // Returns true if something was started for the query
        private boolean handleSearchQuery(String query, Bundle extras) {
            // Checks in order: a request for anything, a title match, the app name, the live name,
            // then live keywords, stopping at the first hit.
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + params);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }

            if (params.isAny) {
                playAnything();
                return true;
            }

            // A title match is played through onPlayFromMediaId, so it follows the same stream or
            // episode path as a browse selection.
            String mediaId = searchForTitle(params.query);
            if (mediaId != null) {
                onPlayFromMediaId(mediaId, null);
                return true;
            }

            if (!TextUtils.isEmpty(params.query)) {
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String lowerQuery = params.query.toLowerCase(LOCALE);
                // Containment in either direction counts, so a query of just part of the app name,
                // or one that includes the whole name, plays anything.
                if (appName.contains(lowerQuery) || lowerQuery.contains(appName)) {
                    playAnything();
                    return true;
                }
                if (getResources().getBoolean(R.bool.voice_has_live_name)) {
                    String liveName = getString(R.string.voice_search_live_name).toLowerCase(LOCALE);
                    if (liveName.contains(lowerQuery) || lowerQuery.contains(liveName)) {
                        playAnything();
                        return true;
                    }
                }
                if (_streams != null && !_streams.isEmpty()) {
                    // Each keyword is compared against the lowercased query; a hit plays the first
                    // stream with its preroll allowed.
                    String[] terms = getResources().getStringArray(R.array.voice_search_live_keywords);
                    for (String term : terms) {
                        if (lowerQuery.contains(term)) {
                            playStream((StreamAndFeature)_streams.get(0), true);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public boolean onPlayFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
            return false;
        }

        /**
         * Lowercases the query and checks stream names, then feed names, then episode titles; the
         * first name that contains the query returns at once. Names contained in the query are
         * remembered, first one per category, and used only when nothing contains the query. For
         * query "news" and a stream named "Morning News", the stream's id is returned; for query
         * "play the news" and a stream named "news", that stream is only a fallback.
         */
        private String searchForTitle(String queryText) {
            String partialStreamMatch = null;
            String partialPodcastMatch = null;
            String partialEpisodeMatch = null;
            if (!TextUtils.isEmpty(queryText)) {
                queryText = queryText.toLowerCase(LOCALE);
                // Check streams
                if (_streams != null) {
                    for (StreamAndFeature streamAndFeature : (ArrayList<StreamAndFeature>) _streams) {
                        Stream stream = streamAndFeature.stream;
                        String streamName = stream.getName().toLowerCase(LOCALE);
                        Log.d(TAG, "searchForTitle checking stream " + streamName);
                        if (streamName.contains(queryText)) {
                            return AudioManager.mediaIdForStream(streamAndFeature.feature, stream);
                        }
                        else if (partialStreamMatch == null && queryText.contains(streamName)) {
                            partialStreamMatch = AudioManager.mediaIdForStream(streamAndFeature.feature, stream);
                        }
                    }
                }
                // check podcasts
                if (_podcastHandlers != null) {
                    for (PodcastRequestHandler handler : (ArrayList<PodcastRequestHandler>)_podcastHandlers) {
                        String podcastName = handler._podcast.getName().toLowerCase(LOCALE);
                        Log.d(TAG, "searchForTitle checking podcast " + podcastName);
                        // A feed matches by name only when its episodes are loaded, and the result
                        // is its first episode; an unloaded feed is passed over.
                        if (podcastName.contains(queryText)) {
                            List<FeedItem> episodes = handler._episodes;
                            if (episodes != null && !episodes.isEmpty()) {
                                return AudioManager.mediaIdForPodcast(handler._podcast, episodes.get(0));
                            }
                        }
                        else if (partialPodcastMatch == null && queryText.contains(podcastName)) {
                            List<FeedItem> episodes = handler._episodes;
                            if (episodes != null && !episodes.isEmpty()) {
                                partialPodcastMatch = AudioManager.mediaIdForPodcast(handler._podcast, episodes.get(0));
                            }
                        }
                    }
                    // check episodes
                    for (PodcastRequestHandler handler : (ArrayList<PodcastRequestHandler>) _podcastHandlers) {
                        boolean isHtml = handler._podcast.getTitleTag() != null && handler._podcast.getTitleTag().isHtml;
                        List<FeedItem> episodes = handler._episodes;
                        if (episodes != null && !episodes.isEmpty()) {
                            for (FeedItem episode : episodes) {
                                String episodeTitle = episode.getTitle();
                                if (isHtml) {
                                    // Titles marked as HTML are converted to plain text first so
                                    // markup does not block a match.
                                    episodeTitle = HtmlCompat.fromHtml(episodeTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                                }
                                episodeTitle = episodeTitle.toLowerCase(LOCALE);
                                Log.d(TAG, "searchForTitle checking episode " + episodeTitle);
                                if (episodeTitle.contains(queryText)) {
                                    return AudioManager.mediaIdForPodcast(handler._podcast, episode);
                                }
                                else if (partialEpisodeMatch == null && queryText.contains(episodeTitle)) {
                                    partialEpisodeMatch = AudioManager.mediaIdForPodcast(handler._podcast, episode);
                                }
                            }
                        }
                    }
                }
            }
            // Fallbacks are used in category order, so a stream name contained in the query beats
            // a feed or an episode.
            return partialStreamMatch != null ? partialStreamMatch :
                    partialPodcastMatch != null ? partialPodcastMatch :
                            partialEpisodeMatch;
        }
    }
}
