/*
 * Drives one audio player feature. It builds a player layout chosen by the feature's player size
 * and picks the stream to show, restoring the last one saved for that feature. It starts and stops
 * playback through an app audio manager, whose callbacks update the play button, status text,
 * artwork, song metadata and embedded ads. Every start goes through playStream, which may first
 * show a play-limit prompt, fetch a device location for location-enabled streams, or hand a
 * preroll to PrerollManager; the preroll callbacks, the video activity result and the location
 * callbacks then call playStream again to start the stream itself. _currentStream, _isInPreroll,
 * _didStartPreroll, checkedPlayLimit and locationLatLng are the state these paths share, and the
 * host activity must implement ShareProvider, VolleyProvider, EventTrackerInterface and
 * FeatureSupportInterface.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;

import java.util.List;
import java.util.Locale;

/**
 * Implements the listener interfaces that the rest of the code hands `this` to: the stream list
 * dialog, the album art link request (success and error), PrerollManager and its dialog, the
 * Triton interstitial and embedded banners, and the Pelrorio helper. Most of these callbacks end
 * by calling playStream(false), which starts the real stream without asking for another preroll.
 */
public class AudioPlayerFragment extends FeatureContainerFragment implements ListDialogFragment.ListDialogFragmentListener,
        Response.Listener<String>, Response.ErrorListener, PrerollManager.PrerollListener, PrerollDialogFragment.PrerollDialogListener,
        Interstitial.InterstitialListener, BannerView.BannerListener, PelrorioUtil.PelrorioListener {
    private static final String TAG = "AudioPlayerFragment";
    /**
     * Tag under which the preroll message dialog is added to the child fragment manager.
     */
    private static final String TAG_PREROLL = "preroll";
    /**
     * Bundle key for checkedPlayLimit. It is written in onSaveInstanceState and read back in
     * onViewCreated, so a play-limit prompt that was already passed is not shown again after
     * re-creation.
     */
    private static final String CHECKED_PLAY_LIMIT = "com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT";
    /**
     * Bundle key for _tritonPrerollStarted. It is saved so that onResume can still start the
     * stream after the interstitial finished while this fragment was being re-created.
     */
    private static final String TRITON_PREROLL_STARTED = "com.quavaren.wallaby.AudioPlayerFragment.TRITON_PREROLL_STARTED";

    /**
     * Taken from the host in onAttach and may be null. When it is null, the play-limit check is
     * skipped and links are used without processWebLink.
     */
    public RegistrationClient registrationClient;

    /**
     * Read from the arguments in onAttach and used by nearly every method, so nothing here works
     * before onAttach has run.
     */
    public AudioPlayer _feature;
    /**
     * Null until selectStream or checkMedia picks a stream. The audio manager callbacks check it
     * before comparing it with the playing URL.
     */
    public Stream _currentStream;
    /**
     * When true, selectStream starts playback by itself. It is set from settings in onAttach, by
     * later list choices and by onResume. It is cleared by checkMedia and when playStream reaches
     * its preroll-or-stream step.
     */
    public boolean _shouldAutoStart = false;
    /**
     * Lets onListItemSelected tell the first list choice from later ones.
     */
    public boolean _firstLoad = true;
    public int _currentStreamIndex = 0;
    /**
     * Names shown in the stream list dialog. They are built on the first click and then reused for
     * every later dialog.
     */
    public String[] _streamNames;
    /**
     * Song shown now. It is null while stopped or before metadata arrives, which turns the
     * favorite, share and info clicks into no-ops.
     */
    public Song _lastSong;
    /**
     * Album art lookup in flight. It is cancelled before a new one is made and on stop or destroy,
     * and it is read again in onResponse to find which song the answer belongs to.
     */
    public AlbumArtLinkRequest _artworkLinkRequest;
    /**
     * Pixel width and height of each extra button that addButton adds.
     */
    public int _buttonSize;
    public ConnectivityManager _connectivityManager;
    public AudioManager _systemAudioManager;
    /**
     * The app's own audio manager, subclassed in onAttach so its playback, metadata and ad
     * callbacks update this fragment. It is distinct from the system AudioManager above, which
     * this class uses only for muting.
     */
    public com.quavaren.wallaby.util.AudioManager audioManager;
    public SongManager _songManager;
    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public FeatureSupportInterface _featureSupportInterface;
    public EventTrackerInterface _eventTracker;
    public SharedPreferences _sharedPreferences;
    /**
     * The view fields below are set in onCreateView and cleared in onDestroyView. A field stays
     * null when the chosen layout has no view with that id.
     */
    public TextView _displayTextView;
    public ColorableImageButton _playButton;
    public View _progress;
    public ColorableImageButton _selectStreamButton;
    public ColorableImageButton _favoriteButton;
    public ColorableImageButton _shareButton;
    public FrameLayout _button1Container;
    public FrameLayout _button2Container;
    public FrameLayout _button3Container;
    public FrameLayout _button4Container;
    public FrameLayout _button5Container;
    public NetworkImageView _image;
    public View _topOverlay;
    public View _bottomOverlay;
    public View _audioPlayer9Container;
    public ImageView _audioPlayer10PlayButtonBackground;
    public View _audioPlayer100ImageContainer;
    public View _audioPlayer100ButtonContainer;
    public ShapeableImageView _audioPlayer100Image;
    public TextView _audioPlayer100RecentlyPlayed;

    /**
     * Main-thread handler for the preroll dialog timeout and the deferred now-playing broadcast.
     * Pending posts of _prerollRunnable are removed in onDestroy.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * True once a play-limit prompt allowed play, so the next playStream skips the check. It is
     * reset to false when a stream is actually started, so each start is counted once.
     */
    public boolean checkedPlayLimit;
    public PrerollDialogFragment _prerollDialogFragment;
    /**
     * Set by an audio preroll with a link and by onPrerollDialogClosed. While it is true,
     * showStopped does nothing, so stops from the preroll audio do not reset the player.
     */
    public boolean _isInPreroll;
    /**
     * Becomes true once preroll playback is seen, so a later STOPPED for the preroll URL can be
     * read as the preroll's end.
     */
    public boolean _didStartPreroll;
    /**
     * When true, onResume clears it, turns on autostart and calls checkMedia if the audio manager
     * is connected.
     */
    public boolean _playOnResume;
    /**
     * Dismisses the preroll dialog. playAudioPreroll posts it with a 15000 ms delay, and
     * onPrerollDialogClosed removes it.
     */
    public final Runnable _prerollRunnable = new Runnable() {
        @Override
        public void run() {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
                _prerollDialogFragment = null;
            }
        }
    };
    /**
     * Link used to report a finished preroll through PrerollManager.confirm. It is cleared after
     * use and passed through registrationClient.processWebLink when a client exists.
     */
    public String _confirmationLink;
    /**
     * Link for the button shown over a video preroll. It is read when the video activity returns,
     * together with the flag below that says whether to open it outside the app.
     */
    public String _prerollButtonLink;
    public boolean _isPrerollButtonLinkExternal;
    /**
     * URL of the running audio preroll. onPlaybackStateChanged compares it with the playing URL,
     * and playStream clears it when it moves on.
     */
    public String _prerollAudioLink;
    /**
     * Location permissions the app declares in its manifest: fine, coarse, both, or null. A null
     * value turns off the location step in playStream.
     */
    public String[] locationPermission;
    /**
     * Once true, playStream stops trying to get a location for this fragment. It is set on a
     * permission denial, failed location settings, unavailable location, or a missing location
     * client.
     */
    public boolean wasPermissionDenied = false;
    /**
     * Last position received. Once set it is reused for every later start and for stream matching,
     * and no new lookup is made.
     */
    public LatLng locationLatLng;
    /**
     * The wantPreroll value kept across the asynchronous location detour. It is passed back into
     * playStream when the detour ends.
     */
    public boolean locationCheckPreroll = false;
    /**
     * Created in onViewCreated only when at least one stream has location enabled. While it is
     * null, continueLocationUpdate treats the lookup as failed.
     */
    public FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * True while a location lookup runs. showPlaying then shows the locating text, and
     * onLocationAvailability acts only while it is set.
     */
    public boolean locationRequestActive = false;

    // Triton
    public Interstitial _tritonInterstitial;
    /**
     * Set by onInterstitialStarted and cleared first thing in playStream. onInterstitialClosed and
     * onResume start the stream only while it is true, so the two cannot both start it.
     */
    public boolean _tritonPrerollStarted;
    /**
     * Records whether the last Triton request built asked for video, so onInterstitialError can
     * retry once with audio before giving up.
     */
    public boolean _tritonPrerollWasVideo;

    // Pelrorio
    public PelrorioUtil pelrorioUtil;

    // Embedded ads
    public SyncBannerView _rectableEmbedAdView;
    public SyncBannerView _bannerEmbedAdView;
    public AdManagerAdView _dfpAdView;
    public FrameLayout _dfpAdViewContainer;
    public boolean _embedAds;

    /**
     * Shows the Ad Manager container when an ad loads and hides the artwork view it covers;
     * hideEmbededAds reverses both.
     */
    public final AdListener _adListener = new AdListener() {

        // Labels indexed by the ad error code; codes past the end of the array are logged as the
        // raw number. For example, code 3 logs "no fill" and code 9 logs 9.
        private final String[] errors = {"internal error", "invalid request", "network error", "no fill"};

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onDfpAdLoaded");
            _dfpAdViewContainer.setVisibility(View.VISIBLE);
            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setVisibility(View.INVISIBLE);
            } else if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            int error = loadAdError.getCode();
            Log.d(TAG, "onDfpAdFailedToLoad: " + loadAdError.getMessage()
                    + " / " + (error < errors.length ? errors[error] : error));
        }
    };

    /**
     * The feature is put into the arguments bundle so it is restored with the fragment; onAttach
     * reads it back under the same key.
     */
    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Zero until the view has been created.
     */
    @Override
    public int getContentAreaHeight() {
        return getView() != null ? getView().getHeight() : 0;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        // All four casts must succeed; a host missing any one interface fails here with a message
        // naming all four.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            _featureSupportInterface = (FeatureSupportInterface) context;
            registrationClient = _featureSupportInterface.getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, " +
                    "FeatureSupportInterface, and EventTrackerInterface");
        }

        _songManager = SongManager.getInstance(context);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.player_extra_button_size);
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Autostart needs both the feature's flag and the user setting, which counts as on when it
        // was never saved.
        _shouldAutoStart = _feature.isAutoplay() && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        // The saved value is a stream id, not a position, so it is searched for. Saved id 42 with
        // stream ids [7, 42] gives index 1, while an id of 0 or one no longer present leaves index
        // 0.
        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            int lastStreamId = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), 0);
            if (lastStreamId > 0) {
                List<Stream> streams = _feature.getStreams();
                for (int i = 0; i < streams.size(); i++) {
                    if (lastStreamId == streams.get(i).getId()) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }

        boolean hasFineLocation = false;
        boolean hasCoarseLocation = false;

        // Reads the permissions the package requests, not the ones granted. Grant state is checked
        // later, in playStream and buildTritonAdRequestBuilder.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        hasFineLocation = true;
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        hasCoarseLocation = true;
                    }
                }
            }
        } catch (Exception e) {
            // On any failure both flags stay false, which leaves locationPermission null and turns
            // off the location step.
            Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
        }

        // The array is passed as is to requestPermissionLauncher, so it lists only permissions the
        // manifest declares.
        if (hasFineLocation) {
            if (hasCoarseLocation) {
                locationPermission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                locationPermission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
            }
        } else if (hasCoarseLocation) {
            locationPermission = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            locationPermission = null;
        }

        // Created on each attach with this fragment. Its callbacks may arrive after the view is
        // gone, which is why showPlaying, showStopped and checkMedia check _playButton.
        audioManager = new com.quavaren.wallaby.util.AudioManager(context, this) {
            @Override
            public final void onPlaybackStateChanged(int state) {
                final String streamUrl = audioManager.getStreamUrl();
                // media source 4 only counts while it is the current audio preroll
                if (_currentStream == null || streamUrl == null
                        || (audioManager.getMediaSource() == 4 && !streamUrl.equals(_prerollAudioLink))) {
                    showStopped();
                    return;
                }
                // When the playing URL belongs to the current stream, the state is shown directly.
                // None, stopped, paused and error show the stopped UI; playing shows the song
                // text; buffering and the seek states show the spinner. A playing or buffering
                // state seen during a preroll marks the preroll as started.
                if (audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            if (_isInPreroll) {
                                _didStartPreroll = true;
                            }
                            showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            if (_isInPreroll) {
                                _didStartPreroll = true;
                            }
                            showPlaying(true);
                            break;
                    }
                } else if (state == PlaybackStateCompat.STATE_STOPPED && _isInPreroll) {
                    if (_didStartPreroll) {
                        // The finished preroll is confirmed, its dialog closed and the stream
                        // started without a new preroll. The spinner shows while the stream
                        // connects.
                        PrerollManager.confirm(registrationClient != null ?
                                registrationClient.processWebLink(_confirmationLink) : _confirmationLink, _volleyProvider.getRequestQueue());
                        _confirmationLink = null;
                        if (_prerollDialogFragment != null) {
                            _prerollDialogFragment.dismiss();
                            _prerollDialogFragment = null;
                        }
                        AudioPlayerFragment.this.playStream(false);
                        showPlaying(true);
                    } else {
                        _didStartPreroll = true;
                    }
                } else {
                    // Other states for a URL that is not the current stream show the stopped UI,
                    // which showStopped suppresses during a preroll.
                    showStopped();
                }
            }

            @Override
            public final void onConnected() {
                // Once connected, checkMedia syncs the UI with whatever the audio service already
                // plays, or selects the saved stream.
                checkMedia();
            }

            @Override
            public final void onDfpAd(@NonNull DfpAd ad) {
                // An Ad Manager ad is applied only when embedded ads are on, the ad view exists
                // and the ad came with the current stream. An ad missing its unit id or size is
                // dropped further down.
                if (!_embedAds) {
                    Log.d(TAG, "Received DFP Ad with embedded ads disabled.");
                    return;
                }

                final String streamUrl = audioManager.getStreamUrl();
                if (_dfpAdView == null || streamUrl == null || _currentStream == null
                        || !audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams())) {
                    Log.d(TAG, "Received DFP Ad with no ad view");
                    return;
                }

                String adUnitId = ad.getAdUnit();
                String size = ad.getSize();
                String cart = ad.getCart();

                if (adUnitId == null || size == null) {
                    Log.d(TAG, "Received DFP Ad with no adUnit");
                    return;
                }

                Log.d(TAG, "Received DFP Ad: " + adUnitId + ", " + size + ", " + cart);

                // The size string picks the ad size: "300, 250" gives a medium rectangle, "320,
                // 320" a fluid ad, and anything else, such as "728, 90", a standard banner.
                switch (size) {
                    case "300, 250":
                        _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        break;
                    case "320, 320":
                        _dfpAdView.setAdSizes(AdSize.FLUID);
                        break;
                    default:
                        _dfpAdView.setAdSizes(AdSize.BANNER);
                        break;
                }
                
                _dfpAdView.setAdUnitId(adUnitId);

                AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();
                // The cart value is sent as custom targeting only when it is present.
                if (!TextUtils.isEmpty(cart)) {
                    requestBuilder.addCustomTargeting("cart", cart);
                }
                AdManagerAdRequest request = requestBuilder.build();
                _dfpAdView.loadAd(request);
            }

            @Override
            public final void onNewSong(Song song) {
                // Metadata for any stream other than the current one is ignored.
                final String streamUrl = audioManager.getStreamUrl();
                if (streamUrl == null || _currentStream == null
                        || !audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams())) {
                    return;
                }

                handleNewSong(song);
            }

            @Override
            public final void onTritonAd(Bundle params) {
                if (!_embedAds) {
                    Log.d(TAG, "Received Triton Ad with embedded ads disabled.");
                    return;
                }

                // The cue point goes to each embedded view whose size the current stream's Triton
                // values allow, so the banner and the rectangle can both load from one cue point.
                final String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _currentStream != null
                        && audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams())) {
                    Log.d(TAG, "Received Triton Ad");
                    Stream.TritonValues tv = _currentStream.getTritonValues();
                    if (_bannerEmbedAdView != null && tv.isBannerSize()) {
                        Log.d(TAG, "trying banner size");
                        _bannerEmbedAdView.loadCuePoint(params);
                    }

                    if (_rectableEmbedAdView != null && tv.isRectangleSize()) {
                        Log.d(TAG, "trying rectangle size");
                        _rectableEmbedAdView.loadCuePoint(params);
                    }
                } else {
                    Log.d(TAG, "Received Triton Ad with no current stream");
                }
            }
        };
    }

    @Override
    public void onBannerCleared(BannerView view) {
        // Clearing either banner hides all embedded ads and shows the artwork again.
        Log.d(TAG, "onBannerCleared: " + (view == _bannerEmbedAdView ? "banner" : "rectangle"));
        hideEmbededAds();
    }

    @Override
    public void onBannerError(BannerView view, int errorCode) {
        // Only logs; the banner's visibility is left unchanged.
        Log.d(TAG, "onBannerError: " + (view == _bannerEmbedAdView ? "banner" : "rectangle")
                + " - " + BannerView.debugErrorToStr(errorCode));
    }

    @Override
    public void onBannerLoaded(BannerView view) {
        // Shows the loaded view and hides the artwork view underneath it.
        Log.d(TAG, "onBannerLoaded: " + (view == _bannerEmbedAdView ? "banner" : "rectangle"));
        view.setVisibility(View.VISIBLE);
        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.INVISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and artwork height are chosen from the player size ordinal. Ordinals 10 and
        // 11 share one layout and differ only in height, and an imageHeight of 0 keeps the
        // layout's own height.
        int layout;
        int imageHeight = 0;

        AudioPlayer.PlayerSize playerSize = _feature.getPlayerSize();
        Resources res;

        switch (playerSize.ordinal()) {
            case 1:
                layout = R.layout.fragment_audio_player_1;
                break;
            case 2:
                layout = R.layout.fragment_audio_player_2;
                break;
            case 3:
                layout = R.layout.fragment_audio_player_3;
                break;
            case 4:
                // A square as wide as the screen.
                imageHeight = getResources().getDisplayMetrics().widthPixels;
                layout = R.layout.fragment_audio_player_4;
                break;
            case 5:
                res = getResources();
                // Screen width minus the inset; for a 1080 px screen and a 48 px inset this gives
                // 1032 px.
                imageHeight = res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.player_image_inset);
                layout = R.layout.fragment_audio_player_5;
                break;
            case 6:
                imageHeight = getResources().getDisplayMetrics().widthPixels;
                layout = R.layout.fragment_audio_player_6;
                break;
            case 7:
                layout = R.layout.fragment_audio_player_7;
                break;
            case 8:
                layout = R.layout.fragment_audio_player_8;
                break;
            case 9:
                layout = R.layout.fragment_audio_player_9;
                break;
            case 10:
                res = getResources();
                // Multiplying before the integer division keeps precision. A 9/16 ratio on a 1080
                // px wide screen gives 9 * 1080 / 16 = 607.
                imageHeight = res.getDimensionPixelSize(R.dimen.player_image_ratio_numerator_wide) *
                        res.getDisplayMetrics().widthPixels /
                        res.getDimensionPixelSize(R.dimen.player_image_ratio_denominator);
                layout = R.layout.fragment_audio_player_10;
                break;
            case 11:
                res = getResources();
                imageHeight = res.getDimensionPixelSize(R.dimen.player_image_ratio_numerator_tall) *
                        res.getDisplayMetrics().widthPixels /
                        res.getDimensionPixelSize(R.dimen.player_image_ratio_denominator);
                layout = R.layout.fragment_audio_player_10;
                break;
            case 12:
                layout = R.layout.fragment_audio_player_12;
                break;
            default:
                layout = R.layout.fragment_audio_player;
                break;
        }

        View view = inflater.inflate(layout, container, false);

        // Returning true consumes every touch on the root, so taps on empty areas do not fall
        // through to views beneath the player.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (imageHeight > 0) {
            // Layout params are null when the view was inflated without a container, so new ones
            // are made. In either case only the height is forced.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ViewGroup.LayoutParams params = lp == null ?
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight) :
                    lp;
            params.height = imageHeight;

            view.setLayoutParams(params);
        }

        // Lookups return null for ids the chosen layout lacks, and later code checks most of these
        // fields. Several branches below, however, rely on _displayTextView and _playButton being
        // present.
        _displayTextView = view.findViewById(R.id.display_text);
        _playButton = view.findViewById(R.id.play);
        _progress = view.findViewById(R.id.progress);
        _selectStreamButton = view.findViewById(R.id.select_stream);
        _favoriteButton = view.findViewById(R.id.favorite);
        _shareButton = view.findViewById(R.id.share);
        _button1Container = view.findViewById(R.id.button1);
        _button2Container = view.findViewById(R.id.button2);
        _button3Container = view.findViewById(R.id.button3);
        _button4Container = view.findViewById(R.id.button4);
        _button5Container = view.findViewById(R.id.button5);
        _image = view.findViewById(R.id.image);
        _topOverlay = view.findViewById(R.id.top_overlay);
        _bottomOverlay = view.findViewById(R.id.bottom_overlay);
        _audioPlayer9Container = view.findViewById(R.id.audio_player_9_container);
        _audioPlayer10PlayButtonBackground = view.findViewById(R.id.audio_player_10_play_button_background);
        _audioPlayer100ImageContainer = view.findViewById(R.id.audio_player_100_image_container);
        _audioPlayer100ButtonContainer = view.findViewById(R.id.audio_player_100_button_container);
        _audioPlayer100Image = view.findViewById(R.id.audio_player_100_image);
        _audioPlayer100RecentlyPlayed = view.findViewById(R.id.audio_player_100_recentlyPlayed);

        FeatureColors colors = _feature.getColors();

        // Missing feature colors fall back to black text on white.
        int foregroundColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        ColorStateList buttonTint = _feature.getButtonColorStateList();

        // The V5 and full-screen sizes tint the play button with the feature's color state list;
        // the other sizes color it through setColors.
        if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_V5) {
            // When the inner container exists, it takes the background color and the root shows
            // the section padding color around it.
            if (_audioPlayer9Container != null) {
                _audioPlayer9Container.setBackgroundColor(backgroundColor);
                view.setBackgroundColor(_feature.getSectionPaddingColor());
            } else {
                view.setBackgroundColor(backgroundColor);
            }
            _playButton.setImageTintList(buttonTint);
        } else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.MEDIUM_V5
                || _feature.getPlayerSize() == AudioPlayer.PlayerSize.LARGE_V5) {
            view.setBackgroundColor(backgroundColor);
            _displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());
            int playBackgroundColor = _feature.getPlayBackgroundColor();

            // A transparent play background means no circle is drawn behind the button, and the
            // button's default icon stays.
            if (playBackgroundColor != Color.TRANSPARENT && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playBackgroundColor));
                _playButton.setImageResource(R.drawable.ic_play_circle);
            }

            _playButton.setImageTintList(buttonTint);
        } else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.FULL_SCREEN) {
            view.setBackgroundColor(backgroundColor);
            _displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());

            if (_audioPlayer100ImageContainer != null) {
                _audioPlayer100ImageContainer.setBackgroundColor(_feature.getSectionPaddingColor());
            }

            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setStrokeColor(ColorStateList.valueOf(foregroundColor));
            }

            int playBackgroundColor = _feature.getPlayBackgroundColor();
            if (playBackgroundColor != Color.TRANSPARENT && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playBackgroundColor));
                _playButton.setImageResource(R.drawable.ic_play_circle);
            }

            _playButton.setImageTintList(buttonTint);

            // The recently played link appears only when the feature provides one and the layout
            // has the view. Its page opens inside this fragment's player container.
            RecentlyPlayed recentlyPlayedFeature = _feature.getRecentlyPlayedFeature(_featureSupportInterface);

            if (recentlyPlayedFeature != null && _audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.VISIBLE);
                FeatureColors.setButtonColor(_audioPlayer100RecentlyPlayed, foregroundColor, true);
                _audioPlayer100RecentlyPlayed.setOnClickListener(v ->
                        showFeatureContentFragment(RecentlyPlayedFragment.newPlayerInstance(recentlyPlayedFeature),
                                Feature.DetailDisplayType.FULLSCREEN));
            } else if (_audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.GONE);
            }

            // The button row height scales with screen width, using the same
            // numerator-times-width-over-denominator arithmetic as the artwork.
            if (_audioPlayer100ButtonContainer != null) {
                Resources resources = getResources();
                int buttonHeight =
                        resources.getDimensionPixelSize(R.dimen.player_button_row_ratio_numerator) *
                                resources.getDisplayMetrics().widthPixels /
                                resources.getDimensionPixelSize(R.dimen.player_button_row_ratio_denominator);

                ViewGroup.LayoutParams lp = _audioPlayer100ButtonContainer.getLayoutParams();
                ViewGroup.LayoutParams params = lp == null ?
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight) :
                        lp;
                params.height = buttonHeight;

                _audioPlayer100ButtonContainer.setLayoutParams(params);
            }
        } else {
            view.setBackgroundColor(backgroundColor);
            _playButton.setColors(colors);
        }

        _displayTextView.setTextColor(foregroundColor);

        AudioPlayer.PlayerSize size = _feature.getPlayerSize();
        // The album art background color applies only to the two album-art-on-top sizes.
        if (_image != null && (size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP || size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
        }

        // Ordinals 4, 6 and 12 also set up the rectangle view and then fall through. Together with
        // 3, 5, 10 and 11 they set up the banner and Ad Manager views. Any other ordinal gets no
        // embedded ads, and _embedAds stays false.
        if (_feature.embedAds()) {
            switch (size.ordinal()) {
                case 4:
                case 6:
                case 12:
                    _rectableEmbedAdView = view.findViewById(R.id.rectangle_embed_ad);
                    if (_rectableEmbedAdView != null) {
                        Log.d(TAG, "init rectangle triton ad");
                        _rectableEmbedAdView.setListener(this);
                        _rectableEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }
                    // fall through
                case 3:
                case 5:
                case 10:
                case 11:
                    _bannerEmbedAdView = view.findViewById(R.id.banner_embed_ad);
                    if (_bannerEmbedAdView != null) {
                        Log.d(TAG, "init banner triton ad");
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }

                    _dfpAdViewContainer = view.findViewById(R.id.dfp_embed_ad);
                    if (_dfpAdViewContainer != null) {
                        // The Ad Manager view is created in code inside its container and
                        // destroyed in onDestroy.
                        _dfpAdView = new AdManagerAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        _dfpAdView.setAdListener(_adListener);
                    }

                    _embedAds = (_bannerEmbedAdView != null || _rectableEmbedAdView != null || _dfpAdView != null);
                    break;
            }
        }

        List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
        int buttonsSize = buttons.size();

        // Extra buttons and the favorite and share controls are placed according to the player
        // size ordinal.
        switch (size.ordinal()) {
            case 3:
            case 4:
                // The overlay backgrounds are multiplied by the background color so they take on
                // its hue.
                if (_topOverlay != null) {
                    _topOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }

                if (_bottomOverlay != null) {
                    _bottomOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                // fall through
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                // Favorite without share hides share as INVISIBLE, which keeps its space. Share
                // without favorite hides favorite the same way. With neither, both are GONE.
                if (_feature.hasFavorite()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }

                    if (_shareButton != null) {
                        if (_feature.hasShare()) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature.hasShare()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                // With the play button centered, it keeps slot 3 and the extra buttons fill slots
                // 2, 4, 5, then 1. For example, three buttons land in slots 2, 4 and 5.
                if (_feature.isPlayButtonCentered()) {
                    if (buttonsSize > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (buttonsSize > 1) {
                        addButton(buttons.get(1), _button4Container, colors);
                    }

                    if (buttonsSize > 2) {
                        addButton(buttons.get(2), _button5Container, colors);
                    }

                    if (buttonsSize > 3) {
                        addButton(buttons.get(3), _button1Container, colors);
                    }
                } else if (_button3Container != null && _button1Container != null) {
                    ViewGroup.LayoutParams params1 = _button3Container.getLayoutParams();
                    ViewGroup.LayoutParams params2 = _button1Container.getLayoutParams();

                    _button3Container.removeViewAt(0);
                    _button3Container.setLayoutParams(params2);
                    _button1Container.addView(_playButton);
                    _button1Container.setLayoutParams(params1);

                    if (buttonsSize > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (buttonsSize > 1) {
                        addButton(buttons.get(1), _button3Container, colors);
                    }

                    if (buttonsSize > 2) {
                        addButton(buttons.get(2), _button4Container, colors);
                    }

                    if (buttonsSize > 3) {
                        addButton(buttons.get(3), _button5Container, colors);
                    }
                }

                break;
            // Up to four extra buttons fill slots 1 to 4 in order; a fifth or later one is not
            // placed.
            case 2:
                if (_feature.hasFavorite()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }

                    if (_shareButton != null) {
                        if (_feature.hasShare()) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature.hasShare()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                if (buttonsSize > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonsSize > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonsSize > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }

                if (buttonsSize > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                }

                break;
            // Only the first three extra buttons are placed.
            case 9:
                if (buttonsSize > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonsSize > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonsSize > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }

                break;
            // Slots 3 and 4 are hidden when no button fills them; slots 1 and 2 are not hidden
            // here even when empty.
            case 10:
            case 11:
            case 12:
                if (buttonsSize > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonsSize > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonsSize > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                } else if (_button3Container != null) {
                    _button3Container.setVisibility(View.GONE);
                }

                if (buttonsSize > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                } else if (_button4Container != null) {
                    _button4Container.setVisibility(View.GONE);
                }

                break;
            // For the other sizes, slot 1 is shown only when a voice button is listed. The stream
            // selector is shown only for features with more than one stream, and its icon comes
            // from the first select-stream button.
            default:
                if (_button1Container != null) {
                    _button1Container.setVisibility(View.GONE);

                    for (AudioPlayer.AudioPlayerButton button : buttons) {
                        if (button.type == 5) { // voice
                            _button1Container.setVisibility(View.VISIBLE);
                            addButton(button, _button1Container, colors);
                            break;
                        }
                    }
                }

                if (_selectStreamButton != null) {
                    boolean hasMultipleStreams = _feature.getStreams().size() > 1;

                    if (hasMultipleStreams) {
                        for (AudioPlayer.AudioPlayerButton button : buttons) {
                            if (button.type == 1) { // select stream
                                switch (button.icon) {
                                    case 2:
                                        _selectStreamButton.setImageResource(R.drawable.ic_player_streams_2);
                                        break;
                                    case 3:
                                        _selectStreamButton.setImageResource(R.drawable.ic_player_streams_3);
                                        break;
                                    case 4:
                                        _selectStreamButton.setImageResource(R.drawable.ic_player_streams_4);
                                        break;
                                    case 5:
                                        _selectStreamButton.setImageResource(R.drawable.ic_player_streams_5);
                                        break;
                                    default:
                                        _selectStreamButton.setImageResource(R.drawable.ic_player_streams);
                                        break;
                                }
                                break;
                            }
                        }

                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
                break;
        }

        // Click handlers are attached last, after the layout has settled which views the fields
        // hold.
        if (_playButton != null) {
            _playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClick();
                }
            });
        }
        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavoriteClick(v);
                }
            });
        }
        if (_shareButton != null) {
            _shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClick();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2115 is used by all three video preroll launches. Whatever the result, the
        // stream is started afterwards without another preroll.
        if (requestCode == 2115) {
            Log.d(TAG, "back from video preroll with result " + resultCode);
            // RESULT_FIRST_USER means the viewer pressed the button over the video, so its link is
            // opened according to its kind: mailto, tel, video or audio file, then any other link.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (!TextUtils.isEmpty(_prerollButtonLink)) {
                    Intent intent = null;

                    // A mailto link becomes an email send intent carrying its to, cc, subject and
                    // body. Without an email app, nothing opens.
                    if (MailTo.isMailTo(_prerollButtonLink)) {
                        MailTo mt = MailTo.parse(_prerollButtonLink);
                        intent = new Intent(Intent.ACTION_SEND);
                        if (mt.getTo() != null) {
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        if (mt.getCc() != null) {
                            intent.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                        }
                        intent.setType("message/rfc822");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // nothing, user doesn't have an email client
                        }
                    } else if (_prerollButtonLink.startsWith("tel:")) {
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // nothing, no dialer
                        }
                    } else {
                        MimeTypeMap mtm = MimeTypeMap.getSingleton();
                        // The type is guessed from the URL's extension. A link ending in .mp4
                        // gives video/mp4 and opens in the in-app video player.
                        String mimeType = mtm.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink));

                        if (mimeType != null && mimeType.startsWith("video/")) {
                            intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.setData(Uri.parse(_prerollButtonLink));
                            startActivity(intent);
                        } else if (mimeType != null && mimeType.startsWith("audio/")) {
                            // try to let the system handle it by default
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(_prerollButtonLink), Intent.normalizeMimeType(mimeType));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ignored) {
                                // nothing
                            }
                        } else {
                            String mediaLink = registrationClient != null ?
                                    registrationClient.processWebLink(_prerollButtonLink) : _prerollButtonLink;

                            // Links marked external, and any link that does not start with "http"
                            // in any letter case, go to the system. https links count as http
                            // here, so other web links open in a WebLinkFragment within the
                            // feature.
                            if (_isPrerollButtonLinkExternal || !_prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.player_preroll_link_failed, false);
                                    dialog.show(getChildFragmentManager(), "alert");
                                }
                            } else {
                                FeatureColors colors = _feature.getColors();

                                try {
                                    FeatureSupportInterface fsi = (FeatureSupportInterface) requireActivity();
                                    fsi.showFeatureContentFragment(_feature, Feature.DetailDisplayType.FULLSCREEN,
                                            WebLinkFragment.newInstance(mediaLink,
                                                    colors.getBackground(),
                                                    colors.getForeground()));
                                } catch (ClassCastException e) {
                                    throw new ClassCastException(requireActivity() + " must implement FeatureSupportInterface");
                                }

                            }
                        }

                    }
                }
                // The button link is used once and then cleared, whatever kind it was.
                _prerollButtonLink = null;
            } else {
                // Any result other than the button press sends the confirmation link, then clears
                // it.
                PrerollManager.confirm(registrationClient != null ?
                        registrationClient.processWebLink(_confirmationLink) : _confirmationLink, _volleyProvider.getRequestQueue());
                _confirmationLink = null;
            }
            playStream(false);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending dialog timeout, cancels the art lookup, and releases or destroys
        // each ad object before the superclass call.
        _handler.removeCallbacks(_prerollRunnable);
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (_tritonInterstitial != null) {
            _tritonInterstitial.release();
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }

        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.release();
        }

        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }

        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references makes callbacks that arrive after the view is gone stop at
        // the null checks in showPlaying, showStopped and checkMedia.
        super.onDestroyView();
        _displayTextView = null;
        _playButton = null;
        _progress = null;
        _selectStreamButton = null;
        _favoriteButton = null;
        _shareButton = null;
        _button1Container = null;
        _button2Container = null;
        _button3Container = null;
        _button4Container = null;
        _button5Container = null;
        _image = null;
        _topOverlay = null;
        _bottomOverlay = null;
        _audioPlayer9Container = null;
        _audioPlayer10PlayButtonBackground = null;
        _audioPlayer100ImageContainer = null;
        _audioPlayer100ButtonContainer = null;
        _audioPlayer100Image = null;
        _audioPlayer100RecentlyPlayed = null;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // On failure, null is passed on to onResponse, which then uses the stream's own image.
        Log.e(TAG, "Error loading album art link: " + volleyError.getMessage(), volleyError);
        onResponse(null);
    }

    public void onFavoriteClick(View view) {
        // Acts only while a song is known and the player is on. It toggles the song in SongManager
        // and mirrors the new state on the button.
        if (_lastSong == null || !_playButton.isSelected()) {
            return;
        }

        if (view.isSelected()) {
            _songManager.removeFavorite(_lastSong);
            view.setSelected(false);
        } else {
            _songManager.addFavorite(_lastSong);
            view.setSelected(true);
        }
    }

    @Override
    public void onPelrorioComplete(boolean success) {
        // The stream starts without a preroll whether the Pelrorio ad succeeded or not.
        Log.d(TAG, "onPelrorioComplete success = " + success);
        playStream(false);
    }

    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialClosed");
        // Starts the stream only if the interstitial had actually started; the error callback
        // handles ads that never did.
        if (_tritonPrerollStarted) {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialError(Interstitial interstitial, int errorCode) {
        Log.d(TAG, "onInterstitialError: " + Interstitial.debugErrorToStr(errorCode));
        // Try audio instead of video
        if (_tritonPrerollWasVideo) {
            AdRequestBuilder tritonAdBuilder = buildTritonAdRequestBuilder(false);
            if (tritonAdBuilder != null) {
                interstitial.showAd(tritonAdBuilder);
            } else {
                playStream(false);
            }
        } else {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialFinished(Interstitial interstitial) {
        // Only logs; the stream starts when the interstitial is closed.
        Log.d(TAG, "onInterstitialFinished");
    }

    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialStarted");
        _tritonPrerollStarted = true;
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        // The first list choice keeps the current autostart setting. Later choices force
        // autostart, so picking a stream plays it.
        if (_firstLoad) {
            _firstLoad = false;
        } else {
            _shouldAutoStart = true;
        }

        selectStream(which);
    }

    public final void onLocationReceived(@NonNull Location location) {
        // Stops further updates, stores the position and retries playStream with the saved preroll
        // choice. With locationLatLng now set, playStream skips the location step.
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() +
                ", Age: " + (System.currentTimeMillis() - location.getTime()));

        locationRequestActive = false;
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        playStream(locationCheckPreroll);
    }

    public void onPlayClick() {
        // A selected play button means playing, so a click stops playback and logs the stop.
        // Otherwise playback starts with a preroll, either now if the host reports its splash ad
        // complete, or later through the callback handed to it.
        if (_playButton.isSelected()) {
            audioManager.stop();
            logStreamEvent(null, false);
            showStopped();
        } else if (_featureSupportInterface.isSplashAdComplete(() -> playStream(true))) {
            playStream(true);
        }
    }

    @Override
    public void onPrerollDialogClosed() {
        // Cancels the dialog timeout and treats playback as still in preroll. The broadcast with
        // the stream's category, name and image is posted so it runs after the current callback
        // returns.
        _handler.removeCallbacks(_prerollRunnable);
        _isInPreroll = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                sendNowPlayingBroadcast(_currentStream.getCategoryName(), _currentStream.getName(), _currentStream.getImageLink());
            }
        });
    }

    public void onShareClick() {
        // Acts only while a song is known and the player is on. It shares the stream's alternate
        // link, or the store URL when the stream has none.
        if (_lastSong == null || !_playButton.isSelected()) {
            return;
        }

        String shareLink = _currentStream.getAlternateShareLink();
        if (TextUtils.isEmpty(shareLink)) {
            shareLink = _shareProvider.getStoreUrl();
        }

        String body = getString(R.string.player_share_format,
                _lastSong.getByLine(Locale.getDefault(), getString(R.string.player_by)), _currentStream.getName());

        _shareProvider.shareItem(new SimpleShareable(body, shareLink, false));
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause tpr = " + _tritonPrerollStarted);
        // Embedded ad views are paused along with the fragment and resumed in onResume.
        super.onPause();

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onPause();
        }

        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.onPause();
        }

        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
    }

    @Override
    public void onResponse(String imageUrl) {
        // Called with the found art URL, or with null from onErrorResponse; an empty URL falls
        // back to the stream image. The song is taken from _artworkLinkRequest, which is correct
        // because a newer request cancels the older one first and Volley delivers nothing for a
        // cancelled request.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = _currentStream.getImageLink();
        }

        if (_audioPlayer100Image != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .into(_audioPlayer100Image);
        } else if (_image != null) {
            _image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
        }

        Song song = _artworkLinkRequest.getSong();
        song.setImageLink(imageUrl);
        updateLastSong(song);
        sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), imageUrl);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume tpr = " + _tritonPrerollStarted);
        // Resumes the ad views, then handles a pending play-on-resume and any Triton interstitial
        // that started before the pause. Calling onInterstitialClosed here is harmless even if it
        // fires as well, since playStream clears the flag first.
        super.onResume();

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onResume();
        }

        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.onResume();
        }

        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }

        if (_playOnResume) {
            Log.d(TAG, "playOnResume true");
            _playOnResume = false;
            _shouldAutoStart = true;
            if (audioManager.isConnected()) {
                checkMedia();
            }
        }

        if (_tritonPrerollStarted) {
            onInterstitialClosed(_tritonInterstitial);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two flags are carried through the saved state; the rest of the preroll and
        // location state starts fresh.
        outState.putBoolean(CHECKED_PLAY_LIMIT, checkedPlayLimit);
        outState.putBoolean(TRITON_PREROLL_STARTED, _tritonPrerollStarted);
        Log.d(TAG, "onSaveInstanceState: checkedPlayLimit = " + checkedPlayLimit + ",  tpr = " + _tritonPrerollStarted);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop tpr = " + _tritonPrerollStarted);
        // Shows the play button as off, cancels queued preroll requests and stops any location
        // lookup, leaving locationRequestActive false.
        super.onStop();
        _playButton.setSelected(false);
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
        locationRequestActive = false;
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passes the advertising id and store URL to the audio manager, then restores the two
        // saved flags; both are false when there is no saved state.
        audioManager.setAdvertisingId(_featureSupportInterface.getAdvertisingId(true));
        audioManager.setStoreUrl(_shareProvider.getStoreUrl());

        checkedPlayLimit = savedInstanceState != null && savedInstanceState.getBoolean(CHECKED_PLAY_LIMIT);
        _tritonPrerollStarted = savedInstanceState != null && savedInstanceState.getBoolean(TRITON_PREROLL_STARTED);
        Log.d(TAG, "onViewCreated: checkedPlayLimit = " + checkedPlayLimit + ", tpr = " + _tritonPrerollStarted);

        // The location client is created only when some stream needs location and an activity is
        // attached.
        if (_feature.getStreams().stream().anyMatch(Stream::isLocationEnabled) &&
                getActivity() != null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void playAudioPreroll(String link, String dialogMessage, String confirmationLink, boolean disableDismissButton) {
        // An empty link goes straight to the stream; otherwise the preroll audio plays with the
        // stream's image. A dialog message is shown only while resumed and replaces any earlier
        // dialog. Its 15 s timeout is set only when the link was empty, since a preroll link sets
        // _isInPreroll.
        _didStartPreroll = false;

        if (TextUtils.isEmpty(link)) {
            playNoPreroll();
        } else {
            _isInPreroll = true;
            _prerollAudioLink = link;
            audioManager.playPreroll(_feature, _currentStream, link, "Audio Pre-roll", _currentStream.getImageLink());
        }

        // Stored after the branch above, so it is kept for the preroll's end whether or not audio
        // played.
        _confirmationLink = confirmationLink;

        if (!TextUtils.isEmpty(dialogMessage)) {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            if (isResumed()) {
                FeatureColors colors = _feature.getColors();
                _prerollDialogFragment = PrerollDialogFragment.newInstance(dialogMessage, disableDismissButton,
                        FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                        FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
                _prerollDialogFragment.setListener(this);
                _prerollDialogFragment.show(getChildFragmentManager(), TAG_PREROLL);
            } else {
                _prerollDialogFragment = null;
            }

            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15000);
            }
        }
    }

    @Override
    public void playDfpVideoPreroll(String link) {
        // Stops audio, sets no confirmation link and opens the video activity under request code
        // 2115; onActivityResult then restarts the stream.
        audioManager.stop();
        _confirmationLink = null;
        startActivityForResult(VideoPlayerActivity.createDfpVideoIntent(getContext(), link), 2115);
    }

    @Override
    public void playPelrorio() {
        // Without a Pelrorio helper, which selectStream creates only when a context exists,
        // playback continues with no preroll.
        if (pelrorioUtil != null) {
            pelrorioUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    @Override
    public void playNoPreroll() {
        // Clears both preroll flags so showStopped works again, then starts the stream.
        _didStartPreroll = false;
        _isInPreroll = false;
        playStream(false);
    }

    public final void playStream(boolean wantPreroll) {
        // The entry point for every start: play-limit prompt, location detour, preroll, then the
        // stream itself. Each of the first three may return early and call back into this method
        // later.
        Log.d(TAG, "playStream: checkedPlayLimit = " + checkedPlayLimit + ", checkPreroll = " + wantPreroll);
        // Cleared before anything else so a late onInterstitialClosed or onResume cannot start the
        // stream a second time.
        _tritonPrerollStarted = false;
        // The limit is checked only when it has not been passed yet and a registration client
        // exists. A null result means no prompt is needed.
        PlayLimitPrompt playLimitPrompt = !checkedPlayLimit && registrationClient != null ?
                registrationClient.checkAndIncrementPlay(false) : null;

        if (playLimitPrompt != null) {
            // An allowed play is remembered, so the replay from either dialog button skips the
            // check. An allowed prompt sets the flag, the button calls playStream, and that call
            // goes straight to the else branch; a refused prompt replays nothing.
            checkedPlayLimit = playLimitPrompt.isPlayAllowed();
            Log.d(TAG, "playStream: playLimitPrompt isPlayAllowed = " + checkedPlayLimit);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(playLimitPrompt.getMessage(),
                    playLimitPrompt.getSignUpButton(), playLimitPrompt.getSkipButton());
            dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                    if (playLimitPrompt.isPlayAllowed()) {
                        playStream(wantPreroll);
                    }
                    // The positive button also opens the registration feature when the host
                    // implements FeatureSupportInterface.
                    if (getContext() instanceof FeatureSupportInterface) {
                        registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
                    }
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                    if (playLimitPrompt.isPlayAllowed()) {
                        playStream(wantPreroll);
                    }
                }
            });
            // Cancelling the dialog is handled by AudioPlayerCallback, which is given the same
            // prompt and preroll choice.
            dialog.setAlertDialogFragmentCancelListener(new AudioPlayerCallback(this, playLimitPrompt, wantPreroll));
            dialog.show(getChildFragmentManager(), "alert");
        } else {
            // Leaving the prompt path ends any preroll state. The broadcast with nulls falls back
            // to the stream's own text and image.
            _isInPreroll = false;
            _prerollAudioLink = null;
            sendNowPlayingBroadcast(null, null, null);
            // networkAllowsPlay is true only on an unmetered Wi-Fi, WiMAX or Ethernet network, or
            // on a mobile network of one of the listed subtypes; a metered LTE link leaves it
            // false. It gates wifi-only prerolls and is passed on to the audio manager.
            boolean playingOnMobile = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
            boolean networkAllowsPlay = false;

            if (!playingOnMobile) {
                NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    switch (activeNetwork.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_ETHERNET:
                            networkAllowsPlay = true;
                            break;
                        case ConnectivityManager.TYPE_MOBILE: // mobile data
                            switch (activeNetwork.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    networkAllowsPlay = true;
                                    break;
                            }
                            break;
                    }
                }
            }

            // A location is sought only for a location-enabled stream, when the manifest declares
            // a permission, none has been received yet and no denial is recorded. With a
            // permission granted the lookup starts; otherwise the permission is requested if the
            // stream wants the prompt. In both cases this call returns, and playStream is called
            // again when the lookup ends.
            if (locationPermission != null && locationLatLng == null && !wasPermissionDenied) {
                if (_currentStream.isLocationEnabled()) {
                    Log.d(TAG, "in location permissions");
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        this.locationCheckPreroll = wantPreroll;
                        locationRequestActive = true;
                        showPlaying(true);
                        continueLocationUpdate();
                        return;
                    } else if (_currentStream.isPromptForLocation()) {
                        this.locationCheckPreroll = wantPreroll;
                        locationRequestActive = true;
                        showPlaying(true);
                        requestPermissionLauncher.launch(locationPermission);
                        return;
                    }
                }
            }

            Preroll prerollObj = _currentStream.getPreroll();

            // A preroll runs only when requested and configured, and only if it is allowed on any
            // network or the network passed the check above. A wifi-only preroll on metered data
            // is skipped and the stream plays.
            if (wantPreroll && prerollObj != null && (!prerollObj.isWifiOnly() || networkAllowsPlay)) {
                Log.d(TAG, "in preroll");
                showPlaying(false);
                // PrerollManager answers through one of the play*Preroll callbacks below.
                PrerollManager.doPreroll(prerollObj, _volleyProvider.getRequestQueue(), this);
            } else {
                // Reset so the next start checks the play limit again.
                checkedPlayLimit = false;
                // The received position is sent with the stream whenever one is known.
                StreamLocationParameters locationParams = locationLatLng != null
                        ? new StreamLocationParameters(_currentStream.getLatParam(), _currentStream.getLonParam(), locationLatLng)
                        : null;
                audioManager.playStream(_feature, _currentStream, networkAllowsPlay,
                        AudioPlayer.getStreamQuality(_sharedPreferences), locationParams);
                logStreamEvent(playingOnMobile, true);
            }

            // Autostart is used up whether a preroll or the stream started.
            _shouldAutoStart = false;
        }
    }

    @Override
    public void playTritonInterstitial() {
        // Without a Triton stream or a context there is no interstitial. The interstitial object
        // is made once and reused for later prerolls.
        if (_currentStream == null || !_currentStream.isTritonStream() || getContext() == null) {
            playNoPreroll();
        } else {
            AdRequestBuilder tritonAdBuilder = buildTritonAdRequestBuilder(true);

            if (tritonAdBuilder != null) {
                if (_tritonInterstitial == null) {
                    _tritonInterstitial = new Interstitial(getContext());
                    _tritonInterstitial.setListener(this);
                }
                _tritonInterstitial.showAd(tritonAdBuilder);
            } else {
                playNoPreroll();
            }
        }
    }

    @Override
    public void playVideoPreroll(String url, String confirmationLink) {
        // Stops the stream, keeps the confirmation link for onActivityResult and plays the video
        // under request code 2115.
        audioManager.stop();
        _confirmationLink = confirmationLink;
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class), 2115);
    }

    @Override
    public void playVideoWithLinkPreroll(String url, String btnLink, String btnText, boolean isExternal) {
        // Like a plain video preroll, but passes the button text to the player and keeps the
        // button link for onActivityResult; no confirmation link is set.
        audioManager.stop();
        _confirmationLink = null;
        _prerollButtonLink = btnLink;
        _isPrerollButtonLinkExternal = isExternal;
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class)
                .putExtra("com.jacobsmedia.BUTTON_TEXT", btnText), 2115);
    }

    @Override
    public void playXappPreroll(String link) {
        // This preroll kind starts the stream with no preroll.
        playNoPreroll();
    }

    @Override
    public void showFeatureContentFragment(@Nullable Fragment fragment, Feature.DetailDisplayType displayType) {
        // Replaces the player container in the child fragment manager, with back stack and slide
        // animations. A FeatureWithNav fragment becomes the primary navigation fragment, so its
        // own back stack is popped first.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_out_left, R.anim.slide_out_right);
        transaction.replace(R.id.feature_player_container, fragment);
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    public final void checkMedia() {
        // Syncs with the audio service. If something plays, the stream matching its URL becomes
        // current and its art and song are shown; otherwise the saved stream is selected, which
        // may autostart.
        if (_playButton == null) {
            return;
        }

        if (audioManager.isPlaying()) {
            final String streamUrl = audioManager.getStreamUrl();
            // Autostart is dropped because audio is already playing.
            _shouldAutoStart = false;

            List<Stream> streams = _feature.getStreams();

            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                // Location params are built per stream here, because any stream, not only the
                // current one, may be the one playing.
                StreamLocationParameters locationParams = locationLatLng != null && stream.isLocationEnabled()
                        ? new StreamLocationParameters(stream.getLatParam(), stream.getLonParam(), locationLatLng)
                        : null;

                if (audioManager.isMatchingStream(stream, streamUrl, locationParams)) {
                    _currentStreamIndex = i;
                    _currentStream = stream;
                    showPlaying(audioManager.isBuffering());

                    if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
                        if (_audioPlayer100Image != null) {
                            Glide.with(this)
                                    .load(_currentStream.getImageLink())
                                    .centerCrop()
                                    .into(_audioPlayer100Image);
                        } else if (_image != null) {
                            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                            _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    Song song = audioManager.getSong();

                    if (song != null) {
                        handleNewSong(song);
                    }

                    break;
                }
            }

            // If no stream matched but one was already current, it stays current and nothing is
            // selected.
            if (_currentStream == null) {
                selectStream(_currentStreamIndex);
            }
        } else {
            selectStream(_currentStreamIndex);
        }
    }

    public final void hideEmbededAds() {
        // Hides all embedded ad views and shows again the artwork view they covered.
        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.setVisibility(View.GONE);
        }
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }
        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }
        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.VISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    public final void showPlaying(boolean showProgress) {
        // Does nothing once detached or without a view. With progress, it shows the locating or
        // connecting text and the spinner. Without progress, it shows the song or the stream's
        // playing text and hides the spinner, but only when a stream is current.
        if (getActivity() == null || _playButton == null) {
            Log.d(TAG, "showPlaying: not running");
            return;
        }

        Log.d(TAG, "showPlaying: running");

        _playButton.setSelected(true);

        if (showProgress) {
            _displayTextView.setText(locationRequestActive ? R.string.player_status_locating : R.string.player_status_connecting);
            _progress.setVisibility(View.VISIBLE);
        } else {
            if (_currentStream != null) {
                _displayTextView.setText(_lastSong == null ? _currentStream.getPlayingDisplayText() : _lastSong.getByLine(Locale.getDefault(), getString(R.string.player_by)));
                _progress.setVisibility(View.GONE);
            }
        }
    }

    public final void showStopped() {
        // Skipped during a preroll so that preroll stops do not reset the player. Otherwise it
        // resets the ads, art lookup, artwork, text, song and favorite state.
        if (_isInPreroll || _playButton == null) {
            return;
        }
        hideEmbededAds();
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }
        _playButton.setSelected(false);
        if (_currentStream != null) {
            if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(_currentStream.getImageLink())
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                }
            }
            _displayTextView.setText(_currentStream.getStoppedDisplayText());
        }
        _progress.setVisibility(View.GONE);
        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
    }

    public final void sendNowPlayingBroadcast(String artist, String title, String imageUrl) {
        // Builds the now-playing text from artist and title: "A" and "B" give "A\nB", a single
        // part gives that part, and neither gives the stream's playing text. A missing image falls
        // back to the stream image. A current stream is required.
        String nowPlaying;

        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(title)) {
                nowPlaying = artist + "\n" + title;
            } else {
                nowPlaying = artist;
            }
        } else if (!TextUtils.isEmpty(title)) {
            nowPlaying = title;
        } else {
            nowPlaying = _currentStream.getPlayingDisplayText();
        }

        String stopped = _currentStream.getStoppedDisplayText();

        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = _currentStream.getImageLink();
        }

        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                AudioPlayerFragment.class.getName(), getArguments(), nowPlaying, stopped, imageUrl);
    }

    public final void logStreamEvent(Boolean playingOnMobile, boolean start) {
        // A null playingOnMobile is looked up now. Metered networks are logged as "Mobile Data"
        // and all others as "WiFi", and nothing is logged without a current stream.
        if (_currentStream != null) {
            if (playingOnMobile == null) {
                playingOnMobile = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
            }
            _eventTracker.logEvent(start ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP,
                    _currentStream.getName(), playingOnMobile ? "Mobile Data" : "WiFi");
        }
    }

    public final AdRequestBuilder buildTritonAdRequestBuilder(boolean isVideo) {
        // Returns null and clears the video flag unless the current stream is a Triton stream and
        // a context exists. Otherwise it builds a preroll request for video or audio, with
        // location tracking when either location permission is granted.
        Context context = getContext();

        if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
            _tritonPrerollWasVideo = false;
            return null;
        }

        _tritonPrerollWasVideo = isVideo;
        Stream.TritonValues triton = _currentStream.getTritonValues();

        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(context)
                .setHost(getString(R.string.triton_ad_host_format, triton.cmodDomain))
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", isVideo ? "video" : "audio")
                .addQueryParameter("stid", triton.tapId);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            adRequestBuilder.enableLocationTracking(true);
        }

        return adRequestBuilder;
    }

    // location parameters for the current stream, used when matching it against the playing stream
    private StreamLocationParameters getLocationParams() {
        // Callers must have a current stream; every shown caller checks for it first.
        return locationLatLng != null && _currentStream.isLocationEnabled()
            ? new StreamLocationParameters(_currentStream.getLatParam(),
                _currentStream.getLonParam(), locationLatLng)
            : null;
    }

    public final void selectStream(int index) {
        // The index must be valid for the feature's streams. The stream id is saved under the
        // per-feature key that onAttach reads back, and the song and favorite state are reset
        // before the stream's art is shown.
        _currentStreamIndex = index;
        _currentStream = _feature.getStreams().get(_currentStreamIndex);
        _sharedPreferences.edit()
                .putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), _currentStream.getId())
                .apply();

        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
            if (_audioPlayer100Image != null) {
                Glide.with(this)
                        .load(_currentStream.getImageLink())
                        .centerCrop()
                        .into(_audioPlayer100Image);
            } else if (_image != null) {
                _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }
        }

        // The Pelrorio helper is created lazily, once, and given the current stream's settings
        // on every selection of such a stream.
        if (_currentStream.getPreroll() != null && _currentStream.getPreroll().isPelrorio()) {
            if (pelrorioUtil == null && getContext() != null) {
                pelrorioUtil = new PelrorioUtil(getContext(), true, this);
            }
            if (pelrorioUtil != null) {
                pelrorioUtil.setSettings(_currentStream.getPreroll().getPelrorioSettings());
            }
        }

        // Switching streams while playing keeps playing, with a preroll. The splash check defers
        // the start until the host's splash ad completes; otherwise the player shows stopped.
        if (_shouldAutoStart || _playButton.isSelected()) {
            if (_featureSupportInterface.isSplashAdComplete(() -> playStream(true))) {
                playStream(true);
            }
        } else {
            showStopped();
        }
    }

    public final void addButton(final AudioPlayer.AudioPlayerButton buttonData, FrameLayout container, FeatureColors colors) {
        // Unknown types, and voice when the resource disables it, return without adding a view.
        // Otherwise the button is given no background, colored, and centered in the container as a
        // _buttonSize square.
        ColorableImageButton button = new ColorableImageButton(getActivity());

        switch (buttonData.type) {
            case 2: // buy song
                button.setImageResource(R.drawable.ic_player_buy);
                button.setOnClickListener(_buySongClickListener);
                button.setContentDescription(getString(R.string.player_buy_song));
                break;
            case 3: // mute
                button.setImageResource(R.drawable.ic_player_mute);
                button.setOnClickListener(_muteClickListener);
                button.setContentDescription(getString(R.string.player_mute));
                // The mute button starts selected when music is already muted.
                button.setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                break;
            case 5: // voice
                if (!getResources().getBoolean(R.bool.voice_enabled)) {
                    return;
                } else {
                    button.setImageResource(R.drawable.ic_player_voice);
                    button.setOnClickListener(_voiceClickListener);
                    button.setContentDescription(getString(R.string.player_voice));
                }
                break;
            case 4: // info
                button.setImageResource(R.drawable.ic_player_info);
                button.setOnClickListener(_infoClickListener);
                button.setContentDescription(getString(R.string.player_info));
                break;
            case 1: // select stream
                switch (buttonData.icon) {
                    case 2:
                        button.setImageResource(R.drawable.ic_player_streams_2);
                        break;
                    case 3:
                        button.setImageResource(R.drawable.ic_player_streams_3);
                        break;
                    case 4:
                        button.setImageResource(R.drawable.ic_player_streams_4);
                        break;
                    case 5:
                        button.setImageResource(R.drawable.ic_player_streams_5);
                        break;
                    default:
                        button.setImageResource(R.drawable.ic_player_streams);
                        break;
                }
                button.setOnClickListener(_selectStreamClickListener);
                button.setContentDescription(getString(R.string.player_select_stream));
                break;
            default:
                return;
        }

        button.setBackground(null);
        button.setColors(colors);
        container.addView(button, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
    }

    public final View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {
        // Opens a list of stream names; the choice arrives in onListItemSelected.
        @Override
        public void onClick(View v) {
            if (_streamNames == null) {
                List<Stream> streams = _feature.getStreams();
                _streamNames = new String[streams.size()];

                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i).getName();
                }
            }

            ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.player_select_stream, _streamNames, true);
            dialog.setListDialogFragmentListener(AudioPlayerFragment.this);
            dialog.show(getChildFragmentManager(), "list");
        }
    };

    /**
     * Buy-song buttons get a listener that does nothing.
     */
    public final View.OnClickListener _buySongClickListener = v -> { };

    public final View.OnClickListener _muteClickListener = new View.OnClickListener() {
        // Toggles the button and sets the system music stream mute to match it.
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            _systemAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, v.isSelected());
        }
    };

    public final View.OnClickListener _voiceClickListener = new View.OnClickListener() {
        // Opens free-form speech recognition; the result comes back under
        // Constants.REQUEST_CODE_VOICE_REC.
        public void onClick(View v) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt));
            startActivityForResult(intent, Constants.REQUEST_CODE_VOICE_REC);
        }
    };

    public final View.OnClickListener _infoClickListener = new View.OnClickListener() {
        // Acts only with a song and the player on. It logs an info-button event when the stream
        // carries its extra info link, then opens the song's info link, if any, in a
        // WebLinkFragment inside FragmentContainerActivity.
        public void onClick(View v) {
            if (_lastSong == null || !_playButton.isSelected()) {
                return;
            }
            if (_currentStream != null && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
            }
            if (!TextUtils.isEmpty(_lastSong.getInfoLink())) {
                FeatureColors colors = _feature.getColors();
                Bundle args = WebLinkFragment.createArguments(_lastSong.getInfoLink(),
                        colors.getBackground(),
                        colors.getForeground());
                startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args));
            }
        }
    };

    public final void updateLastSong(Song song) {
        // Stores the song and shows its text. Triton streams join artist and title with " - ", or
        // with a newline for SMALL_WITH_ALBUM_ART; other streams use their delimiter padded with
        // spaces, artist first or title first. Artist "X", title "Y", delimiter "/" and artist
        // first give "X / Y", and a missing part leaves the other alone.
        _lastSong = song;

        String songString;
        String artistName = song.getArtistName();
        String songTitle = song.getTitle();

        if (!TextUtils.isEmpty(artistName)) {
            if (!TextUtils.isEmpty(songTitle)) {
                if (_currentStream.isTritonStream()) {
                    songString = artistName + (_feature.getPlayerSize() != AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? " - " : "\n") + songTitle;
                } else {
                    String delim = _feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : String.format(" %s ", _currentStream.getMetadataDelimiter());
                    if (_currentStream.isArtistFirst()) {
                        songString = artistName + delim + songTitle;
                    } else {
                        songString = songTitle + delim + artistName;
                    }
                }
            } else {
                songString = artistName;
            }
        } else {
            songString = songTitle;
        }

        if (_displayTextView != null) {
            _displayTextView.setText(songString);
        }

        if (_favoriteButton != null) {
            _favoriteButton.setSelected(_songManager.isFavorite(song));
        }
    }

    public final void handleNewSong(Song song) {
        // Hides ads and cancels any pending art lookup. A null song only refreshes the playing
        // text. With album art on, a song without an image link starts a lookup that finishes in
        // onResponse or onErrorResponse, while one with a link is shown at once. Without album
        // art, the stream image stands in.
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (song == null) {
            showPlaying(false);
        } else if (_currentStream.isHasAlbumArt()) {
            if (TextUtils.isEmpty(song.getImageLink())) {
                _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(song.getImageLink())
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                }
                updateLastSong(song);
                sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
            }
        } else {
            if (TextUtils.isEmpty(song.getImageLink())) {
                song.setImageLink(_currentStream.getImageLink());
            }
            updateLastSong(song);
            sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
        }
    }

    /**
     * Registered in a field initializer, which runs before the fragment is created, as
     * registerForActivityResult requires. Any granted permission starts the lookup; if none was
     * granted, a denial is recorded and the stream plays without location.
     */
    public final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                for (boolean grantResult : result.values()) {
                    if (grantResult) {
                        locationRequestActive = true;
                        showPlaying(true);
                        continueLocationUpdate();
                        return;
                    }
                }

                locationRequestActive = false;
                wasPermissionDenied = true;
                playStream(locationCheckPreroll);
            });

    public final void continueLocationUpdate() {
        // Clears earlier updates, then asks for a single balanced-power fix after checking the
        // location settings. When the settings are met, updates go to locationCallback; a settings
        // failure or a missing client counts as a denial, and the stream plays without location.
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(500L)
                    .setFastestInterval(500L)
                    .setNumUpdates(1);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(builder.build());
            result.addOnCompleteListener(requireActivity(), task -> {
                try {
                    task.getResult(ApiException.class);
                    // All location settings are satisfied, so location can be requested.
                    fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
                } catch (ApiException exception) {
                    Log.e(TAG, "location settings not satisfied", exception);
                    locationRequestActive = false;
                    wasPermissionDenied = true;
                    playStream(locationCheckPreroll);
                }
            });
        } else {
            Log.d(TAG, "continueLocationUpdate with null location client");
            locationRequestActive = false;
            wasPermissionDenied = true;
            playStream(locationCheckPreroll);
        }
    }

    /**
     * Passes the last location to onLocationReceived. If location becomes unavailable while a
     * lookup is active, it gives up, records a denial and plays the stream without location.
     */
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Log.d(TAG, "onLocationResult: " + locationResult);
            if (locationResult.getLastLocation() != null) {
                onLocationReceived(locationResult.getLastLocation());
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability: " + locationAvailability);
            if (!locationAvailability.isLocationAvailable()) {
                Log.d(TAG, "location unavailable");
                if (locationRequestActive) {
                    locationRequestActive = false;
                    wasPermissionDenied = true;
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    playStream(locationCheckPreroll);
                }
            }
        }
    };
}
