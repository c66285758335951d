/*
 * Runs an audio player screen for a queue of feed items, either as a full-screen player or as a
 * mini player over the feed list. The queue and the selected index live in a ViewModel so they
 * survive recreation. selectItem fills the views, the favorite and download state and the
 * now-playing broadcast, then either starts playback or waits. Before playback starts, a
 * registration play-limit check and an optional pre-roll ad may run. An AudioManager subclass
 * reports playback changes back into the play button, the spinner and a one-second position
 * ticker. A bound DownloadService and local broadcasts keep the download, favorite and autoplay
 * controls in sync.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both the SeekBar and the Slider listener because each layout may carry either
 * control. It is also the DownloadService listener, the click target of the download progress
 * ring, and the listener that hears when a pre-roll finishes.
 */
public class AudioFeedPlayerFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener, Slider.OnChangeListener, DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, PelrorioUtil.PelrorioListener {
    /**
     * ARG_FEATURE and ARG_FULL_SCREEN are read both from fragment arguments and from saved state.
     * onSaveInstanceState writes them back under the same keys.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String ARG_ITEMS = "com.quavaren.wallaby.Items";
    private static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    private static final String ARG_FULL_SCREEN = "com.quavaren.wallaby.FullScreen";
    private static final String ARG_PLAY_ON_CREATE = "com.quavaren.wallaby.PlayOnCreate";
    /**
     * Local broadcast action for a deleted download. Its DOWNLOAD_FILENAME extra is compared with
     * the current download's file name in _changeReceiver.
     */
    private static final String DOWNLOAD_DELETED = "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED";
    private static final String DOWNLOAD_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    private AudioManager audioManager;
    /**
     * True once the audio manager holds this item as playing, buffering or paused. onPlayClick
     * uses it to choose between resuming with play() and reloading with playPodcast. Seeking is
     * ignored while it is false.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Position in ms to seek to when a reload reaches STATE_PLAYING. It is applied once and then
     * reset to 0.
     */
    private long _restartPosition = 0;
    /**
     * Last position read by updateTime. selectItem resets it to 0, and onPlayClick copies it into
     * _restartPosition.
     */
    private long _lastPosition = 0;
    /**
     * Starts as an immutable empty set. onServiceConnected replaces it with a mutable ArraySet
     * before it registers the listener, so the add and remove calls in the download callbacks only
     * ever run on that ArraySet.
     */
    private Set<String> _activeDownloads = Collections.emptySet();

    /**
     * The selected feed item, set only by selectItem. It stays null until the first selection, and
     * onPlayClick returns early while it is null.
     */
    private FeedItem _item;
    private AudioRssFeed _feature;
    private boolean _isFullScreen;

    private FeedItemsViewModel _feedItemsViewModel;
    private AudioFeedScrollerFragment _scrollerFragment;
    private SharedPreferences _sharedPreferences;
    private DownloadManager _downloadManager;
    private FavoriteManager _favoriteManager;
    /**
     * Download record for _item, or null when there is none. The download callbacks match its
     * fileName against the URL they report.
     */
    private DownloadManager.Download _download;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    private DownloadService _downloadService;
    private ProgressRingController _downloadProgressController;
    private SimpleDateFormat _dateFormat;

    private View _progress;
    private ColorableImageButton _playButton;
    private SeekBar _seekBar;
    private Slider _sliderV5;
    private TextView _title;
    private TextView _time;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _shareButton;
    private Button _autoplayButton;
    private ColorableImageButton _autoplayButtonV5;
    private Button _downloadButton;
    private ColorableImageButton _downloadButtonV5;
    private View _downloadProgressContainer;
    private View _playerTop;
    private View _playerBottom;
    private TextView _speedButton;
    private ColorableImageButton _rewindButton;
    private ColorableImageButton _forwardButton;
    private TextView _featureTitle;
    private TextView _subtitle;
    private TextView _date;
    private TextView _author;
    private NetworkImageView _image;
    private ImageView _overlay;
    private ColorableImageButton _previousButton;
    private ColorableImageButton _nextButton;
    private TextView _remainingTime;
    /**
     * Loaded from preferences with a default of 1. The speed button toggles it between exactly 1
     * and 2.
     */
    private float _playbackSpeed;
    private boolean _autoplay;

    /**
     * Wall-clock time in ms when the last pre-roll ad was started. 0 means no ad has run in this
     * fragment instance.
     */
    private long pelrorioLastPlayed;
    /**
     * Set true when a play-limit prompt allows play, so the selectItem call the dialog makes skips
     * a second checkAndIncrementPlay. It is reset to false once playback goes ahead.
     */
    private boolean checkedPlayLimit;

    private PelrorioSettings pelrorioSettings;
    private PelrorioUtil pelrorioUtil;
    private RegistrationClient registrationClient;

