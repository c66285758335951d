/*
 * Runs a background service that plays audio streams and files through ExoPlayer or TritonPlayer
 * and publishes all state through a MediaSessionCompat. Requests arrive as start intents, session
 * transport callbacks or custom commands, and each one ends in play, restart or stopPlayback.
 * Those methods choose a player, take or release the wake and Wi-Fi locks, and then call
 * updatePlaybackState to push state, actions and error extras to the session and the notification.
 * Player metadata, ICY tags and Triton cue points feed onNewSong, which may chain album-art and
 * Tune Genie lookups through the Volley queue before updateMetadata sets the session metadata.
 * Shared mutable state lives in fields such as _audioStreamInfo, the queue list and position, and
 * the pending request fields, which cancelRequests clears.
 */
package com.quavaren.media.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.DfpAd;
import com.quavaren.media.R;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.interceptors.CacheRedirectsInterceptor;
import com.quavaren.media.interceptors.NoCacheRangeRequestsInterceptor;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own Volley listener for album-art link requests, its own ExoPlayer listener,
 * and its own TritonPlayer cue-point and state listener. Callbacks from all of these therefore
 * arrive on this one instance, read and write the same fields, and finish by republishing playback
 * state.
 */
public class MediaService extends Service implements Response.Listener<String>, Response.ErrorListener, Player.Listener,
        MetadataListener, MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener {

    /**
     * Name of the SharedPreferences file that holds queue_auto_advance. onCreate and both
     * auto-advance commands use this same name, so the saved flag survives service restarts.
     */
    public static final String PREFS_NAME = MediaService.class.getName();
    /**
     * Process-wide cookie store, created once per class load. Every OkHttp client built here
     * without a client supplied by the application shares it.
     */
    public static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    /**
     * A stream title is treated as an ad or break marker when any of these texts appears anywhere
     * in it, because onMetadata uses find() rather than a full match. For example, "BREAK - 30"
     * matches, and the title is then blanked instead of shown.
     */
    public static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");

    static {
        // Cookies are accepted only from the host that served the request.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The same binder is returned from every onBind, so all bound clients share one LocalBinder
     * and reach the same session.
     */
    public final LocalBinder _binder = new LocalBinder();
    /**
     * Main-looper handler. onStartCommand posts the foreground notification through it, and
     * onTaskRemoved delays stopSelf through it.
     */
    public Handler _handler;
    /**
     * play releases the other player before it loads this one, so after a load at most one of
     * _exoPlayer and _tritonPlayer is non-null. Both may be null, for example when an x-triton URI
     * has the wrong number of path segments.
     */
    public ExoPlayer _exoPlayer;
    public TritonPlayer _tritonPlayer;
    public MediaNotificationManager _mediaNotificationManager;
    public MediaSessionCompat _mediaSession;
    /**
     * Singleton history of played items. Every resolved Song, TritonAd and DfpAd is added here,
     * even when the song has not changed.
     */
    public SongManager _songManager;
    /**
     * Set when the optional companion service connects and cleared when it disconnects. cleanup
     * tells it the media service is going away before unbinding.
     */
    public MediaCompanionService _mediaCompanionService;
    public ServiceConnection _companionServiceConnection;
    /**
     * Built once in onCreate. It backs both data source factories and, when the application
     * supplies no Picasso instance, the notification image downloader.
     */
    public OkHttpClient _okHttpClient;

    public WakeLockManager _wakeLockManager;
    /**
     * Installed by clients through LocalBinder. Many session callbacks forward to it only when it
     * is non-null, and its supported actions and custom actions are merged into every published
     * state.
     */
    public MediaSessionDelegate _mediaSessionDelegate;

    /**
     * One listener instance serves every DFP ad request. It reads the current _audioStreamInfo
     * when the response arrives, not when the request was made.
     */
    public final DfpAdListener _dfpAdListener = new DfpAdListener();
    public RequestQueue _requestQueue;
    /**
     * Pending requests. Each field is nulled when its response arrives or by cancelRequests, so a
     * non-null value means a response is still expected.
     */
    public AlbumArtLinkRequest _albumArtLinkRequest;
    public StringRequest _dfpAdRequest;

    public String _userAgent;
    /**
     * Both factories sit on the same OkHttp stack. buildMediaSource picks the playlist factory
     * when the URI's last path segment is judged to be a playlist.
     */
    public DefaultDataSource.Factory _mediaDataSourceFactory;
    public DefaultDataSource.Factory _playlistDataSourceFactory;

    /**
     * Describes the stream that is currently loaded. It is null before the first play and for a
     * moment inside restart. updatePlaybackState reports STATE_NONE while it is null, and most
     * metadata builders read it without a null check.
     */
    public AudioStreamInfo _audioStreamInfo;
    public final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();
    /**
     * Last TritonPlayer error code, where 0 means no error. It is set in state 202 and cleared by
     * play and by every other Triton state.
     */
    public int _lastTritonError;

    /**
     * Queue installed by COMMAND_SET_QUEUE. A value of -1 in _queueCurrentPosition means there is
     * no queue, and each queue operation checks for -1 before it indexes _queueItems.
     */
    public List<QueueItem> _queueItems;
    public int _queueCurrentPosition = -1;
    /**
     * Speed requested while no ExoPlayer existed. initializePlayer applies it and clears it;
     * restart and queue skips use it when there is no player to report its current speed.
     */
    public Float _lastRequestedPlaybackSpeed;
    public MediaFeatureProvider.MediaLogger _mediaLogger;

    /**
     * boolean value indicating if queue should automatically advance.
     * This value is stored in the SharedPreference table so it is set
     * at the 'default' of true in {@link #onCreate()}
     */
    public boolean _queueAutoAdvance;

    /**
     * Error shown in the state extras when ExoPlayer reports none. It is set only when a type 0
     * stream reaches STATE_ENDED. play, restart, stopPlayback and most session commands clear it,
     * so an old error does not reach the next published state.
     */
    public MediaServiceError mediaServiceError;

    /**
     * Builds the networking stack first, because the data source factories, the fallback Volley
     * queue and the default Picasso all use _okHttpClient. It then sets up the session, the
     * notification manager, the connectivity receiver, the saved auto-advance flag and the
     * optional companion binding.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Service Handler
        _handler = new Handler(Looper.getMainLooper());

        // Wake Lock Manager
        _wakeLockManager = new WakeLockManager();

        // Media Data Source Factories
        OkHttpClient.Builder okHttpClientBuilder =  null;

        // When the application implements MediaFeatureProvider it can supply the HTTP client,
        // redirect caching, suppression of caching for range requests, the user agent and the
        // logger. Otherwise the defaults below apply.
        if (getApplication() instanceof MediaFeatureProvider) {
            MediaFeatureProvider provider = (MediaFeatureProvider) getApplication();

            OkHttpClient providedOkHttpClient = provider.provideOkHttpClient();
            if (providedOkHttpClient != null) {
                // newBuilder keeps the supplied client's settings, including its cookie jar, and
                // the interceptors added below run after the client's own.
                okHttpClientBuilder = providedOkHttpClient.newBuilder();
            } else {
                okHttpClientBuilder = new OkHttpClient.Builder()
                        .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
            }

            // A null value leaves redirect caching off. Otherwise seconds are converted to
            // milliseconds, so 60 becomes 60000.
            Long seconds = provider.cacheHttpRedirects();
            if (seconds != null) {
                okHttpClientBuilder.addInterceptor(new CacheRedirectsInterceptor(TimeUnit.SECONDS.toMillis(seconds)));
            }

            if (provider.preventCachingOfHttpRangeRequests()) {
                okHttpClientBuilder.addInterceptor(new NoCacheRangeRequestsInterceptor());
            }

            _userAgent = provider.provideUserAgent();
            _mediaLogger = provider.provideMediaLogger();
        }

        // The 30 second connect timeout is set on both branches, so it also replaces any timeout
        // on a client supplied by the application.
        _okHttpClient = okHttpClientBuilder == null ?
                new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER))
                        .build() :
                okHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS).build();

        // Falls back to ExoPlayer's user agent format, built from the app label, when the provider
        // gives none or there is no provider.
        if (_userAgent == null) {
            _userAgent = Util.getUserAgent(this, getString(R.string.app_label));
        }

        Log.d("MediaService", "onCreate: " + _userAgent);

        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource
                .Factory(_okHttpClient)
                .setUserAgent(_userAgent);

        _mediaDataSourceFactory = new DefaultDataSource.Factory(this, okHttpDataSourceFactory);
        // The playlist factory wraps the plain OkHttp factory, so playlist fetches and the media
        // they point to use the same client and user agent.
        _playlistDataSourceFactory = new DefaultDataSource.Factory(this, new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, okHttpDataSourceFactory));

        // Reuses the application's Volley queue when it offers one, so requests share its cache
        // and threads; otherwise a new OkHttp-backed queue is created.
        if (_requestQueue == null) {
            if (getApplication() instanceof VolleyProvider) {
                _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }
        }

        _mediaSession = new MediaSessionCompat(this, "MediaService");
        // Every transport control and custom command from session controllers goes to
        // ServiceMediaSessionCallback.
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        // The package's launch intent becomes the session activity, so tapping the session UI
        // opens the app. This step is skipped when the package has no launcher activity.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is needed because API 31 and later require every PendingIntent to
            // declare whether it is mutable. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing intent with the same request code.
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The session must be active before controllers and media buttons are routed to it.
        _mediaSession.setActive(true);

        // The singleton instance is shared with the rest of the app, so the song history outlives
        // this service.
        _songManager = SongManager.getInstance(this);

        Picasso picasso = null;
        if (getApplication() instanceof MediaFeatureProvider) {
            picasso = ((MediaFeatureProvider) getApplication()).providePicasso();
        }
        if (picasso == null) {
            picasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(_okHttpClient)).build();
        }
        // Uses the application's Picasso when it supplies one; otherwise it builds one on the
        // shared OkHttp client, so artwork loads use the same cookies and interceptors.
        _mediaNotificationManager = new MediaNotificationManager(this, picasso);

        IntentFilter connectivityActionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver stays registered for the service's whole life and is unregistered in
        // onDestroy.
        registerReceiver(_connectivityActionBroadcastReceiver, connectivityActionFilter);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default of true applies only when the key has never been written.
        _queueAutoAdvance = preferences.getBoolean("queue_auto_advance", true);

        if (getApplication() instanceof MediaCompanionApplication) {
            MediaCompanionApplication mediaCompanionApplication = (MediaCompanionApplication) getApplication();
            // The connection hands this service to the companion as soon as it binds.
            _companionServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    _mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                    _mediaCompanionService.onBoundToMediaService(MediaService.this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    _mediaCompanionService = null;
                }
            };

            // BIND_AUTO_CREATE starts the companion if it is not running. cleanup unbinds it and
            // nulls the connection.
            bindService(mediaCompanionApplication.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
        }
    }


    /**
     * Starts the service with a plain intent and no logger for handled exceptions.
     */
    public static void safeStart(final Context context) {
        safeStart(context, null);
    }

    /**
     * Sends ACTION_STOP through the same start path, so onStartCommand calls stopPlayback. Because
     * this is a start request, it creates the service if it is not running.
     */
    public static void stop(final Context context) {
        Intent intent = new Intent("com.quavaren.media.service.ACTION_STOP", null, context, MediaService.class);
        safeStart(context, intent, null);
    }

    /**
     * Returns null once the session field is unset; otherwise the token lets controllers connect
     * to the session.
     */
    public MediaSessionCompat.Token getMediaToken() {

        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * Publishes the current state before returning the binder, so a newly bound client sees it at
     * once, or STATE_NONE if nothing is loaded.
     */
    @Override
    public IBinder onBind(Intent intent) {

        updatePlaybackState(null, null);
        return _binder;
    }

    /**
     * Handles media button intents first, then the forced-foreground flag, then ACTION_VIEW
     * playback or ACTION_STOP. START_NOT_STICKY stops the system from recreating the service after
     * a kill only to deliver a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // The compat library routes media button intents to the session callback; other intents
        // pass through unaffected.
        MediaButtonReceiver.handleIntent(_mediaSession, intent);

        if (intent != null) {
            // safeStart sets this flag when it had to use startForegroundService. That call
            // requires the service to start a foreground notification soon, which the posted task
            // does.
            if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {

                // Posted to the main handler, and any failure is logged and reported to the
                // optional logger instead of crashing the start.
                _handler.post(() -> {
                    try {
                        _mediaNotificationManager.startNotification();
                    } catch (Exception e) {
                        Log.w("MediaService", "Exception while starting foreground service", e);
                        if (_mediaLogger != null) {
                            _mediaLogger.onHandledException(e);
                        }
                    }
                });
            }

            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Uri uri = intent.getData();

                // The optional bundle extra carries the stream description that goes with the URI.
                AudioStreamInfo audioStreamInfo = new AudioStreamInfo(uri, intent.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO"));

                // Passing true starts audio at once. An equal stream that is already playing is
                // only resumed, not reloaded.
                play(audioStreamInfo, true);

            } else if ("com.quavaren.media.service.ACTION_STOP".equals(intent.getAction())) {

                stopPlayback();
            }
        }

        // START_NOT_STICKY stops the system from recreating the service after a kill only to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {

        updatePlaybackState(null, null);
    }

    /**
     * Keeps the notification only while audio is actually playing. Returning true makes the system
     * call onRebind, which republishes state, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("MediaService", "onUnbind" +
                " isPlaying = " + isPlaying() +
                ", isPaused = " + isPaused());

        // The notification is removed in every case except playing and not paused. For example, a
        // paused ExoPlayer counts as playing but is also paused, so the notification is dropped.
        if (!(isPlaying() && !isPaused())) {
            _mediaNotificationManager.stopNotification();
        }


        return true;
    }

    /**
     * Unregisters the receiver that onCreate registered, then releases everything through cleanup
     * before the framework tears the service down.
     */
    @Override
    public void onDestroy() {

        Log.d("MediaService", "onDestroy");
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();

        super.onDestroy();
    }

    /**
     * When the user removes the app's task, the service leaves the foreground, releases all
     * resources, and calls stopSelf half a second later on the main handler.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        Log.d("MediaService", "onTaskRemoved");


        stopForeground(true);

        cleanup();

        _handler.postDelayed(this::stopSelf, 500);
    }

    /**
     * Builds metadata from the stream description alone, for use when no song is known. When the
     * stream name equals the app label, the app name becomes the title and a subtitle appears only
     * if one is set. Otherwise the stream name is the title and the subtitle falls back to the app
     * label; for example, the name "Jazz" with no subtitle gives title "Jazz" and the app label as
     * artist.
     */
    public final MediaMetadataCompat buildGenericMetadata() {

        if (_audioStreamInfo == null) {
            return new MediaMetadataCompat.Builder().build();
        }

        // A file: URI is marked as downloaded; every other scheme, including http and x-triton, is
        // marked as not downloaded.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ?
                                        MediaDescriptionCompat.STATUS_DOWNLOADED :
                                        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
                ;

        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        if (_audioStreamInfo.name.equals(appName)) {
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                metadataBuilder
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle)
                ;
            }
        } else {
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _audioStreamInfo.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName)
            ;
        }

        // Artwork keys are set only for a non-empty default image URL, so an empty string does not
        // clear art a client already holds.
        if (_audioStreamInfo.defaultImageUrl != null && !_audioStreamInfo.defaultImageUrl.isEmpty()) {
            String defaultImageUrl = _audioStreamInfo.defaultImageUrl;
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, defaultImageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, defaultImageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, defaultImageUrl)
            ;
        }

        // The media id is copied only when it is non-empty, so clients can match this metadata to
        // the browse item they chose.
        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }

        return metadataBuilder.build();
    }

    /**
     * Handles ExoPlayer's merged metadata. A non-empty artist or title becomes a Song, but only
     * while playing. When both are empty the metadata falls back to generic, whether or not
     * anything is playing.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Log.d("MediaService", "onMediaMetadataChanged: " +
                "artist=" + mediaMetadata.artist + ", " +
                "description=" + mediaMetadata.description + ", " +
                "station=" + mediaMetadata.station + ", " +
                "title=" + mediaMetadata.title +  ", " +
                "subtitle=" + mediaMetadata.subtitle +  ", " +
                "albumArtist=" + mediaMetadata.albumArtist +  ", " +
                "albumTitle=" + mediaMetadata.albumTitle
        );

        if (_audioStreamInfo == null || !_audioStreamInfo.shouldCaptureMetadata) {
            // Ignore metadata if not captured
            return;
        }

        // Get song metadata
        String artistName = mediaMetadata.artist != null ? mediaMetadata.artist.toString() : "";
        String title = mediaMetadata.title != null ? mediaMetadata.title.toString() : "";

        // Display Song Metadata, clear metadata if empty
        if (!artistName.isEmpty() || !title.isEmpty()) {

            if (isPlaying()) {
                // Only allow metadata update if playing
                if (title.isEmpty()) {
                    // With only an artist, the artist text goes into the constructor's second
                    // argument, the slot the other branch uses for the title, and the first
                    // argument is empty.
                    onNewSong(new Song("", artistName, _audioStreamInfo.id, _audioStreamInfo.name));
                } else {
                    onNewSong(new Song(artistName, title, _audioStreamInfo.id, _audioStreamInfo.name));
                }
            }

        } else {
            onNewSong(null);
        }
    }

    /**
     * Handles raw ICY metadata from ExoPlayer. IcyHeaders entries are only logged. IcyInfo entries
     * are parsed into key/value pairs, and the StreamTitle value is cleaned and handed to
     * onNewSong.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        if (_audioStreamInfo == null || !_audioStreamInfo.shouldCaptureMetadata) {
            // Ignore metadata if not captured
            return;
        }

        for (int i = 0, length = metadata.length(); i < length; i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyHeaders) {
                IcyHeaders icyHeaders = ((IcyHeaders) entry);

                Log.d("MediaService", "IcyHeaders[genre=" + icyHeaders.genre + ",name=" + icyHeaders.name + ",url=" + icyHeaders.url + "]");
            } else if (entry instanceof IcyInfo) {
                IcyInfo icyInfo = (IcyInfo) entry;
                // Decodes the raw bytes as UTF-8 rather than using icyInfo.title, so every
                // key/value pair in the block is available, not just the title.
                String dataString = new String(icyInfo.rawMetadata, StandardCharsets.UTF_8);

                Log.d("MediaService", "IcyInfo[title=" + icyInfo.title + ",url=" + icyInfo.url + ",data=" + dataString + "]");

                Map<String, String> info = new ArrayMap<>();
                // Parses pairs of the form key='value'; until the text runs out. For example,
                // "StreamTitle='A - B';StreamUrl='';" gives StreamTitle → "A - B" and StreamUrl →
                // "". A value that itself contains "';" is cut at that point.
                while (dataString.length() > 0) {
                    int equalPos = dataString.indexOf("='");
                    // With no further "='" the rest of the text is discarded, and the pairs found
                    // so far are kept.
                    if (equalPos < 0) break;

                    String key = dataString.substring(0, equalPos);
                    dataString = dataString.substring(equalPos + 2);

                    int endPos = dataString.indexOf("';");
                    // An unterminated value is dropped together with its key.
                    if (endPos < 0) break;

                    String value = dataString.substring(0, endPos);
                    dataString = dataString.substring(endPos + 2);

                    info.put(key, value);
                }

                // When no pairs are found at all, the title is left alone rather than cleared.
                if (!info.isEmpty()) {
                    // Get string for parsing
                    String streamTitleValue = info.get("StreamTitle");
                    if (streamTitleValue == null) {
                        streamTitleValue = "";
                    }

                    String streamTitle = streamTitleValue;

                    // Some stations use "~" as delimiter
                    String[] parts = streamTitle.split("~");
                    if (parts.length > 1) {
                        streamTitle = parts[0] + " - " + parts[1];
                    }

                    Matcher matcher = META_IGNORE_PATTERN.matcher(streamTitle);
                    if (!matcher.find()) {
                        try {
                            // URL-decoding turns "%20" and "+" into spaces, so "Rock%20Band"
                            // becomes "Rock Band". A malformed escape such as a trailing "%"
                            // throws IllegalArgumentException, and the undecoded title is kept.
                            streamTitle = URLDecoder.decode(streamTitle, "UTF-8");

                        } catch (UnsupportedEncodingException encodingException) {
                            // Clear title if decoding is not supported
                            streamTitle = "";
                        } catch (IllegalArgumentException e) {
                            // If exception is thrown, leave title unchanged
                        }
                    } else {
                        streamTitle = "";
                    }

                    // Display Song Metadata, clear metadata if unavailable
                    if (streamTitle.length() > 0 && !" - ".equals(streamTitle)) {
                        // Creating the song splits the title using the stream's own delimiter and
                        // artist-first flag, so the same text can give different artist/title
                        // pairs on different stations.
                        if (isPlaying()) {
                            // Only allow metadata update if playing
                            onNewSong(
                                    Song.createFromMetadata(streamTitle,
                                            _audioStreamInfo.id,
                                            _audioStreamInfo.name,
                                            _audioStreamInfo.metadataDelimiter,
                                            _audioStreamInfo.isArtistFirstInMetadata));
                        }
                    } else {
                        onNewSong(null);
                    }

                }
            }
        }
    }

    /**
     * Handles TritonPlayer cue points. A "track" cue sets a song and removes any ad. An "ad" cue
     * clears the song and, unless it ends a break, either fetches a DFP ad or publishes the cue
     * point as an ad. Any other type clears both.
     */
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {
        if (cuePoint == null) {return;}

        String cueType = cuePoint.getString("cue_type");
        // A missing cue_type becomes "unknown", which falls through to default and clears both the
        // song and the ad.
        cueType = (cueType == null) ? "unknown" : cueType;

        switch (cueType) {
            case "track":
                // Artist, title, album and cover URL come straight from cue-point keys. A cover
                // URL that is present means the album-art lookup in onNewSong is skipped.
                Song song = new Song(
                        cuePoint.getString("track_artist_name"),
                        cuePoint.getString("cue_title"),
                        cuePoint.getString("track_album_name"),
                        cuePoint.getString("track_cover_url"),
                        _audioStreamInfo.id,
                        _audioStreamInfo.name);

                onNewSong(song);
                // Don't create ad on track
                onNewTritonAd(null);
                break;
            case "ad":
                // End song metadata
                onNewSong(null);

                // Create ad metadata if not an end break message
                if (!"endbreak".equals(cuePoint.getString("ad_type"))) {
                    // Looks for Triton DFP ad link as an alternative to their banner ads
                    String dfpAdUrl = cuePoint.getString("custom_scast_1");
                    if (dfpAdUrl != null && !dfpAdUrl.isEmpty()) {
                        Log.d("MediaService", "Triton DFP Ad URL: " + dfpAdUrl);
                        if (_dfpAdRequest != null) {
                            _dfpAdRequest.cancel();
                        }
                        _dfpAdRequest = new StringRequest(dfpAdUrl, _dfpAdListener, _dfpAdListener);
                        _requestQueue.add(_dfpAdRequest);
                    } else {
                        // Without that URL, the raw cue-point bundle is recorded as a TritonAd and
                        // attached to the published state as an ad custom action.
                        onNewTritonAd(cuePoint);
                    }
                }
                break;
            default:
                onNewSong(null);
                onNewTritonAd(null);
                break;
        }
    }

    /**
     * Cancels every pending lookup first, so a late response for an older song cannot overwrite a
     * newer one. It then takes one of three routes: an album-art link lookup whose response may go
     * on to a Tune Genie lookup, a Tune Genie lookup, or an immediate record and metadata update.
     * A null song restores generic metadata.
     */
    public final void onNewSong(Song song) {

        cancelRequests();

        if (song != null) {

            // If Album Art Link required, fetch Album Art Link
            if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                // The service itself receives the result in onResponse or onErrorResponse, which
                // continue the chain after the request completes.
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);

            } else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                // If Tune Genie integrated, fetch Tune Genie Info
                if (_tuneGenieRequest != null && _tuneGenieRequest._request != null) {
                    _tuneGenieRequest._request.cancel();
                }
                _tuneGenieRequest = new TuneGenieRequest(song);
                // A null _request means no lookup can run, so the song is recorded and shown at
                // once and the field is cleared.
                if (_tuneGenieRequest._request == null) {
                    _songManager.add(song);
                    updateMetadata(song);
                    _tuneGenieRequest = null;
                } else {
                    _requestQueue.add(_tuneGenieRequest._request);
                }

            } else {
                // Add song to song manager even if unchanged
                _songManager.add(song);

                // Update metadata
                updateMetadata(song);
            }
        } else {
            updateMetadata(null);
        }
    }

    /**
     * Records an ad only when there is both a cue point and a loaded stream, but always
     * republishes state, so a null cue point removes the Triton ad custom action.
     */
    public final void onNewTritonAd(Bundle cuePoint) {
        if (cuePoint != null && _audioStreamInfo != null) {
            _songManager.add(new TritonAd(cuePoint, _audioStreamInfo.name, _audioStreamInfo.id));
        }

        updatePlaybackState(cuePoint, null);
    }

    /**
     * Starts from the song's own metadata and adds the current stream's download status and media
     * id. A null song restores buildGenericMetadata. The non-null path reads _audioStreamInfo
     * without a null check.
     */
    public final void updateMetadata(Song song) {
        if (song != null) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder(song.toMediaMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ?
                            MediaDescriptionCompat.STATUS_DOWNLOADED :
                            MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);

            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
            }

            _mediaSession.setMetadata(metadataBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
    }

    /**
     * Runs as the album-art request's listener, and also from onErrorResponse with a null link.
     * The song is read from the pending request before the field is cleared, because the request
     * object is the only place it is kept.
     */
    @Override
    public void onResponse(String imageLink) {
        Song song = _albumArtLinkRequest.getSong();
        _albumArtLinkRequest = null;

        // With Tune Genie configured, an image found here is kept, and the Tune Genie second step
        // skips the artwork fetch because the song already has an image.
        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            // Only update image link if a valid one was found
            if (!TextUtils.isEmpty(imageLink)) {
                song.setImageLink(imageLink);
            }

            // If Tune Genie integrated, fetch Tune Genie Info
            if (_tuneGenieRequest != null && _tuneGenieRequest._request != null) {
                _tuneGenieRequest._request.cancel();
            }
            _tuneGenieRequest = new TuneGenieRequest(song);
            if (_tuneGenieRequest._request == null) {
                _songManager.add(song);
                updateMetadata(song);
                _tuneGenieRequest = null;
            } else {
                _requestQueue.add(_tuneGenieRequest._request);
            }

        } else {
            // Set image link, if one is found, otherwise clear old image
            song.setImageLink(!TextUtils.isEmpty(imageLink) ? imageLink : _audioStreamInfo.defaultImageUrl);

            // Add song to song manager even if unchanged
            _songManager.add(song);

            // Update metadata
            updateMetadata(song);
        }
    }

    /**
     * A failed lookup is handled exactly like a response with no link, so the song is still
     * recorded and shown.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("MediaService", "Error loading album art link: " + error.getMessage(), error);

        onResponse(null);
    }

    /**
     * Holds at most one Tune Genie lookup. Each new song cancels and replaces it, and it is nulled
     * when the final response or error arrives.
     */
    public TuneGenieRequest _tuneGenieRequest;

    /**
     * Two-step Tune Genie lookup for one song. The first GET to tuneGenieUrl returns the current
     * track, and on a match an info link is set. If artwork is wanted and missing, a second GET
     * fetches it. Both steps report to the same listener, and _isFirstRequest tells onResponse
     * which step answered.
     */
    public class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {

        public final Song _song;
        public JsonObjectRequest _request;
        public boolean _isFirstRequest = true;

        /**
         * Builds the first request but does not queue it; callers add _request to the queue. A
         * null _request tells them no lookup is possible.
         */
        public TuneGenieRequest(Song song) {

            _song = song;

            if (TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl, null, this, this);
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            Song song = _song;

            // The flag is flipped before parsing, so the next response is always handled as the
            // artwork step, even if this one fails to parse.
            if (_isFirstRequest) {
                _isFirstRequest = false;

                try {
                    // Expects meta.base_url and a response array whose first element has artist,
                    // song, songlink, sslg and aslg. A missing key throws JSONException, and the
                    // song is then recorded unchanged.
                    String baseUrl = response.getJSONObject("meta").getString("base_url");
                    JSONObject response0 = response.getJSONArray("response").getJSONObject(0);
                    String artistName = response0.getString("artist").toLowerCase(Locale.US);
                    String trackTitle = response0.getString("song").toLowerCase(Locale.US);

                    // Look for match
                    if (artistName.contains(song.getArtistName().toLowerCase(Locale.US)) ||
                            trackTitle.contains(song.getTitle().toLowerCase(Locale.US))) {
                        // The info link is base_url, then "/mx", then songlink, joined with no
                        // other separator.
                        song.setInfoLink(baseUrl + "/mx" + response0.getString("songlink"));

                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                            Uri baseUri = Uri.parse("http://api.tunegenie.com/v1/music/track/");

                            Uri tuneGenieUrl = Uri.parse(_audioStreamInfo.tuneGenieUrl);

                            // Copies the whole encoded query of the configured URL and appends
                            // sslg and aslg from the first response, so the station's parameters
                            // carry over to the track request.
                            Uri requestUri = baseUri.buildUpon()
                                    .encodedQuery(tuneGenieUrl.getEncodedQuery())
                                    .appendQueryParameter("sslg", response0.getString("sslg"))
                                    .appendQueryParameter("aslg", response0.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, requestUri.toString(), null, this, this);
                            _requestQueue.add(_request);
                            // Returning here skips the finishing steps below; the second response
                            // runs them instead.
                            return;
                        }
                    }

                } catch (JSONException e) {
                    Log.w("MediaService", "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
                }
            } else {
                try {
                    // The artwork is accepted only when it starts with "http"; otherwise the song
                    // keeps whatever image it had.
                    JSONObject response0 = response.getJSONObject("response");
                    String artworkUrl = response0.getString("artwork");
                    if (artworkUrl.startsWith("http")) {
                        song.setImageLink(artworkUrl);
                    }

                } catch (JSONException e) {
                    Log.w("MediaService", "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
                }
            }

            // Add song to song manager even if unchanged
            _songManager.add(song);

            // Update metadata
            updateMetadata(song);
            // Clearing the field marks the lookup as finished, so cancelRequests has nothing left
            // to cancel.
            _tuneGenieRequest = null;
        }

        /**
         * A network or HTTP failure at either step still records and shows the song without the
         * missing details.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w("MediaService", "Error getting info from Tune Genie: " + error.getMessage(), error);
            Song song = _song;

            _songManager.add(song);
            updateMetadata(song);
            _tuneGenieRequest = null;
        }
    }

    /**
     * Handles the DFP ad text fetched for an "ad" cue point. onErrorResponse runs the same path
     * with a null response.
     */
    public class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onResponse(String response) {
            _dfpAdRequest = null;

            DfpAd dfpAd = null;

            // Parsing happens only while a stream is loaded. When no ad results, state is still
            // republished without the DFP ad action, so any earlier ad action disappears.
            if (_audioStreamInfo != null) {
                dfpAd = DfpAd.parseFeed(response, _audioStreamInfo.name, _audioStreamInfo.id);
            }

            Log.d("MediaService", (dfpAd != null ? "Triton DFP Ad Created: " : "Triton DFP Ad Not Created: ") + response);

            if (dfpAd != null) {
                _songManager.add(dfpAd);
            }
            // The ad is attached only to this one publication of state; the next
            // updatePlaybackState call without it drops the custom action.
            updatePlaybackState(null, dfpAd);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("MediaService", "Error loading DFP ad link: " + error.getMessage(), error);

            onResponse(null);
        }
    }


    /**
     * Starts the service with a plain intent, reporting handled failures to the given logger.
     */
    public static void safeStart(final Context context, final MediaFeatureProvider.MediaLogger mediaLogger) {

        safeStart(context, new Intent(context, MediaService.class), mediaLogger);
    }

    /**
     * Tries startService first. On API 26 and later, an IllegalStateException means a background
     * start was refused, so the call is retried as a foreground start with FORCE_FOREGROUND set,
     * which makes onStartCommand start the notification. On API 31 and later, the retry's own
     * IllegalStateException is caught and logged; on API 26 to 30 it is not caught; below API 26
     * the original exception is rethrown.
     */
    public static void safeStart(final Context context, final Intent intent, final MediaFeatureProvider.MediaLogger mediaLogger) {

        try {
            context.startService(intent);
            Log.d("MediaService", "safeStart service started normal");
        } catch (IllegalStateException e) {

            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    context.startForegroundService(intent.putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                    Log.d("MediaService", "safeStart service started as foreground");
                } catch (IllegalStateException e2) {
                    Log.w("MediaService", "Unable to start service", e2);
                    if (mediaLogger != null) {
                        mediaLogger.onHandledException(e2);
                }
            }

            } else if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent.putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d("MediaService", "safeStart service started as foreground");
            } else {
                // Don't start foreground? Or throw exception?
                throw e;
            }
        }
    }

    /**
     * Keeps a NetworkSnapshot that the error wrappers attach to every MediaServiceError. Each
     * CONNECTIVITY_ACTION broadcast refreshes the snapshot, and it is built lazily if an error
     * needs one first.
     */
    public class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {

        public ConnectivityManager _connectivityManager;
        public MediaServiceError.NetworkSnapshot networkSnapshot;

        /**
         * Returns the cached snapshot and builds one only when none exists yet, so between
         * broadcasts it describes the network as it was at the last refresh.
         */
        public final MediaServiceError.NetworkSnapshot getNetworkSnapshot() {

            if (networkSnapshot == null) {
                if (_connectivityManager == null) {
                    _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                }
                if (_connectivityManager != null) {
                    networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                    Log.d("MediaService", "New Network Snapshot: " + networkSnapshot);
                }
            }

            return networkSnapshot;
        }

        /**
         * Refreshes the snapshot, then only logs whether the active network offers internet and
         * what extras the broadcast carried. It does not change playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }

            if (_connectivityManager != null) {
                networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                Log.d("MediaService", "New Network Snapshot from Broadcast: " + networkSnapshot);

                boolean isConnected = false;

                // No active network, or no capabilities for it, leaves isConnected false.
                Network activeNetwork = _connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = _connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                }

                Log.w("MediaService", "CONNECTIVITY ACTION - " + (isConnected ? "connected" : "disconnected"));

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        Log.w("MediaService", "key [" + key + "]: " + extras.get(key) );
                    }
                } else {
                    Log.w("MediaService", "no extras");
                }
            }
        }
    }

    /**
     * In-process binder. Clients use it to get the session token and to install the delegate that
     * receives play-from-id, search and custom action requests.
     */
    @SuppressWarnings("unused")
    public class LocalBinder extends Binder {

        public MediaSessionCompat.Token getMediaToken() {

            return _mediaSession != null ? _mediaSession.getSessionToken() : null;
        }

        public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {

            _mediaSessionDelegate = mediaSessionDelegate;
        }
    }

    /**
     * Turns session transport controls and custom commands into play, restart, stopPlayback and
     * queue changes. Most entry points clear mediaServiceError first, so a stale error is not
     * carried into the next published state.
     */
    public class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Handles three cases. A paused ExoPlayer resumes. When nothing is playing, restart
         * replays the current queue item or the last stream. If restart has nothing to play, the
         * delegate is asked to pick something. A player that is already playing and not paused is
         * left alone.
         */
        @Override
        public void onPlay() {

            Log.d("MediaService", "onPlay");

            if (isPlaying()) {
                if (isPaused())  {
                    mediaServiceError = null;
                    if (isPaused()) {
                        if (_tritonPlayer != null) {
                            _tritonPlayer.play();
                        }
                        if (_exoPlayer != null) {
                            _exoPlayer.setPlayWhenReady(true);
                        }
                    }
                    updatePlaybackState(null, null);
                }
            } else if (!restart(true)) {
                if (_mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPlayAnything();
                }
            }
        }

        /**
         * TritonPlayer is stopped outright, while ExoPlayer only clears play-when-ready, so only
         * ExoPlayer can resume from the same position.
         */
        @Override
        public void onPause() {

            Log.d("MediaService", "onPause");

            // Streams of type 1 and pre-rolls pause, other streams stop
            if (_audioStreamInfo != null && (_audioStreamInfo.type == 1 || _audioStreamInfo.preRoll != null)) {
                mediaServiceError = null;

                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                }

                if (_exoPlayer != null) {
                    _exoPlayer.setPlayWhenReady(false);
                }

                updatePlaybackState(null, null);

            } else {
                stopPlayback();
            }
        }

        /**
         * Routes to onPause, so a stop request behaves like a pause for the stream types that
         * pause, and like a full stop for the rest.
         */
        @Override
        public void onStop() {

            Log.d("MediaService", "onStop");
            onPause();
        }

        /**
         * Publishes a temporary REWINDING or FAST_FORWARDING state before seeking; for example,
         * seeking to 10000 from position 30000 gives REWINDING. ExoPlayer's next callbacks replace
         * it with the real state. Without ExoPlayer the seek is ignored.
         */
        @Override
        public void onSeekTo(long position) {
            mediaServiceError = null;

            if (_exoPlayer != null) {
                PlaybackStateCompat playbackState = _mediaSession.getController().getPlaybackState();
                if (playbackState != null) {
                    int state = position < playbackState.getPosition() ? PlaybackStateCompat.STATE_REWINDING : PlaybackStateCompat.STATE_FAST_FORWARDING;
                    PlaybackStateCompat seekState = new PlaybackStateCompat.Builder(playbackState)
                            .setState(state, position, playbackState.getPlaybackSpeed(), playbackState.getLastPositionUpdateTime())
                            .build();
                    _mediaSession.setPlaybackState(seekState);
                }

                _exoPlayer.seekTo(position);
            }
        }

        /**
         * The id is the queue index assigned in COMMAND_SET_QUEUE (0, 1, 2, and so on), so it is
         * cast directly. An out-of-range id, or no queue at all, is ignored.
         */
        @Override
        public void onSkipToQueueItem(long id) {

            int position = (int) id;
            mediaServiceError = null;

            if (_queueCurrentPosition != -1 && position >= 0 && position < _queueItems.size()) {
                // Adjust current position
                MediaControllerCompat controller = _mediaSession.getController();
                CharSequence queueTitle = controller.getQueueTitle();
                PlaybackParameters playbackParameters = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
                // The new stream keeps the current player speed, or a speed requested earlier when
                // no player exists, so skipping does not reset it to the item's own value.
                AudioStreamInfo audioStreamInfo = new AudioStreamInfo(_queueItems.get(position),
                        queueTitle != null ? queueTitle.toString() : null,
                        playbackParameters != null ? Float.valueOf(playbackParameters.speed) : _lastRequestedPlaybackSpeed);
                _queueCurrentPosition = position;
                play(audioStreamInfo, true);
            }
        }

        /**
         * At the last item nothing happens; there is no wrap-around. restart reads the updated
         * position to build the next stream.
         */
        @Override
        public void onSkipToNext() {

            mediaServiceError = null;

            if (_queueCurrentPosition != -1) {
                int position = _queueCurrentPosition + 1;

                if (position < _queueItems.size()) {
                    // Adjust current position
                    _queueCurrentPosition = position;

                    restart(true);
                }
            }
        }

        /**
         * At the first item the new position is -1, which fails the check, so nothing happens.
         */
        @Override
        public void onSkipToPrevious() {

            mediaServiceError = null;

            if (_queueCurrentPosition != -1) {
                int position = _queueCurrentPosition - 1;

                if (position >= 0 && _queueItems.size() > 0) {
                    // Adjust current position
                    _queueCurrentPosition = position;

                    restart(true);
                }
            }
        }

        /**
         * This request only reaches the delegate; without one it is ignored.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            Log.d("MediaService", "onPlayFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

            Log.d("MediaService", "onPlayFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        /**
         * Drops any queue so that restart and skip cannot return to it, then lets the delegate
         * claim the URI. The service plays the URI itself only if there is no delegate or the
         * delegate returns false.
         */
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {

            Log.d("MediaService", "onPlayFromUri: " + uri);

            mediaServiceError = null;

            _mediaSession.setQueue(null);
            _queueCurrentPosition = -1;
            _queueItems = null;

            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                play(new AudioStreamInfo(uri, extras), true);
            }
        }

        /**
         * Prepare requests for a URI, search or media id only reach the delegate; the service does
         * not prepare them itself.
         */
        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {

            Log.d("MediaService", "onPrepareFromUri: " + uri);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromUri(uri, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {

            Log.d("MediaService", "onPrepareFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {

            Log.d("MediaService", "onPrepareFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
            }
        }

        /**
         * Prepares without starting by calling restart(false). If there is nothing to restart, the
         * delegate is asked to prepare something.
         */
        @Override
        public void onPrepare() {

            Log.d("MediaService", "onPrepare");
            if (!isPlaying() && !restart(false)) {
                if (_mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPrepareAnything();
                }
            }
        }

        /**
         * Dispatches the service's custom commands by name; unknown commands are ignored.
         */
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {

            Log.d("MediaService", "onCommand: " + command);
            switch (command) {
                // Expects extras with a parcelable list "queue", an int "currentIndex" (0 when
                // absent) and a string "queueTitle". The class loader is set first so QueueItem
                // parcels can be unmarshalled.
                case "com.quavaren.media.service.COMMAND_SET_QUEUE":
                    try {
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        ArrayList<QueueItem> mediaQueue = extras.getParcelableArrayList("queue");
                        int currentIndex = extras.getInt("currentIndex");
                        String queueTitle = extras.getString("queueTitle");

                        mediaServiceError = null;
                        // A null queue stops playback and clears the whole queue state.
                        if (mediaQueue == null) {
                            if (isPlaying()) {
                                stopPlayback();
                            }
                            mediaServiceError = null;
                            _mediaSession.setQueue(null);
                            _queueCurrentPosition = -1;
                            _queueItems = null;
                        } else {
                            // Playback continues only when the item at currentIndex is the stream
                            // already loaded, matched by initial URL against the remote URI or by
                            // loaded URI against the local file URI. Otherwise playback stops.
                            // Setting a queue never starts playback by itself.
                            boolean isCurrentQueueItem = false;
                            if (isPlaying()) {
                                if (mediaQueue.size() > currentIndex) {
                                    QueueItem queueItem = mediaQueue.get(currentIndex);
                                    Uri remoteUri = queueItem.getMediaUri();
                                    Uri localUri = queueItem.getFileUri() != null ? Uri.parse(queueItem.getFileUri()) : null;


                                    isCurrentQueueItem = _audioStreamInfo != null && (_audioStreamInfo.initialUrl.equals(remoteUri.toString()) || _audioStreamInfo.getUri().equals(localUri));
                                }

                                if (!isCurrentQueueItem) {
                                    stopPlayback();
                                }
                            }

                            // Media Queue set
                            ArrayList<MediaSessionCompat.QueueItem> mediaSessionQueue = new ArrayList<>(mediaQueue.size());

                            // Session queue ids are list indices, which onSkipToQueueItem and
                            // setActiveQueueItemId rely on.
                            long id = 0L;
                            for (QueueItem queueItem : mediaQueue) {
                                mediaSessionQueue.add(new MediaSessionCompat.QueueItem(queueItem.toMediaDescriptionBuilder().build(), id++));
                            }

                            _mediaSession.setQueueTitle(queueTitle);
                            _mediaSession.setQueue(mediaSessionQueue);
                            _queueCurrentPosition = currentIndex;
                            _queueItems = mediaQueue;
                        }
                    } catch (BadParcelableException badParcelableException) {
                        Log.w("MediaService", "badParcelableException for set queue", badParcelableException);
                        throw badParcelableException;
                    }
                    break;
                // Reloads the current queue item or the last stream and starts it.
                case "com.quavaren.media.service.COMMAND_RESTART":
                    restart(true);
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE":
                    String queueTitle = extras.getString("queueTitle");
                    _mediaSession.setQueueTitle(queueTitle);
                    break;
                // The flag is saved with apply(), which writes to disk asynchronously. State is
                // republished only when a stream is loaded.
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON":
                    mediaServiceError = null;
                    _queueAutoAdvance = true;
                    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    preferences.edit().putBoolean("queue_auto_advance", true).apply();
                    if (_audioStreamInfo != null) {
                        updatePlaybackState(null, null);
                    }
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF":
                    mediaServiceError = null;
                    _queueAutoAdvance = false;
                    preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    preferences.edit().putBoolean("queue_auto_advance", false).apply();
                    if (_audioStreamInfo != null) {
                        updatePlaybackState(null, null);
                    }
                    break;
                // Reports an error supplied by the app. Type 1 streams pause and every other
                // stream stops, then a STATE_ERROR state is published with the same extras and
                // actions as updatePlaybackState plus the given message. The next
                // updatePlaybackState call replaces this error state.
                case "com.quavaren.media.service.COMMAND_ERROR":
                    boolean isStreaming = false;
                    String errorMessage = extras != null ? extras.getString("message") : null;
                    if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
                        mediaServiceError = null;
                        if (_tritonPlayer != null) {
                            _tritonPlayer.stop();
                        }

                        if (_exoPlayer != null) {
                            _exoPlayer.setPlayWhenReady(false);
                        }

                        updatePlaybackState(null, null);
                    } else {
                        stopPlayback();
                    }
                    Bundle state = new Bundle(6);
                    state.putBoolean("queueAutoAdvance", _queueAutoAdvance);
                    state.putInt("queuePosition", _queueCurrentPosition);
                    if (_audioStreamInfo != null) {
                        state.putString("originalUri", _audioStreamInfo.initialUrl);
                        state.putString("remoteUri", _audioStreamInfo.remoteUrl);
                        isStreaming = !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme());
                        state.putBoolean("isStreaming", isStreaming);
                    }

                    // ExoPlayer's own error takes priority; otherwise a non-zero Triton code is
                    // wrapped with the current network snapshot.
                    ExoPlaybackException exceptionError = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
                    if (exceptionError != null) {
                        Log.d("MediaService", "Got playback error.", exceptionError);
                        state.putParcelable("error", MediaService.wrapPlaybackError(exceptionError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
                    } else {
                        if (_lastTritonError != 0) {
                            state.putParcelable("error", MediaService.wrapTritonError(_lastTritonError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
                        }
                    }

                    // Get Playback State
                    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                            .setExtras(state);

                    long actions = PlaybackStateCompat.ACTION_PREPARE_FROM_URI |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_PAUSE;

                    if (_mediaSessionDelegate != null) {
                        actions |= _mediaSessionDelegate.getSupportedActions();
                    }

                    if (_queueCurrentPosition != -1) {
                        actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
                        stateBuilder.setActiveQueueItemId(_queueCurrentPosition);
                    }

                    stateBuilder.setActions(actions);
                    // The position is reported as unknown, and the speed comes from
                    // getPlaybackSpeed, which is 0 for a paused or stopped player.
                    stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, getPlaybackSpeed());
                    stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);

                    if (_mediaSessionDelegate != null) {
                        _mediaSessionDelegate.addCustomActions(stateBuilder);
                    }

                    _mediaSession.setPlaybackState(stateBuilder.build());

                    break;

                // Applied at once when ExoPlayer exists; otherwise it is remembered and applied by
                // initializePlayer. A missing extra means 1f, and pitch always stays 1.
                case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED":
                    float playbackSpeed = extras.getFloat("playbackSpeed", 1f);
                    if (_exoPlayer != null) {
                        _lastRequestedPlaybackSpeed = null;
                        _exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1f));
                    } else {
                        _lastRequestedPlaybackSpeed = playbackSpeed;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Custom actions are forwarded to the delegate; the service defines none of its own here.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {

            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onCustomAction(action, extras);
            }
        }
    }

    /**
     * Replays what should play now: the current queue item when a queue is set, otherwise the last
     * stream. Clearing _audioStreamInfo before play makes play's same-stream check fail, which
     * forces a full reload instead of a resume. Returns false only when there is neither a queue
     * nor a stream.
     */
    public final boolean restart(boolean shouldPlay) {

        mediaServiceError = null;

        AudioStreamInfo audioStreamInfo;
        if (_queueCurrentPosition != -1) {
            // Create AudioStreamInfo from old stream info but with new endpoint and name
            MediaControllerCompat controller = _mediaSession.getController();
            CharSequence queueTitle = controller.getQueueTitle();
            PlaybackParameters playbackParameters = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
            // The current player speed is used when ExoPlayer exists; otherwise any speed
            // requested earlier is passed, and it may be null.
            audioStreamInfo = playbackParameters != null ?
                    new AudioStreamInfo(_queueItems.get(_queueCurrentPosition),
                            queueTitle != null ? queueTitle.toString() : null,
                            playbackParameters.speed) :
                    new AudioStreamInfo(_queueItems.get(_queueCurrentPosition),
                            queueTitle != null ? queueTitle.toString() : null,
                            _lastRequestedPlaybackSpeed);

        } else if ((audioStreamInfo = _audioStreamInfo) != null) {
            _audioStreamInfo = null;
        } else {
            return false;
        }

        play(audioStreamInfo, shouldPlay);

        return true;
    }

    /**
     * TritonPlayer counts as speed 1 in states 203 and 201 and 0 in any other state. ExoPlayer
     * reports its set speed only while ready or buffering with play-when-ready on, so a paused
     * player reports 0 and controllers stop advancing its position.
     */
    public final float getPlaybackSpeed() {

        if (_tritonPlayer != null) {
            return (_tritonPlayer.getState() == 203
                    || _tritonPlayer.getState() == 201)
                    ? 1f
                    : 0f;
        } else {
            return _exoPlayer != null &&
                    (_exoPlayer.getPlaybackState() == Player.STATE_READY
                            || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                    && _exoPlayer.getPlayWhenReady() ? _exoPlayer.getPlaybackParameters().speed : 0f;
        }
	}

    /**
     * Negative values are ignored. ExoPlayer's C.TIME_UNSET is negative, so an unknown duration
     * leaves the metadata unchanged. The duration is merged into the current session metadata, or
     * into generic metadata when none is set.
     */
    public final void setMetadataDuration(long durationMs) {
        if (durationMs >= 0) {
            // Set actual Duration
            MediaControllerCompat controller = _mediaSession.getController();
            MediaMetadataCompat mediaMetadata = controller.getMetadata();
            if (mediaMetadata == null) {
                mediaMetadata = buildGenericMetadata();
            }

            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(mediaMetadata)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                        .build();
                _mediaSession.setMetadata(metadata);
        }
    }

    /**
     * ExoPlayer counts as playing while READY or BUFFERING whatever play-when-ready says, so a
     * paused ExoPlayer still counts here; isPaused tells the two apart. TritonPlayer counts in
     * states 203 and 201.
     */
    public final boolean isPlaying() {
        return (_tritonPlayer != null && (_tritonPlayer.getState() == 203
                || _tritonPlayer.getState() == 201))
                || (_exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == Player.STATE_READY
                        || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING));
    }

    /**
     * Takes the locks and clears errors. When the same stream is already playing, it only resumes
     * if asked. Otherwise it loads info afresh: a preroll goes to ExoPlayer first, an x-triton URI
     * goes to TritonPlayer, and anything else goes to ExoPlayer. It always ends by publishing
     * state.
     */
    public final void play(AudioStreamInfo info, boolean shouldPlay) {

        mediaServiceError = null;
        _wakeLockManager.acquire();
        _lastTritonError = 0;

        // When nothing is playing, even a stream equal to the current one is reloaded; when
        // something is playing, only a different stream is reloaded.
        if (!isPlaying() || !info.equals(_audioStreamInfo)) {
            _audioStreamInfo = info;

            // Generic metadata from the new stream is shown until song metadata arrives.
            _mediaSession.setMetadata(buildGenericMetadata());

            // Only the preroll URL is loaded here. When it reaches STATE_ENDED,
            // onPlaybackStateChanged switches to the stream itself.
            if (info.preRoll != null && !info.preRoll.isEmpty()) {

                if (_tritonPlayer != null) {
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }

                // Initialize ExoPlayer
                initializePlayer();
                _exoPlayer.setPlayWhenReady(shouldPlay);
                // The stream's own initial speed replaces any pending speed that initializePlayer
                // applied a moment earlier.
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(info.initialPlaybackSpeed, 1f));

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(info.type == 1 ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC)
                        .build();

                // Passing true lets ExoPlayer manage audio focus. The noisy-audio setting pauses
                // playback when output is unplugged, which onPlayWhenReadyChanged then turns into
                // a full stop for type 0 streams.
                _exoPlayer.setAudioAttributes(audioAttributes, true);
                _exoPlayer.setHandleAudioBecomingNoisy(true);
                _exoPlayer.setMediaSource(buildMediaSource(Uri.parse(info.preRoll)));

                _exoPlayer.prepare();

            } else if ("x-triton".equals(info._uri.getScheme())) {

                // Release ExoPlayer
                if (_exoPlayer != null) {
                    _exoPlayer.release();
                    _exoPlayer = null;
                }

                // Initialize Triton Player
                if (_tritonPlayer != null) {
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }

                Bundle tritonMetadata = null;
                Uri tritonUri = info.getUri();
                if ("x-triton".equals(tritonUri.getScheme())) {
                    // Exactly three path segments are required, mapped in order to broadcaster,
                    // name and mount; for example, segments B, N and M give station_mount M. Any
                    // other count leaves tritonMetadata null, so no player is created and nothing
                    // plays.
                    List<String> paths = tritonUri.getPathSegments();
                    if (paths.size() == 3) {
                        tritonMetadata = new Bundle(5);
                        tritonMetadata.putString("station_broadcaster", paths.get(0));
                        tritonMetadata.putString("station_name", paths.get(1));
                        tritonMetadata.putString("station_mount", paths.get(2));

                        Set<String> queryParameterNames = tritonUri.getQueryParameterNames();
                        if (queryParameterNames != null && !queryParameterNames.isEmpty()) {

                            Map<String, String> targetingParametersMap = new HashMap<>(queryParameterNames.size());

                            // Every query parameter is passed on as a targeting parameter. A
                            // repeated key keeps only the value getQueryParameter returns for it.
                            for (String key : queryParameterNames) {
                                targetingParametersMap.put(key, tritonUri.getQueryParameter(key));
                            }

                            // The cast is needed because putSerializable takes a Serializable,
                            // which HashMap is and Map is not.
                            tritonMetadata.putSerializable("targeting_params", (HashMap<String, String>) targetingParametersMap);
                        }
                    }
                }

                if (tritonMetadata != null) {
                    // Create Player
                    _tritonPlayer = new TritonPlayer(this, tritonMetadata);
                    _tritonPlayer.setOnCuePointReceivedListener(this);
                    _tritonPlayer.setOnStateChangedListener(this);

                    // With shouldPlay false the player is created and its listeners are attached,
                    // but it is not started.
                    if (shouldPlay) {
                        _tritonPlayer.play();
                    }
                }

            } else {

                // Release Triton Player
                if (_tritonPlayer != null) {
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }

                // Initialize ExoPlayer
                initializePlayer();
                _exoPlayer.setPlayWhenReady(shouldPlay);
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(info.initialPlaybackSpeed, 1f));

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(info.type == 1 ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC)
                        .build();

                _exoPlayer.setAudioAttributes(audioAttributes, true);
                _exoPlayer.setHandleAudioBecomingNoisy(true);
                _exoPlayer.setMediaSource(buildMediaSource(info.getUri()));

                _exoPlayer.prepare();
            }
        } else if (shouldPlay) {

            if (_tritonPlayer != null) {
                _tritonPlayer.play();
            }

            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
        }

        updatePlaybackState(null, null);
    }

    /**
     * Creates ExoPlayer once and reuses it afterwards. stop() clears the previous media so the
     * caller can set a new source. A pending requested speed is applied only when the player is
     * created.
     */
    public final void initializePlayer() {

        if (_exoPlayer == null) {
            _exoPlayer = new ExoPlayer.Builder(this).build();
            if (_lastRequestedPlaybackSpeed != null) {
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(_lastRequestedPlaybackSpeed, 1f));
                _lastRequestedPlaybackSpeed = null;
            }
            _exoPlayer.addListener(this);
        }

        _exoPlayer.stop();
    }

    /**
     * The last path segment decides both whether the playlist factory is used and, when it is
     * present, whether the source is HLS. HLS is chosen when ExoPlayer infers it from the URI, for
     * example an .m3u8 path. Everything else is progressive, with constant-bitrate seeking so
     * streams without a seek index can still seek by estimate.
     */
    public final BaseMediaSource buildMediaSource(Uri uri) {

        String encodedPath = uri.getLastPathSegment();

        DefaultDataSource.Factory dataSourceFactory = PlaylistHttpDataSource.inferIsPlaylist(encodedPath) ? _playlistDataSourceFactory : _mediaDataSourceFactory;

        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

        if (encodedPath != null && Util.inferContentType(uri) == C.TYPE_HLS) {

            return new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);

        } else {
            ProgressiveMediaSource.Factory progressiveMediaSourceFactory =
                    new ProgressiveMediaSource
                            .Factory(dataSourceFactory, new DefaultExtractorsFactory()
                            .setConstantBitrateSeekingEnabled(true));
            return progressiveMediaSourceFactory.createMediaSource(mediaItem);
        }
    }

    /**
     * Only a type 0 stream that loses play-when-ready through audio focus loss or noisy output is
     * stopped outright. Every other change just republishes state. For example, unplugging
     * headphones pauses a type 1 stream but stops a type 0 stream.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

        Log.d("MediaService", "onPlayWhenReadyChanged: " + playWhenReady + " " + reason);

        if (playWhenReady || (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) || _audioStreamInfo == null || _audioStreamInfo.type != 0) {
            updatePlaybackState(null, null);
        } else {
            // Stop Playback if lost focus or detached
            stopPlayback();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("MediaService", "onPlaybackParametersChanged");

        updatePlaybackState(null, null);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d("MediaService", "onIsPlayingChanged: " + isPlaying);

        updatePlaybackState(null, null);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d("MediaService", "onPlayerError: " + error.getMessage(), error);

        updatePlaybackState(null, null);
    }

    /**
     * READY records the duration. ENDED either moves from preroll to the stream, advances the
     * queue, or releases locks and requests, and for type 0 streams it also records an error. IDLE
     * releases locks and requests. State is republished at the end.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d("MediaService", "onPlaybackStateChanged: " + playbackState + ", duration = " + _exoPlayer.getDuration());

        switch (playbackState) {
            case Player.STATE_READY: {
                setMetadataDuration(_exoPlayer.getDuration());
                break;
            }
            case Player.STATE_ENDED:
                if (_audioStreamInfo != null && _audioStreamInfo.preRoll != null) {
                    // Pre-roll finished, restart with the stream itself
                    Uri backupUri = _audioStreamInfo._uri;
                    String tuneGenieUrl = _audioStreamInfo.tuneGenieUrl;
                    float initialPlaybackSpeed = _audioStreamInfo.initialPlaybackSpeed;
                    String backupUrl = _audioStreamInfo.remoteUrl;
                    String initialUrl = _audioStreamInfo.initialUrl;
                    int id = _audioStreamInfo.id;
                    String name = _audioStreamInfo.name;
                    String defaultImageUrl = _audioStreamInfo.defaultImageUrl;
                    int type = _audioStreamInfo.type;
                    String metadataDelimiter = _audioStreamInfo.metadataDelimiter;
                    boolean isArtistFirstInMetadata = _audioStreamInfo.isArtistFirstInMetadata;
                    boolean shouldCaptureMetadata = _audioStreamInfo.shouldCaptureMetadata;
                    boolean shouldLoadAlbumArt = _audioStreamInfo.shouldLoadAlbumArt;
                    String mediaId = _audioStreamInfo.mediaId;
                    String subtitle = _audioStreamInfo.subtitle;
                    _audioStreamInfo = new AudioStreamInfo(backupUri, backupUrl, initialUrl,
                            id, name, defaultImageUrl, type, metadataDelimiter, isArtistFirstInMetadata, shouldCaptureMetadata,
                            shouldLoadAlbumArt, tuneGenieUrl, mediaId, subtitle, initialPlaybackSpeed);

                     restart(true);

                } else {
                    // With auto-advance on and a following queue item, the next item plays, and
                    // the early return skips releasing the locks. At the last item, it falls
                    // through to the normal end handling.
                    if (_queueAutoAdvance) {
                        mediaServiceError = null;

                        if (_queueCurrentPosition != -1) {
                            int position = _queueCurrentPosition + 1;

                            if (position < _queueItems.size()) {
                                // Adjust current position
                                _queueCurrentPosition = position;

                                restart(true);
                                updatePlaybackState(null, null);
                                return;
                            }
                        }
                    }

                    cancelRequests();

                    _wakeLockManager.release();

                    // A type 0 stream reaching its end is recorded as an error with the current
                    // network snapshot, and it is shown in the state extras published below.
                    if (_audioStreamInfo.type == 0) {
                        MediaServiceError.NetworkSnapshot networkSnapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
                        mediaServiceError = new MediaServiceError("State ENDED for Live Stream", (Throwable) null, networkSnapshot);
                    }
                }
                break;

            case Player.STATE_IDLE:
                cancelRequests();
                _wakeLockManager.release();
                break;
            default:
                break;
        }

        updatePlaybackState(null, null);
    }

    /**
     * Handles TritonPlayer state changes. State 203 records the duration. State 204 drops the
     * player reference, so later calls treat it as gone. State 202 records the error code and
     * releases the locks. State 205 cancels requests and releases the locks. Any other state
     * clears the error code.
     */
    @Override
    public void onStateChanged(MediaPlayer mediaPlayer, int state) {
        switch (state) {
            case 203: {
                long duration = mediaPlayer.getDuration();
                // A duration of 1 or less, or Integer.MAX_VALUE, becomes C.TIME_UNSET, which
                // setMetadataDuration then ignores because it is negative.
                if (duration <= 1 || duration == Integer.MAX_VALUE) {
                    duration = C.TIME_UNSET;
                }

                setMetadataDuration(duration);
                break;
            }
            case 204: {
                _tritonPlayer = null;
                _lastTritonError = 0;
                break;
            }
            case 202: {
                Log.d("MediaService", "TritonPlayer error: " + mediaPlayer.getErrorCode() + " - " + MediaPlayer.debugErrorToStr(mediaPlayer.getErrorCode()));
                _wakeLockManager.release();
                _lastTritonError = mediaPlayer.getErrorCode();
                break;
            }
            case 205: {
                cancelRequests();
                _lastTritonError = 0;
                _wakeLockManager.release();
                break;
            }
            default: {
                _lastTritonError = 0;
                break;
            }
        }

        updatePlaybackState(null, null);
    }

    /**
     * Cancels lookups and stops both players but releases neither: ExoPlayer is kept for reuse,
     * and TritonPlayer stays referenced until a state change or the next play. State is published
     * before the locks are released.
     */
    public final void stopPlayback() {
        mediaServiceError = null;
        cancelRequests();

        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }

        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState(null, null);

        _wakeLockManager.release();
    }

    /**
     * Only ExoPlayer can be paused; TritonPlayer is always stopped instead, so it never counts as
     * paused.
     */
    public final boolean isPaused() {
        return _exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == Player.STATE_READY
                        || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && !_exoPlayer.getPlayWhenReady();
    }

    /**
     * Builds and publishes the full session state: the extras (queueAutoAdvance, queuePosition,
     * originalUri, remoteUri, isStreaming, isPreroll and an optional error), the actions, the
     * state, the buffered position and the delegate's custom actions. A non-null tritonBundle or
     * dfpAd adds an ad custom action to this publication only.
     */
    public final void updatePlaybackState(Bundle tritonBundle, DfpAd dfpAd) {

        // Correct for not having any song played yet
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        if (_audioStreamInfo == null) {
            // With no stream loaded, only the delegate's actions are offered, and the state is
            // STATE_NONE at position 0.
            long actions = _mediaSessionDelegate != null ? _mediaSessionDelegate.getSupportedActions() : 0;
            stateBuilder
                    .setActions(actions)
                    .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f);
            _mediaSession.setPlaybackState(stateBuilder.build());
            return;
        }
        
        Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        extras.putString("originalUri", _audioStreamInfo.initialUrl);
        extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
        boolean isStreaming = !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme());
        extras.putBoolean("isStreaming", isStreaming);
        boolean isPreroll = _audioStreamInfo.preRoll != null && !_audioStreamInfo.preRoll.isEmpty();
        extras.putBoolean("isPreroll", isPreroll);

        // Error priority is ExoPlayer's own error first, then mediaServiceError, then a non-zero
        // Triton code; at most one is placed under "error".
        ExoPlaybackException exceptionError = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
        if (exceptionError != null) {
            Log.d("MediaService", "Got playback error.", exceptionError);
            extras.putParcelable("error", wrapPlaybackError(exceptionError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        } else if (mediaServiceError != null) {
            Log.d("MediaService", "Got media service error: " + mediaServiceError);
            extras.putParcelable("error", mediaServiceError);
        } else if (_lastTritonError != 0) {
            extras.putParcelable("error", wrapTritonError(_lastTritonError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        }

        stateBuilder.setExtras(extras);

        long actions = PlaybackStateCompat.ACTION_PREPARE_FROM_URI |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE;

        if (_mediaSessionDelegate != null) {
            actions |= _mediaSessionDelegate.getSupportedActions();
        }

        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            stateBuilder.setActiveQueueItemId(_queueCurrentPosition);
        }

        // Seeking is offered only when ExoPlayer has media, is not in an ad, and the current item
        // is seekable.
        if (_exoPlayer != null
                && !_exoPlayer.getCurrentTimeline().isEmpty()
                && !_exoPlayer.isPlayingAd()
                && _exoPlayer.isCurrentMediaItemSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }
        stateBuilder.setActions(actions);

        int state;
        if (isPlaying()) {
            // A player counted as playing, but with play-when-ready off or playback suppressed, is
            // shown as PAUSED when isPaused is true and as STOPPED otherwise. For example,
            // suppressed playback with play-when-ready on gives STOPPED.
            if ((_exoPlayer != null
                    && (!_exoPlayer.getPlayWhenReady() || _exoPlayer.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE))) {
                state = isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
                stateBuilder.setState(state,
                        _exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1) ? _exoPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        getPlaybackSpeed());
            } else {
                // TritonPlayer state 201 or ExoPlayer BUFFERING gives BUFFERING; otherwise the
                // state is PLAYING. A position is reported only for type 1 streams on ExoPlayer,
                // and other streams report it as unknown.
                state = (_tritonPlayer != null
                        && _tritonPlayer.getState() == 201
                        || _exoPlayer != null
                        && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                        ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING;
                stateBuilder.setState(state,
                        _exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1) ? _exoPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        getPlaybackSpeed());
            }
        } else {
            // With nothing counted as playing, a paused ExoPlayer is shown as PAUSED and
            // everything else as STOPPED.
            state = isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
            stateBuilder.setState(state,
                    _exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1) ? _exoPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    getPlaybackSpeed());
        }

        if (_exoPlayer != null) {
            stateBuilder.setBufferedPosition(_exoPlayer.getBufferedPosition());
        }

        if (_mediaSessionDelegate != null) {
            _mediaSessionDelegate.addCustomActions(stateBuilder);
        }

        // The ad bundle is wrapped under its own key inside the custom action's extras, so a
        // controller can find it by action name and key.
        if (tritonBundle != null) {
            Bundle tritonCuePoint = new Bundle(1);
            tritonCuePoint.putBundle("com.quavaren.media.service.TRITON_CUE_POINT", tritonBundle);

            stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.TRITON_AD", "ad", R.drawable.ic_stat_audiotrack).setExtras(tritonCuePoint).build());
        }

        if (dfpAd != null) {
            Bundle dfpAdBundle = new Bundle(1);
            dfpAdBundle.putBundle("com.quavaren.media.service.DFP_AD", dfpAd.toBundle());

            stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.DFP_AD", "dfp-ad", R.drawable.ic_stat_audiotrack).setExtras(dfpAdBundle).build());
        }

        PlaybackStateCompat playbackStateCompat = stateBuilder.build();
        _mediaSession.setPlaybackState(playbackStateCompat);

        // The notification is started for playing, buffering and paused states. A stopped state
        // does not remove it here; onUnbind and cleanup do that.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PAUSED) {
            _mediaNotificationManager.startNotification();
        }
    }

    /**
     * Turns an ExoPlayer error into a MediaServiceError whose message names the kind of error and,
     * when known, a URI. HTTP source errors name the exact requested URI from the DataSpec, which
     * can differ from the stream URI, for example a playlist entry. Other errors name the stream
     * URI, or no URI when no stream is loaded.
     */
    public static MediaServiceError wrapPlaybackError(ExoPlaybackException error, AudioStreamInfo audioStreamInfo, MediaServiceError.NetworkSnapshot networkSnapshot) {
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE: {
                IOException sourceException = error.getSourceException();
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    final DataSpec dataSpec = ((HttpDataSource.HttpDataSourceException) sourceException).dataSpec;
                    return new MediaServiceError("Source Error: " + dataSpec.uri, (HttpDataSource.HttpDataSourceException) sourceException, networkSnapshot);
                } else if (audioStreamInfo != null) {
                    return new MediaServiceError("Source Error: " + audioStreamInfo.getUri(), sourceException, networkSnapshot);
                } else {
                    return new MediaServiceError("Source Error", sourceException, networkSnapshot);
                }
            }
            case ExoPlaybackException.TYPE_RENDERER: {
                if (audioStreamInfo != null) {
                    return new MediaServiceError("Renderer Error: " + audioStreamInfo.getUri(), error.getRendererException(), networkSnapshot);
                } else {
                    return new MediaServiceError("Renderer Error", error.getRendererException(), networkSnapshot);
                }
            }
            case ExoPlaybackException.TYPE_UNEXPECTED: {
                if (audioStreamInfo != null) {
                    return new MediaServiceError("Unexpected Error: " + audioStreamInfo.getUri(), error.getUnexpectedException(), networkSnapshot);
                } else {
                    return new MediaServiceError("Unexpected Error", error.getUnexpectedException(), networkSnapshot);
                }
            }
            default: {
                if (audioStreamInfo != null) {
                    return new MediaServiceError("Unknown Error: " + audioStreamInfo.getUri(), error, networkSnapshot);
                } else {
                    return new MediaServiceError("Unknown Error", error, networkSnapshot);
                }
            }
        }
    }

    /**
     * Adds the mount, the third path segment of an x-triton URI, when one is available. The
     * message is "Playback Error: ", then the player's text for the code, then the code in
     * parentheses, then "[mount]" when known.
     */
    public static MediaServiceError wrapTritonError(int errorCode, AudioStreamInfo audioStreamInfo, MediaServiceError.NetworkSnapshot networkSnapshot) {
        String mount = null;
        if (audioStreamInfo != null) {
            Uri audioStreamInfoUri = audioStreamInfo.getUri();

            List<String> paths = null;
            if ("x-triton".equals(audioStreamInfoUri.getScheme())) {
                paths = audioStreamInfoUri.getPathSegments();
            }
            if (paths != null && paths.size() > 2) {
                mount = paths.get(2);
            }
        }

        if (mount != null) {
            return new MediaServiceError("Playback Error: " + MediaPlayer.debugErrorToStr(errorCode) + " (" + errorCode + ")" +  " [" + mount + "]", (Throwable) null, networkSnapshot);

        } else {
            return new MediaServiceError("Playback Error: " + MediaPlayer.debugErrorToStr(errorCode) + " (" + errorCode + ")", (Throwable) null, networkSnapshot);
        }
    }

    /**
     * Volley delivers no response for a cancelled request, and nulling each field marks it
     * finished, so no listener can act on a stale song or ad after this call.
     */
    public final void cancelRequests() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        if (_tuneGenieRequest != null) {
            if (_tuneGenieRequest._request != null) {
                _tuneGenieRequest._request.cancel();
            }
            _tuneGenieRequest = null;
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
    }

    /**
     * Used by both onTaskRemoved and onDestroy. The companion is told the service is going away
     * before it is unbound. Then the session is deactivated and released, both players are
     * released, the locks are dropped and the notification is stopped.
     */
    public final void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.onMediaServiceDestroyed(this);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }

        _mediaSession.setActive(false);
        _mediaSession.release();

        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }

        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        _wakeLockManager.release();
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    /**
     * Pairs a partial wake lock, which keeps the CPU running, with a Wi-Fi lock, which keeps the
     * radio on, for the length of playback. Both locks are reference counted by default, so the
     * isHeld checks make repeated acquire and release calls act as a single hold.
     */
    public class WakeLockManager {

        public final PowerManager.WakeLock _powerLock;
        public final WifiManager.WifiLock _wifiLock;

        public WakeLockManager() {

            Context context = MediaService.this.getApplicationContext();

            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");

            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaService");
        }

        public final void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }

            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        public final void release() {

            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Annotation with no members and source retention, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamType {}
}