    /**
     * Creates a new fragment instance.
     *
     * @param feature       AudioRssFeed object.
     * @param items         ArrayList of FeedItem objects to use as the play queue.
     * @param selectedIndex Position of the FeedItem to initially select for playback. Index
     *                      must be a valid position in the items ArrayList.
     * @param fullScreen    true to display the full screen player, false to display the mini
     *                      player that hovers over the feature fragment.
     * @param playOnCreate  true to initiate playback as soon as the fragment is created, false
     *                      to only change the selection and playback manually.
     * @return an AudioFeedPlayerFragment instance.
     */
    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean fullScreen, boolean playOnCreate) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        fragment.setArguments(makeArguments(feature, items, selectedIndex, fullScreen, playOnCreate));
        return fragment;
    }

    /**
     * Creates a bundle package of arguments that can be passed as an intent extra or fragment
     * argument to display an AudioFeedPlayerFragment.
     *
     * @param feature       AudioRssFeed object.
     * @param items         ArrayList of FeedItem objects to use as the play queue.
     * @param selectedIndex Position of the FeedItem to initially select for playback. Index
     *                      must be a valid position in the items ArrayList.
     * @param fullScreen    true to display the full screen player, false to display the mini
     *                      player that hovers over the feature fragment.
     * @param playOnCreate  true to initiate playback as soon as the fragment is created, false
     *                      to only change the selection and playback manually.
     * @return Bundle of arguments.
     */
    public static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean fullScreen, boolean playOnCreate) {
        // Capacity 5 matches the five keys put below.
        Bundle args = new Bundle(5);
        args.putParcelable(ARG_FEATURE, feature);
        args.putParcelableArrayList(ARG_ITEMS, items);
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        args.putBoolean(ARG_FULL_SCREEN, fullScreen);
        args.putBoolean(ARG_PLAY_ON_CREATE, playOnCreate);
        return args;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment. Arguments are
     * supplied through setArguments instead.
     */
    public AudioFeedPlayerFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each cast throws if the host activity lacks that interface. The catch rethrows with a
        // message naming all four interfaces required.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, EventTrackerInterface, and FeatureSupportInterface");
        }

        // Every callback compares audioManager.getStreamUrl() with the selected item's media link.
        // Playback of any other stream is never shown as this item's state.
        audioManager = new AudioManager(context, this) {
            @Override
            public void onConnected() {
                Log.d("AudioFeedPlayerFragment", "onConnected");
                if (_item != null) {
                    String playing = audioManager.getStreamUrl();
                    // A null stream URL never equals the media link, so when nothing is loaded the
                    // views keep the state they already have.
                    if (_item.getMediaLink().equals(playing)) {
                        if (audioManager.isPlaying()) {
                            _isMediaInitialized = true;
                            showPlaying(audioManager.isBuffering());
                        } else {
                            // A paused stream still counts as loaded, so the next play click
                            // resumes it. Any other stopped state forces a reload through
                            // playPodcast.
                            _isMediaInitialized = audioManager.isPaused();
                            showStopped();
                            if (_isMediaInitialized) {
                                updateTime();
                            }
                        }
                    }
                }
            }

            @Override
            public void onMediaIdChanged() {
                // When the audio manager moves to another stream, such as the next episode under
                // autoplay, the queue is searched for the item whose media link matches. That item
                // is selected without starting playback again. If there is no match or the URL is
                // null, the player only shows stopped.
                String currentMediaId = audioManager.getStreamUrl();
                Log.d("AudioFeedPlayerFragment", "onMediaIdChanged: " + currentMediaId);
                if (currentMediaId != null && _feedItemsViewModel != null && _feedItemsViewModel.items != null) {
                    int count = _feedItemsViewModel.items.size();
                    for (int i = 0; i < count; i++) {
                        if (currentMediaId.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
                            selectItem(i, false);
                            return;
                        }
                    }
                }

                showStopped();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d("AudioFeedPlayerFragment", "onPlaybackStateChanged: " + state);
                // The else branch handles the case where another stream owns playback. It clears
                // _isMediaInitialized so the next play click reloads this item instead of
                // resuming.
                if (_item != null && _item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // Seeking only after playback has begun means a reload from
                            // onPlayClick continues at the saved position. Resetting to 0 stops
                            // later STATE_PLAYING events from jumping back there.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                            // Buffering and seeking states count as loaded but show the progress
                            // spinner instead of starting the ticker.
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                        default:
                            break;
                    }
                } else {
                    _isMediaInitialized = false;
                    showStopped();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment, so its items and selectedIndex persist across
        // configuration changes while the fragment object is rebuilt.
        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);

        // Take items from the arguments unless the ViewModel already holds them
        if (_feedItemsViewModel.items == null) {
            Bundle args = getArguments();
            if (args != null) {
                _feedItemsViewModel.items = args.getParcelableArrayList(ARG_ITEMS);
                _feedItemsViewModel.selectedIndex = args.getInt(ARG_SELECTED_INDEX);
            }
        }

        Context context = getActivity();
        // Saved state is used when it holds the feature key, which onSaveInstanceState always
        // writes. Otherwise the original arguments supply the feature and the full-screen flag.
        Bundle arguments = savedInstanceState != null && savedInstanceState.containsKey(ARG_FEATURE)
                ? savedInstanceState : getArguments();
        if (arguments != null && context != null) {
            _feature = arguments.getParcelable(ARG_FEATURE);
            _isFullScreen = arguments.getBoolean(ARG_FULL_SCREEN);
            // Favorites are tracked per feature id, matching the broadcast action registered in
            // onStart.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            _downloadManager = DownloadManager.getInstance(context);
            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // These two preference keys are the same ones written by setAutoplay and by the speed
            // button listener.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
            _playbackSpeed = _sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1);

            pelrorioSettings = this._feature.getPelrorioSettings();
            // pelrorioUtil is only created when the feature has settings for it. Whether it is
            // non-null decides if playback goes through doPreRoll.
            if (pelrorioSettings != null && getContext() != null) {
                pelrorioUtil = new PelrorioUtil(getContext(), true , this);
                pelrorioUtil.setSettings(pelrorioSettings);
            }
        }

        // Ensure scroller fragment is updated to reflect latest item list and
        // current position (i.e. after rotation)
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("AudioFeedPlayerFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // On first creation, with no arguments the item plays at once. With arguments,
        // playOnCreate decides, defaulting to true. A recreated fragment does not start playback.
        selectItem(_feedItemsViewModel.selectedIndex, savedInstanceState == null
                && (getArguments() == null || getArguments().getBoolean(ARG_PLAY_ON_CREATE, true)));

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout chosen here decides which optional views exist. Lookups that a layout lacks
        // return null, which is why most later view accesses are null-checked.
        int layout = _isFullScreen ? R.layout.fragment_audio_player_full : R.layout.fragment_audio_player_mini;
        View rootView = inflater.inflate(layout, container, false);

        // Disable user interaction to views behind player
        rootView.setOnTouchListener((v, event) -> true);

        // _progress, _playButton, _title, _time, _favoriteButton and _shareButton are used without
        // null checks here and in selectItem, so both layouts must contain them.
        _progress = rootView.findViewById(R.id.progress);
        _playButton = rootView.findViewById(R.id.play);
        _seekBar = rootView.findViewById(R.id.seek_bar);
        _sliderV5 = rootView.findViewById(R.id.slider);
        _title = rootView.findViewById(R.id.title);
        _time = rootView.findViewById(R.id.time);
        _favoriteButton = rootView.findViewById(R.id.favorite);
        _shareButton = rootView.findViewById(R.id.share);
        _autoplayButton = rootView.findViewById(R.id.autoplay);
        _autoplayButtonV5 = rootView.findViewById(R.id.autoplay_v5);
        _downloadButton = rootView.findViewById(R.id.download);
        _downloadButtonV5 = rootView.findViewById(R.id.download_v5);
        _downloadProgressContainer = rootView.findViewById(R.id.download_progress_container);
        _playerTop = rootView.findViewById(R.id.player_top);
        _playerBottom = rootView.findViewById(R.id.player_bottom);
        _speedButton = rootView.findViewById(R.id.speed);
        _rewindButton = rootView.findViewById(R.id.rewind);
        _forwardButton = rootView.findViewById(R.id.forward);
        _featureTitle = rootView.findViewById(R.id.audio_feature_title);
        _subtitle = rootView.findViewById(R.id.subtitle);
        _date = rootView.findViewById(R.id.date);
        _author = rootView.findViewById(R.id.author);
        _image = rootView.findViewById(R.id.image);
        _overlay = rootView.findViewById(R.id.image_overlay);
        _previousButton = rootView.findViewById(R.id.previous);
        _nextButton = rootView.findViewById(R.id.next);
        _remainingTime = rootView.findViewById(R.id.remain_time);

        // getColorOrDefault falls back to black text on a white background when the feature
        // defines no colors.
        FeatureColors colors = _feature.getColors();
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        rootView.setBackgroundColor(background);
        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);

        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(this);
            // Progress is kept in thousandths of the duration. For example, 250 on a 200000 ms
            // episode means 50000 ms.
            _seekBar.setMax(1000);

            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }

        if (_sliderV5 != null) {
            _sliderV5.addOnChangeListener(this);
            _sliderV5.setValueTo(1000);
            // The label converts a slider value back to time. Value 500 on a 3600000 ms episode
            // gives 3600000 * 500 / 1000 = 1800000 ms, which is then formatted.
            _sliderV5.setLabelFormatter(value -> Formats.formatTime(audioManager.getDuration() * (long) value / 1000L));
            ColorStateList foregroundColorList = ColorStateList.valueOf(foreground);
            // The inactive track and halo use the foreground color at 24% alpha: (int) (255 *
            // 0.24) = 61.
            ColorStateList inactiveColorList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, (int) (255f * 0.24f)));

            _sliderV5.setThumbTintList(foregroundColorList);
            _sliderV5.setHaloTintList(inactiveColorList);
            _sliderV5.setTrackActiveTintList(foregroundColorList);
            _sliderV5.setTrackInactiveTintList(inactiveColorList);
        }

        if (_speedButton != null) {
            _speedButton.setTextColor(colors.getButtonBackground());
            // Any speed above 1 shows the 2x label. A stored speed of 1 shows 1x.
            _speedButton.setText(_playbackSpeed > 1 ? R.string.speed_2x_label : R.string.speed_1x_label);
        }

        if (_rewindButton != null) {
            // Only skips of 30 and 60 seconds have their own icon, and any other value shows the
            // 10-second icon. onRewindClick still seeks by the actual configured number of
            // seconds.
            switch (_feature.getRewindSkip()) {
                case 30:
                    _rewindButton.setImageResource(R.drawable.baseline_replay_30_24);
                    break;
                case 60:
                    _rewindButton.setImageResource(R.drawable.baseline_replay_60_24);
                    break;
                default:
                    _rewindButton.setImageResource(R.drawable.baseline_replay_10_24);
            }
            _rewindButton.setColors(colors);
        }

        if (_forwardButton != null) {
            switch (_feature.getForwardSkip()) {
                case 30:
                    _forwardButton.setImageResource(R.drawable.baseline_forward_30_24);
                    break;
                case 60:
                    _forwardButton.setImageResource(R.drawable.baseline_forward_60_24);
                    break;
                default:
                    _forwardButton.setImageResource(R.drawable.baseline_forward_10_24);
            }
            _forwardButton.setColors(colors);
        }

        if (_autoplayButton != null) {
            _autoplayButton.setTextColor(colors.getButtonText());
            _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        }

        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setColors(colors);
        }

        // Called with the current value, so it only syncs the buttons and the audio manager. No
        // preference write happens because the value is unchanged.
        setAutoplay(_autoplay);

        if (_downloadButton != null) {
            if (_feature.hasDownload()) {
                _downloadButton.setTextColor(colors.getButtonText());
                _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                // In the layout with the text buttons, hiding the download option means hiding the
                // second child of the autoplay button's parent.
                ViewGroup autoplayWrapper = (ViewGroup) _autoplayButton.getParent();
                autoplayWrapper.getChildAt(1).setVisibility(View.GONE);
            }
        }

        if (_downloadButtonV5 != null) {
            if (_feature.hasDownload()) {
                _downloadButtonV5.setColors(colors);
            } else {
                // INVISIBLE keeps the slot in the full-screen layout, while GONE collapses it in
                // the mini player.
                _downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
            }
        }

        // The ring shows download percent on a scale of 0 to 100. Clicks on it reach
        // onClick(ProgressRingController), which offers to cancel the download.
        _downloadProgressController = new ProgressRingController(
                _downloadProgressContainer,
                R.id.downloadProgress,
                R.id.downloadText,
                true
        );
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(foreground);
        _downloadProgressController.setProgressColors(
                colors.getButtonText().getDefaultColor(),
                colors.getButtonDisabled()
        );
        _downloadProgressController.setOnClickListener(this);

        // The mini player paints its top and bottom bars in the button-normal color, defaulting to
        // black. The else branch configures the views that only the full-screen layout has.
        if (!_isFullScreen) {
            int colorButtonNormal = FeatureColors.getColorOrDefault(
                    colors.getButtonNormal(), Color.BLACK);

            if (_playerTop != null) {
                _playerTop.setBackgroundColor(colorButtonNormal);
            }

            if (_playerBottom != null) {
                _playerBottom.setBackgroundColor(colorButtonNormal);
            }
        } else {
            if (_featureTitle != null) {
                _featureTitle.setTextColor(foreground);
                _featureTitle.setText(_feature.getName());
            }

            XmlTagSettings titleSettings = _feature.getTitleTag();
            // The title is shown in full screen only when the feed's title tag is marked as
            // in-content.
            if (titleSettings == null || !titleSettings.isInContent) {
                _title.setVisibility(View.GONE);
            }

            if (_subtitle != null) {
                XmlTagSettings subtitleSettings = _feature.getSubtitleTag();
                if (subtitleSettings != null && subtitleSettings.isInContent) {
                    _subtitle.setTextColor(foreground);
                } else {
                    _subtitle.setVisibility(View.GONE);
                }
            }

            if (_date != null) {
                XmlTagSettings dateSettings = _feature.getDateTag();
                if (dateSettings != null && dateSettings.isInContent) {
                    // _dateFormat is only created here, so outside full screen, or without a date
                    // tag, selectItem never sets a date.
                    _dateFormat = new SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault());
                    _date.setTextColor(foreground);
                } else {
                    _date.setVisibility(View.GONE);
                }
            }

            if (_author != null) {
                XmlTagSettings authorSettings = _feature.getAuthorTag();
                if (authorSettings != null && authorSettings.isInContent) {
                    _author.setTextColor(foreground);
                } else {
                    _author.setVisibility(View.GONE);
                }
            }

            if (_image != null) {
                _image.setScaleType(_feature.isImageScaleFill()
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.CENTER_INSIDE
                );
            }

            if (_overlay != null) {
                _overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            }

            if (_previousButton != null) {
                _previousButton.setColors(colors);
            }

            if (_nextButton != null) {
                _nextButton.setColors(colors);
            }

            if (_remainingTime != null) {
                _remainingTime.setTextColor(foreground);
            }
        }


        if (_playButton != null) {
            _playButton.setOnClickListener(v -> onPlayClick());
        }

        if (_previousButton != null) {
            _previousButton.setOnClickListener(v -> onPreviousClick());
        }

        if (_nextButton != null) {
            _nextButton.setOnClickListener(v -> onNextClick());
        }

        if (_autoplayButton != null) {
            _autoplayButton.setOnClickListener(v -> onAutoplayClick());
        }

        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setOnClickListener(v -> onAutoplayClickV5());
        }

        if (_downloadButton != null) {
            _downloadButton.setOnClickListener(v -> onDownloadClick());
        }

        if (_downloadButtonV5 != null) {
            _downloadButtonV5.setOnClickListener(v -> onDownloadClickV5());
        }

        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(v -> onFavoriteClick(v));
        }

        if (_shareButton != null) {
            _shareButton.setOnClickListener(v -> onShareClick());
        }

        if (_speedButton != null) {

            // Toggles between 1 and 2, applies the new speed to the audio manager at once and
            // persists it for the next fragment.
            _speedButton.setOnClickListener(v -> {
                if (_playbackSpeed > 1) {
                    if (_speedButton != null)
                        _speedButton.setText(R.string.speed_1x_label);
                    _playbackSpeed = 1;
                } else {
                    if (_speedButton != null)
                        _speedButton.setText(R.string.speed_2x_label);
                    _playbackSpeed = 2;
                }

                audioManager.setPlaybackSpeed(_playbackSpeed);

                if (_sharedPreferences != null) {
                    _sharedPreferences.edit()
                            .putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed)
                            .apply();
                }
            });
        }

        if (_rewindButton != null) {
            _rewindButton.setOnClickListener(v -> onRewindClick());
        }

        if (_forwardButton != null) {
            _forwardButton.setOnClickListener(v -> onForwardClick());
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        if (context != null) {
            // Binding happens only for features with downloads. Progress callbacks start once
            // _downloadServiceConnection connects.
            connectDownloadService(context);

            // Register favorite and download deletion events to keep the buttons in sync
            IntentFilter filter = new IntentFilter();
            if (_feature.hasFavorite()) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                filter.addAction(DOWNLOAD_DELETED);
            }

            // LocalBroadcastManager registration is skipped when the feature has neither favorites
            // nor downloads.
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }

            AppSettingsCommon.registerSettingChangeReceiverForSetting(
                    context,
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO,
                    _settingChangedReceiver
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getActivity();
        if (context != null) {
            // Removes the listener before unbinding and clears the reference, so the download
            // callbacks and the cancel action see no service while stopped.
            if (_downloadService != null) {
                _downloadService.removeDownloadServiceListener(this);
                context.unbindService(_downloadServiceConnection);
                _downloadService = null;
            }

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            // LocalBroadcastManager ignores a receiver that was never registered, which covers the
            // case where onStart added no actions.
            broadcastManager.unregisterReceiver(_changeReceiver);
            broadcastManager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references after the view is destroyed matters because audio manager
        // callbacks can still arrive; showStopped checks _playButton for null for this reason.
        _progress = null;
        _playButton = null;
        _seekBar = null;
        _sliderV5 = null;
        _title = null;
        _time = null;
        _favoriteButton = null;
        _shareButton = null;
        _autoplayButton = null;
        _autoplayButtonV5 = null;
        _downloadButton = null;
        _downloadButtonV5 = null;
        _downloadProgressContainer = null;
        _playerTop = null;
        _playerBottom = null;
        _speedButton = null;
        _rewindButton = null;
        _forwardButton = null;
        _featureTitle = null;
        _subtitle = null;
        _date = null;
        _author = null;
        _image = null;
        _overlay = null;
        _previousButton = null;
        _nextButton = null;
        _remainingTime = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the position ticker so it cannot keep reposting after the fragment is gone, and
        // releases the pre-roll helper when one exists.
        _downloadManager.close();
        _handler.removeCallbacks(_playerUpdater);
        if (this.pelrorioUtil != null) {
            this.pelrorioUtil.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the feature and the full-screen flag are saved here. The queue and the selection
        // survive in the ViewModel instead.
        outState.putParcelable(ARG_FEATURE, _feature);
        outState.putBoolean(ARG_FULL_SCREEN, _isFullScreen);
    }

    /**
     * @param selectedIndex The position of the FeedItem in the play queue that should
     *                      be selected and played.
     */
    public void setSelectedItem(int selectedIndex) {
        // Selecting through this method always starts playback, subject to the play limit and the
        // pre-roll.
        selectItem(selectedIndex, true);
    }

    /**
     * Resets the play queue to the provided items and selects the specific item
     * for playback.
     *
     * @param items         New list of items to use for the play queue.
     * @param selectedIndex Position of the item that should be played.
     */
    public void setItems(ArrayList<FeedItem> items, int selectedIndex) {
        // The queue is replaced before selection, so an index outside the new list falls back to
        // 0.
        _feedItemsViewModel.items = items;
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(items);
        }

        selectItem(selectedIndex, true);
    }

    /**
     * May be called before onCreate, when the ViewModel does not exist yet. In that case onCreate
     * pushes the items and the selection to the scroller instead.
     */
    public void setScrollerFragment(AudioFeedScrollerFragment scrollerFragment) {
        _scrollerFragment = scrollerFragment;
        if (_scrollerFragment != null && _feedItemsViewModel != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    private void connectDownloadService(Context context) {
        // The matching unbind happens in onStop, and only once the connection has delivered a
        // service.
        if (_feature.hasDownload()) {
            Intent downloadServiceIntent = new Intent(context, DownloadService.class);
            context.bindService(downloadServiceIntent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void onFavoriteClick(View v) {
        // The button's selected state, not a manager query, decides whether to remove or add.
        // _changeReceiver keeps that state aligned when favorites change elsewhere.
        boolean isFavorite = v.isSelected();
        if (isFavorite) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    public void onAutoplayClick() {
        // Flips the setting locally, then broadcasts it so other screens follow. If this
        // fragment's own receiver hears it back, setAutoplay sees no change and skips the
        // preference write.
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onAutoplayClickV5() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    /**
     * Updates whichever autoplay buttons exist and the audio manager on every call. The preference
     * is written only when the value actually differs from _autoplay.
     */
    private void setAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }

        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setSelected(autoplay);
        }


        audioManager.setAutoPlay(autoplay);

        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit()
                        .putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay)
                        .apply();
            }
        }
    }

    public void onShareClick() {
        _shareProvider.shareItem(_item);
    }

    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoplay = AppSettingsCommon.getBooleanBroadcastValueForSetting(
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO,
                    intent
            );

            // A null value means the broadcast carried no autoplay setting, so it is ignored.
            if (autoplay != null) {
                setAutoplay(autoplay);
            }
        }
    };

    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            _downloadService = ((DownloadService.LocalBinder) iBinder).getService();
            // Takes a mutable snapshot of the downloads already running. selectItem checks this
            // set to tell an in-progress download from a finished one.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped here. Listener removal and unbinding are left to
            // onStop.
            _downloadService = null;
        }
    };

    private final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DOWNLOAD_DELETED.equals(intent.getAction())) {
                // A deletion of this item's file elsewhere clears the record and returns the
                // button to its download state. Deletions of other files are ignored.
                if (_download != null && _download.fileName != null
                        && _download.fileName.equals(intent.getStringExtra(DOWNLOAD_FILENAME))) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            } else {
                // Any other action received is the favorite-change action, so the favorite button
                // is re-read from the manager.
                if (_item != null && _favoriteButton != null && _favoriteManager != null) {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
                }
            }
        }
    };

    public void onPreviousClick() {
        // At index 0 this asks for -1, which selectItem turns into 0, so the first item restarts.
        selectItem(_feedItemsViewModel.selectedIndex - 1, true);
    }

    public void onNextClick() {
        // Past the last item selectItem wraps to 0. In a queue of 5, next from index 4 asks for 5
        // and plays index 0.
        selectItem(_feedItemsViewModel.selectedIndex + 1, true);
    }

    public void onRewindClick() {
        long progress = audioManager.getPosition();
        // The skip is configured in seconds and converted to ms. From 20000 ms, a 30-second rewind
        // gives max(0, 20000 - 30000) = 0.
        long skipDuration = _feature.getRewindSkip() * 1000L;

        progress = Math.max(0L, progress - skipDuration);
        audioManager.seekTo(progress);
    }

    public void onForwardClick() {
        long duration = audioManager.getDuration();
        long progress = audioManager.getPosition();
        long skipDuration = _feature.getForwardSkip() * 1000L;

        // Clamped to the duration. At 90000 ms of a 100000 ms episode, a 30-second skip gives
        // min(100000, 120000) = 100000.
        progress = Math.min(duration, progress + skipDuration);
        audioManager.seekTo(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags on a loaded item seek. Programmatic progress set by updateTime comes
        // with fromUser false and so does not seek.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            // progress is widened to long before the multiplication. Thousandths 500 of 3600000 ms
            // gives 1800000000, which is computed as a long.
            long seekProgress = ((long) progress) * duration / 1000;
            audioManager.seekTo(seekProgress);
            updateTime();
        }
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            // The float value is truncated before scaling, so 250.7 is treated as 250.
            long seekProgress = ((long) value) * duration / 1000;
            audioManager.seekTo(seekProgress);
            updateTime();
        }
    }

    /**
     * Tracking start and stop need no action because each user move already seeks in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onFileDownloadStarted(String url) {
        Log.d("AudioFeedPlayerFragment", "onFileDownloadStarted: " + url);
        // The URL joins the active set even if it is not this item's file, so selectItem can later
        // tell that another item is still downloading.
        _activeDownloads.add(url);

        // With no record for the current item, it looks again, in case this item's download was
        // started from another fragment.
        if (_download == null) {
            // In case episode just started downloading on another fragment
            _download = _downloadManager.getDownload(_item);
        }

        if (_download != null && _download.fileName != null && _download.fileName.equals(url)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    @Override
    public void onFileProgressUpdate(String url, int percent) {
        Log.d("AudioFeedPlayerFragment", "onFileProgressUpdate: " + url + " " + percent + "%");
        if (_download != null && _download.fileName != null && _download.fileName.equals(url)) {
            // Storing the percent on the record lets updatePlayerDownloadProgress resume the ring
            // at the same value after the item is reselected.
            _download.percent = percent;
            _downloadProgressController.setProgress(percent);
        }
    }

    @Override
    public void onFileDownloadComplete(String url) {
        Log.d("AudioFeedPlayerFragment", "onFileDownloadComplete: " + url);
        _activeDownloads.remove(url);

        if (_download == null) {
            // In case episode just finished downloading on another fragment
            _download = _downloadManager.getDownload(_item);
        }

        if (_download != null && _download.fileName != null && _download.fileName.equals(url)) {
            // A completed download is shown as not downloading with a record, so the button
            // switches to its delete state.
            updatePlayerDownloadProgress(_download, false);
        }
    }

    @Override
    public void onFileDownloadCanceled(String url) {
        Log.d("AudioFeedPlayerFragment", "onFileDownloadCanceled: " + url);
        _activeDownloads.remove(url);

        if (_download != null && _download.fileName != null && _download.fileName.equals(url)) {
            // A canceled download leaves no record, so the button returns to its download state.
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    /**
     * Central selection step, used by lifecycle, navigation and media-change callbacks alike. It
     * needs the ViewModel items to be non-null and the views to exist. An empty queue changes
     * nothing, and any index out of range becomes 0.
     */
    private void selectItem(int index, boolean playNow) {
        int itemCount = _feedItemsViewModel.items.size();
        if (itemCount == 0) {
            return;
        } else if (index >= itemCount || index < 0) {
            index = 0;
        }

        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }

        // The ViewModel index is updated before the views are filled, so a rotation during the
        // work below keeps this selection.
        _feedItemsViewModel.selectedIndex = index;
        _item = _feedItemsViewModel.items.get(index);

        _download = _downloadManager.getDownload(_item);
        // A record counts as in progress only while its fileName is in the active set, which is
        // filled from the bound service.
        boolean downloadInProgress = _download != null && _activeDownloads.contains(_download.fileName);
        Log.d("AudioFeedPlayerFragment", "playing: " + (_download != null && !downloadInProgress ? _download.filePath : _item.getMediaLink()));

        // titleString is always plain text, with HTML stripped when the title tag is marked HTML,
        // for the now-playing broadcast. The title view gets the Spanned version so its formatting
        // shows.
        String titleString = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml
                ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle();
        _title.setText(_feature.getTitleTag() != null && _feature.getTitleTag().isHtml
                ? Html.fromHtml(_item.getTitle()) : titleString);

        // Time and progress are reset to their placeholder values until updateTime runs for the
        // new item.
        _time.setText(R.string.default_time);
        if (_seekBar != null) _seekBar.setProgress(0);
        if (_sliderV5 != null) _sliderV5.setValue(0);
        _lastPosition = 0;
        // The favorite and download controls are refreshed here for every selection, playing or
        // not.
        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        updatePlayerDownloadProgress(_download, downloadInProgress);

        if (_isFullScreen) {
            if (_subtitle != null) {
                _subtitle.setText(_feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml
                        ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
            }

            if (_date != null && _dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }

            if (_author != null) {
                _author.setText(_feature.getAuthorTag() != null && _feature.getAuthorTag().isHtml
                        ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
            }

            if (_remainingTime != null) {
                _remainingTime.setText(R.string.default_time);
            }

            if (_image != null) {
                _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            }

            if (_previousButton != null) {
                // Navigation is enabled only away from the ends. With 3 items, previous is enabled
                // for indexes 1 and 2 and next for indexes 0 and 1.
                _previousButton.setEnabled(index > 0);
            }

            if (_nextButton != null) {
                _nextButton.setEnabled(index < itemCount - 1);
            }

            // The full-screen broadcast carries arguments that reopen this fragment full screen on
            // the same item, with play-on-create set. The mini-player broadcast points at the feed
            // fragment with the feature and the index.
            Bundle args = makeArguments(_feature, _feedItemsViewModel.items, index, true, true);
            NowPlayingBroadcast.sendNowPlayingBroadcast(this.getActivity(), _feature, AudioFeedPlayerFragment.class.getName(), args, titleString, titleString, null);
        } else {
            Bundle args = AudioRssFeedFragment.makeFragmentArguments(_feature, index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(this.getActivity(), _feature, AudioRssFeedFragment.class.getName(), args, titleString, titleString, null);
        }

        if (playNow) {
            // The play counter is checked and incremented only when a prompt has not already
            // allowed this attempt. A null result means play may go ahead without a prompt.
            PlayLimitPrompt playLimit = !checkedPlayLimit && registrationClient != null
                    ? registrationClient.checkAndIncrementPlay(true)
                    : null;
            if (playLimit == null) {
                checkedPlayLimit = false;
                if (pelrorioUtil != null) {
                    // With a pre-roll helper, the item stays unloaded. doPreRoll then either plays
                    // an ad, ending in onPelrorioComplete, or calls onPlayClick(false) directly,
                    // and both paths reach playPodcast.
                    _isMediaInitialized = false;
                    doPreRoll();
                } else {
                    // New item or restart
                    _isMediaInitialized = true;
                    // The whole queue is passed along with the item, and the stored speed is
                    // applied right after loading.
                    audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                    audioManager.setPlaybackSpeed(_playbackSpeed);
                }

            } else {
                // Remembering an allowed prompt stops the dialog's follow-up selectItem from
                // counting the same play twice. A refused prompt leaves it false, so the next
                // attempt is checked again.
                checkedPlayLimit = playLimit.isPlayAllowed();
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        playLimit.getMessage(),
                        playLimit.getSignUpButton(),
                        playLimit.getSkipButton()
                );
                // index is reassigned above, so it is not effectively final. This final copy is
                // what the listeners capture.
                final int index2 = index;
                dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                        // Each dialog outcome retries the same item only when play is allowed. The
                        // positive button also opens the registration feature when the host
                        // supports it.
                        if (playLimit.isPlayAllowed()) {
                            selectItem(index2, true);
                        }

                        if (getContext() instanceof FeatureSupportInterface) {
                            registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
                        }
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                        if (playLimit.isPlayAllowed()) {
                            selectItem(index2, true);
                        }
                    }
                });
                dialog.setAlertDialogFragmentCancelListener(alertDialogFragment -> {
                    if (playLimit.isPlayAllowed()) {
                        selectItem(index2, true);
                    }
                });
                dialog.show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        // The play button's selected state is what onPlayClick reads as "currently playing".
        _playButton.setSelected(true);
        // While buffering, the spinner shows and the ticker is not started. Once playing, the
        // ticker is removed and reposted so that only one update chain ever runs.
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        // The ticker is stopped even when the views are gone, so no update keeps firing after
        // onDestroyView.
        _handler.removeCallbacks(_playerUpdater);
        // Views may already be destroyed
        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTime() {
        // With neither progress control present, the method returns early and neither time label
        // is updated.
        if (_seekBar == null && _sliderV5 == null) {
            return;
        }

        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.getDuration();

        // A duration of 0 or less skips the division. For example, position 90000 of 360000 ms
        // gives 90000 * 1000 / 360000 = 250.
        if(duration > 0) {
            long newProgress = position * 1000 / duration;
            if (_seekBar != null) {
                _seekBar.setProgress((int) newProgress);
            }

            if (_sliderV5 != null) {
                _sliderV5.setValue(newProgress);
            }

            _time.setText(Formats.formatTime(position));
        }

        if (_remainingTime != null) {
            // Remaining time never goes negative. With an unknown duration of 0 it shows 0.
            long remainingTime = Math.max(duration - position, 0);
            _remainingTime.setText(Formats.formatTime(remainingTime));
        }
    }

    private void updatePlayerDownloadProgress(DownloadManager.Download activeDownload, boolean isDownloading) {
        // Passing true requires a non-null record, because its percent is read. Math.max keeps a
        // negative percent at 0.
        if (isDownloading) {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(false);
                _downloadButton.setText("");
            }

            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.INVISIBLE);
            }

            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, activeDownload.percent));
        } else {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(true);
                // When not downloading, the text button reads download without a record and delete
                // with one. The icon button marks the same state through its selected flag.
                _downloadButton.setText(activeDownload == null ? R.string.download_button_label : R.string.delete_button_label);
            }

            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.VISIBLE);
                _downloadButtonV5.setSelected(activeDownload != null);
            }

            _downloadProgressController.hide();
        }
    }

    public void onDownloadClick() {
        // With no record this starts a download; with one it asks to delete it.
        if (_download == null) {
            doDownload();

        } else {
            deleteDownload();
        }
    }

    public void onDownloadClickV5() {
        if (_download == null) {
            doDownload();

        } else {
            deleteDownload();
        }
    }

    /**
     * Asks for confirmation titled with the episode name. A yes deletes the file by name, clears
     * the record and returns the controls to the download state.
     */
    private void deleteDownload() {
        if (_download == null) {
            return;
        }

        String title = _download.episodeName;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, getString(R.string.delete_download_prompt), true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(_download, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {

            }
        });
        dialog.show(getChildFragmentManager(), "alert");
    }

    private void doDownload() {
        // Network, storage and then creation are checked in that order, and only the first failure
        // gets a dialog. Success shows nothing here, and the button changes only when the download
        // callbacks report this file.
        DialogFragment dialog = null;
        if (!_downloadManager.isNetworkConnected()) {
            dialog = AlertDialogFragment.newInstance(R.string.no_network_connection, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            dialog = AlertDialogFragment.newInstance(R.string.storage_not_available, false);
        } else {
            _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
            if (_download == null) {
                dialog = AlertDialogFragment.newInstance(R.string.download_failed, false);
            }
        }

        if (dialog != null) {
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {
        // Tapping the ring offers to cancel. A yes cancels through the service when it is bound,
        // deletes the record either way and resets the controls.
        if (_download != null) {
            String message = getString(R.string.cancel_download_prompt);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(_download.episodeName, message, true);
            dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                    if (_downloadService != null) {
                        _downloadService.cancelDownload(_download.fileName);
                    }
                    _downloadManager.deleteDownload(_download.fileName);
                    _download = null;
                    updatePlayerDownloadProgress(_download, false);
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {

                }
            });
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    public void onPlayClick() {
        // User taps may play a pre-roll first. Internal calls pass false so the ad cannot loop.
        onPlayClick(true);
    }


    /**
     * Main-looper handler, so timer updates touch the views on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps exactly one pending update. The chain reposts every 1000
            // ms until showStopped or onDestroy removes it.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Holds the queue and the selection across configuration changes. items is null until onCreate
     * fills it from the arguments.
     */
    public static class FeedItemsViewModel extends ViewModel {
        public ArrayList<FeedItem> items;
        public int selectedIndex;
    }

    private void onPlayClick(boolean allowPreROll) {
        Log.d("AudioFeedPlayerFragment", "onPlayClick 1");
        if (_item == null) {
            return;
        }
        Log.d("AudioFeedPlayerFragment", "onPlayClick 2");

        // Three cases follow. If playing, stop. If nothing is loaded, go through pre-roll or
        // reload the item. If the item is loaded but paused, resume.
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            Log.d("AudioFeedPlayerFragment", "onPlayClick 3");
            // New item or restart
            if (allowPreROll && pelrorioUtil != null) {
                doPreRoll();
            } else {
                _isMediaInitialized = true;
                // A reload resumes from the last shown position once STATE_PLAYING arrives. If
                // stopped at 125000 ms, playback seeks back to 125000. After a new selection this
                // is 0.
                _restartPosition = _lastPosition;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
                Log.d("AudioFeedPlayerFragment", "onPlayClick 4");
            }
        } else {
            Log.d("AudioFeedPlayerFragment", "onPlayClick 5");
            audioManager.play();
        }
    }

    private void doPreRoll() {
        // Without settings or a helper there is no ad, and playback goes straight on.
        if (pelrorioSettings != null && pelrorioUtil != null) {
            Log.d("AudioFeedPlayerFragment", "doPreRoll");
            int limit = this.pelrorioSettings.limit;
            // Pre-roll ad limit. 0 plays an ad before every play. -1 plays one only once per
            // fragment instance, while pelrorioLastPlayed is still 0. A positive value is a
            // gap in minutes: 15 means no ad until 15 * 60000 = 900000 ms after the last one
            // started.
            if (limit == 0 ||
                    (limit == -1 && this.pelrorioLastPlayed == 0) ||
                    (limit > 0 && System.currentTimeMillis() - pelrorioLastPlayed > limit * 60000L)) {

                // The timestamp is taken when the ad starts, so a positive limit counts from the
                // start of the last ad.
                pelrorioLastPlayed = System.currentTimeMillis();
                pelrorioUtil.playAd();

            } else {
                // Passing false reaches the playPodcast path without asking for another ad.
                onPlayClick(false);
            }

        } else {
            onPlayClick(false);
        }
    }

    @Override
    public void onPelrorioComplete(boolean success) {
        Log.d("AudioFeedPlayerFragment", "onPelrorioComplete success 2 = " + success);
        onPlayClick(false);
    }
}
