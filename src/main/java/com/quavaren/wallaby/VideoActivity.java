/*
 * Plays a list of feed video items, either through a MediaPlayer drawing onto a SurfaceView
 * (NORMAL files) or through an embedded YTPlayerView, under overlay controls that fade out after a
 * timeout. The launch intent carries a nested Bundle built by createIntent or
 * createMediaModeIntent. onCreate unpacks it, styles the views from the feature's colors and tags,
 * wires up whichever player path the file type needs, and calls selectItem to load the chosen
 * entry. The fields _wasPlaying, _lastPosition and _wasRestarted carry the intended play state
 * across restarts and audio-focus changes, and onPrepared or onReady consume them and clear them.
 * A main-looper MessageHandler drives control fade-out, the once-a-second progress refresh and
 * surface resizing.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.databinding.ActivityVideoBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for audio focus, surface lifecycle, MediaPlayer prepare and
 * completion, seek bar and YouTube player events, so every callback reads and writes the same
 * fields below.
 */
public class VideoActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {

    private static final String TAG = "VideoActivity";
    /**
     * This key is used twice: it is the intent extra holding the nested Bundle, and inside that
     * Bundle it holds either the item list (normal mode) or the single item (media mode).
     */
    private static final String ARG_ITEMS = "com.quavaren.wallaby.Items";
    private static final String ARG_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String ARG_MEDIA_MODE = "com.quavaren.wallaby.MEDIA_MODE";
    private static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";

    /**
     * Kept in the "settings" SharedPreferences and read with a default of false in onCreate.
     */
    private static final String PREF_AUTO_PLAY = "com.quavaren.wallaby.VideoActivity.AUTO_PLAY";

    public ActivityVideoBinding binding;

    public MediaPlayer _mediaPlayer;
    /**
     * Guards every MediaPlayer call that needs a prepared player; surfaceCreated resets it to
     * false before each new prepareAsync, and onPrepared sets it back to true.
     */
    public boolean _mediaPlayerPrepared = false;

    public FavoriteManager _favoriteManager;
    public ShareUtil _shareUtil;

    public RequestQueue _requestQueue;
    public CacheImageLoader _imageLoader;

    public SharedPreferences _sharedPreferences;

    public SimpleDateFormat _dateFormat;
    public boolean _autoPlay;

    public AppConfig _appConfig;

    /**
     * Chooses between the SurfaceView/MediaPlayer path (NORMAL) and the YTPlayerView path (YOUTUBE
     * or YOUTUBE_JSON) in nearly every method.
     */
    public VideoRssFeed.FileType _fileType;
    public List<FeedItem> _items;
    /**
     * Set only by selectItem, so it stays null if audio focus is refused in onCreate; the favorite
     * and share handlers check for that.
     */
    public FeedItem _item;

    /**
     * While true, setProgress returns without touching the seek bar, so periodic refreshes don't
     * fight the user's drag.
     */
    public boolean _isDragging;
    public boolean _isShowing;

    /**
     * The play state the user intends, which lifecycle or focus pauses leave unchanged, so
     * onPrepared, onReady and a focus gain can resume from it.
     */
    public boolean _wasPlaying = false;
    /**
     * Playback position in milliseconds, captured on pause and saved with the instance state;
     * onPrepared and onReady zero it after using it.
     */
    public int _lastPosition;
    /**
     * When true, onPrepared and onReady restore the previous play state and position instead of
     * starting fresh; it is set by onRestart or a saved instance state.
     */
    public boolean _wasRestarted = false;
    public int _selectedIndex;

    /**
     * Created during field initialisation; the handler keeps only a weak reference to this
     * activity.
     */
    public final Handler _handler = new MessageHandler(this);
    /**
     * Passed with every YouTube load: inline playback with the player's own controls and info
     * hidden, because this activity draws its own controls.
     */
    public static final HashMap<String, String> YT_PLAYER_VARS = new HashMap<>(5);
    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }
    /**
     * Mirrors the last state from onStateChanged; selectItem resets it to UNKNOWN on each load,
     * and UNKNOWN makes the pause, play and destroy paths skip the YouTube player.
     */
    public YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    /**
     * Lets selectItem reload the MediaPlayer at once when a surface already exists; before that,
     * the system's surfaceCreated call does the loading.
     */
    public boolean _surfaceCreated = false;
    
    /**
     * Picks up autoplay changes broadcast from elsewhere; it is registered in onResume and
     * unregistered in onPause, and a null value means the intent did not carry that setting.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoPlay = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, intent);
            if (autoPlay != null) {
                setAutoPlay(autoPlay);
            }
        }
    };

    /**
     * Everything goes into one Bundle stored under ARG_ITEMS; onCreate clamps an out-of-range
     * selectedIndex down to the last item.
     */
    public static Intent createIntent(Context context, VideoRssFeed feature, ArrayList<FeedItem> items, int selectedIndex) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle extras = new Bundle(3);
        extras.putParcelable(ARG_FEATURE, feature);
        extras.putParcelableArrayList(ARG_ITEMS, items);
        extras.putInt(ARG_SELECTED_INDEX, selectedIndex);
        intent.putExtra(ARG_ITEMS, extras);
        return intent;
    }

    /**
     * Media mode sends one FeedItem as a plain Parcelable rather than a list, plus a MEDIA_MODE
     * flag that later hides the autoplay and favorite buttons.
     */
    public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem selectedItem) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle extras = new Bundle(3);
        extras.putParcelable(ARG_FEATURE, feature);
        extras.putParcelable(ARG_ITEMS, selectedItem);
        extras.putBoolean(ARG_MEDIA_MODE, true);
        intent.putExtra(ARG_ITEMS, extras);
        return intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        binding = ActivityVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        final Intent intent = getIntent();
        final Bundle args = intent.getBundleExtra(ARG_ITEMS);
        // A missing Bundle throws instead of finishing with the error toast that the other
        // bad-input cases use.
        if (args == null) throw new IllegalArgumentException("missing args");

        RssFeed feature;

        final boolean mediaMode = args.getBoolean(ARG_MEDIA_MODE);
        if (mediaMode) {
            // The class loader must be set before getParcelable so the Bundle can rebuild the
            // app's own Parcelable classes.
            args.setClassLoader(RssFeed.class.getClassLoader());
            feature = args.getParcelable(ARG_FEATURE);
            FeedItem item = args.getParcelable(ARG_ITEMS);

            if (feature == null || item == null) {
                finishWithError();
                return;
            }

            // A feature media type of 1 selects the YouTube player; any other value uses the
            // MediaPlayer path.
            _fileType = feature.getMediaType() == 1 ? VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
            // A one-element list, so selectItem disables both previous and next.
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            args.setClassLoader(VideoRssFeed.class.getClassLoader());
            VideoRssFeed video = args.getParcelable(ARG_FEATURE);
            feature = video;

            if (feature == null) {
                finishWithError();
                return;
            }
            _fileType = video.getFileType();

            args.setClassLoader(FeedItem.class.getClassLoader());
            _items = args.getParcelableArrayList(ARG_ITEMS);
            _selectedIndex = args.getInt(ARG_SELECTED_INDEX, 0);

            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }
            // Only the upper bound is clamped here (for example, index 7 with 3 items becomes 2);
            // selectItem turns a negative index into 0.
            if (_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }

        // Favorites are looked up per feature id.
        _favoriteManager = FavoriteManager.getInstance(this, feature.getId());
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean(PREF_AUTO_PLAY, false);

        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

        // Saved state overrides the index from the intent, and marking the activity restarted
        // makes the player restore the saved play state and position rather than autostart.
        if (savedInstanceState != null) {
            _selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX);
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
            _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
            _wasRestarted = true;
        } else {
            _wasRestarted = false;
        }

        // Created once per activity instance; the image loader shares the app-wide image cache.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }

        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }

        // The toolbar is styled from the app config when the application has one, otherwise from
        // the stored preferences.
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _sharedPreferences);
        }

        // Landscape starts in full screen; onConfigurationChanged applies the same rule later.
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        FeatureColors colors = feature.getColors();
        // Foreground falls back to black and background to white when the feature gives no color.
        int foregroundColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        binding.videoMain.setBackgroundColor(backgroundColor); // in case of letterboxing
        // The overlay drawables are tinted by multiplying with the background color so they blend
        // into it.
        binding.videoTopOverlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        binding.videoBottomOverlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        XmlTagSettings title = feature.getTitleTag();
        // Each metadata view is shown and tinted only when its tag is marked isInContent;
        // otherwise it is removed.
        if (title != null && title.isInContent) {
            binding.videoTitle.setTextColor(foregroundColor);
        } else {
            binding.videoTitle.setVisibility(View.GONE);
        }

        XmlTagSettings subtitle = feature.getSubtitleTag();
        if (subtitle != null && subtitle.isInContent) {
            binding.videoSubtitle.setTextColor(foregroundColor);
        } else {
            binding.videoSubtitle.setVisibility(View.GONE);
        }

        XmlTagSettings date = feature.getDateTag();
        if (date != null && date.isInContent) {
            _dateFormat = new SimpleDateFormat(date.outputFormat, Locale.getDefault());
            binding.videoDate.setTextColor(foregroundColor);
        } else {
            // INVISIBLE keeps the date's space for now; the author check below decides whether to
            // collapse it.
            binding.videoDate.setVisibility(View.INVISIBLE);
        }

        XmlTagSettings author = feature.getAuthorTag();
        if (author != null && author.isInContent) {
            binding.videoAuthor.setTextColor(foregroundColor);
        } else {
            // With neither date nor author shown, both become GONE so no space is left; if the
            // date is shown, the author stays INVISIBLE and keeps its space.
            if (binding.videoDate.getVisibility() == View.INVISIBLE) {
                binding.videoDate.setVisibility(View.GONE);
                binding.videoAuthor.setVisibility(View.GONE);
            } else {
                binding.videoAuthor.setVisibility(View.INVISIBLE);
            }
        }

        binding.videoTime.setTextColor(foregroundColor);
        binding.videoTimeRemaining.setTextColor(foregroundColor);

        if (mediaMode) {
            binding.videoAutoPlay.setVisibility(View.INVISIBLE);
        } else {
            binding.videoAutoPlay.setTextColor(foregroundColor);
            // Sets the button label and also writes the value back to preferences.
            setAutoPlay(_autoPlay);
        }
        binding.videoPlayButton.setColors(colors);
        binding.videoPrevButton.setColors(colors);
        binding.videoNextButton.setColors(colors);

        if (mediaMode || !feature.hasFavorite()) {
            binding.videoFavoriteButton.setVisibility(View.INVISIBLE);
        } else {
            binding.videoFavoriteButton.setColors(colors);
        }

        if (feature.hasShare()) {
            binding.videoShareButton.setColors(colors);
        } else {
            binding.videoShareButton.setVisibility(View.INVISIBLE);
        }

        binding.videoSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration, 0 to 1000, and the seek handlers
        // scale it back to milliseconds.
        binding.videoSeekBar.setMax(RSS_PROVIDED_LENGTH);
        binding.videoSeekBar.getThumb().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        binding.videoSeekBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        // normal video:
        // resize video as it loads or if orientation changes
        // add surface callback to play automatically or restore after orientation or screen lock changes
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            // onGlobalLayout fires often, so a resize is queued only when the container size
            // changes; sending it through the handler runs updateVideoSize after the current
            // layout pass.
            binding.videoMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private int _height = 0;
                private int _width = 0;

                @Override
                public void onGlobalLayout() {
                    // onGlobalLayout is triggered a lot. We only want to update the size
                    // if the height or width has actually changed.
                    if (binding != null) {
                        int height = binding.videoMain.getHeight();
                        int width = binding.videoMain.getWidth();
                        if (height != _height || width != _width) {
                            _height = height;
                            _width = width;
                            _handler.sendEmptyMessage(UPDATE_VIDEO_SIZE);
                        }
                    }
                }
            });
            // Loading for NORMAL files starts in surfaceCreated once the surface exists.
            binding.videoSurface.getHolder().addCallback(this);
        } else {
            binding.videoYTPlayer.setListener(this);
        }

        // hasAudioFocus requests focus; if the request fails, the activity finishes without
        // loading any item.
        if (!hasAudioFocus()) {
            finish();
        } else {
            selectItem(_selectedIndex);
        }

        // add click listeners after init
        binding.videoPlayButton.setOnClickListener(v -> onPlayClick());
        binding.videoPrevButton.setOnClickListener(v -> onPreviousClick());
        binding.videoNextButton.setOnClickListener(v -> onNextClick());
        binding.videoAutoPlay.setOnClickListener(v -> onAutoPlayClick());
        binding.videoFavoriteButton.setOnClickListener(this::onFavoriteClick);
        binding.videoShareButton.setOnClickListener(v -> onShareClick());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a NORMAL file and no MediaPlayer yet, every key is swallowed, volume keys included.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            // controller cannot be shown yet
            return true;
        }

        final int keycode = event.getKeyCode();
        // Only the first ACTION_DOWN of a press acts; key-up and auto-repeat events are still
        // consumed but do nothing.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        // HEADSET HOOK / MEDIA PLAY-PAUSE / SPACE
        if ((keycode == KeyEvent.KEYCODE_HEADSETHOOK) || (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                || (keycode == KeyEvent.KEYCODE_SPACE)) {
            if (uniqueDown) {
                doPauseResume();
                showControls(DEFAULT_TIMEOUT);
                binding.videoPlayButton.requestFocus();
            }
            return true;
        } else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown) {
                if (_fileType == VideoRssFeed.FileType.NORMAL) {
                    // Starts only a prepared, paused player, and asks for audio focus again first.
                    if (_mediaPlayerPrepared && !_mediaPlayer.isPlaying() && hasAudioFocus()) {
                        _wasPlaying = true;
                        _mediaPlayer.start();
                        updatePausePlay();
                        showControls(DEFAULT_TIMEOUT);
                    }
                } else {
                    // The YouTube player is told to play only when it is loaded and not already
                    // playing or buffering.
                    if (_playerState != YTPlayerView.PlayerState.UNKNOWN
                            && _playerState != YTPlayerView.PlayerState.BUFFERING
                            && _playerState != YTPlayerView.PlayerState.PLAYING
                            && hasAudioFocus()) {
                        _wasPlaying = true;
                        binding.videoYTPlayer.playVideo();
                        showControls(DEFAULT_TIMEOUT);
                    }
                }
            }
            return true;
        } else if ((keycode == KeyEvent.KEYCODE_MEDIA_STOP) || (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            // Stop is treated as pause; clearing _wasPlaying stops a later focus gain from
            // resuming.
            if (uniqueDown) {
                _wasPlaying = false;
                pauseVideo();
                updatePausePlay();
                showControls();
            }
            return true;
        } else if ((keycode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keycode == KeyEvent.KEYCODE_VOLUME_UP) || (keycode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            // Volume keys go to default handling without showing the controls.
            return super.dispatchKeyEvent(event);
        }

        // Any other key shows the controls before default handling.
        showControls(DEFAULT_TIMEOUT);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // A stopped activity gets a new surface, so surfaceCreated prepares again, and this flag
        // makes onPrepared restore the play state instead of autostarting.
        _wasRestarted = true;
    }

    @Override
    public final void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public final void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Each resume shows the controls and registers the receiver; onPause unregisters it.
        showControls();
        AppSettingsCommon.registerSettingChangeReceiverForSetting(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same keys.
        outState.putInt(ARG_SELECTED_INDEX, _selectedIndex);
        outState.putBoolean(KEY_WAS_PLAYING, _wasPlaying);
        outState.putInt(KEY_LAST_POSITION, _lastPosition);
    }

    @Override
    public final void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Pauses either player but keeps _wasPlaying, so a later focus gain or restart can resume;
        // focus is then released.
        pauseVideo();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public final void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Pending messages are dropped so no refresh, fade or resize runs after destruction.
        _handler.removeMessages(SHOW);
        _handler.removeMessages(FADE_OUT);
        _handler.removeMessages(UPDATE_VIDEO_SIZE);
        // Only a YouTube player that has loaded something is stopped.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            binding.videoYTPlayer.stopVideo();
        }
        if (_mediaPlayer != null) {
            // Frees the native player; the field is not cleared afterwards.
            _mediaPlayer.release();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch the views don't consume shows the controls; returning false leaves the event
        // unconsumed.
        showControls();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Keeps full screen in step with orientation when the activity gets a configuration change
        // without being recreated.
        enableFullScreen(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
            long duration = _mediaPlayer.getDuration();
            // Scales progress to milliseconds, for example duration 240000 and progress 250 gives
            // 60000; this runs only for the MediaPlayer, since the YouTube path seeks in
            // onStopTrackingTouch.
            long newPosition = (duration * progress) / RSS_PROVIDED_LENGTH;
            _mediaPlayer.seekTo((int) newPosition);
            updateTimes((int) newPosition, (int) duration);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A one-hour timeout keeps the controls up during the drag, and removing SHOW stops the
        // refresh loop from moving the thumb.
        showControls(3600000); // don't go away while user is interacting
        _isDragging = true;
        _handler.removeMessages(SHOW);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The YouTube duration arrives asynchronously, so the seek happens once, on release; for
        // example, duration 300000 and progress 500 seeks to 150000.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            final int progress = seekBar.getProgress();
            binding.videoYTPlayer.getDuration(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer integer) {
                    _handler.removeMessages(SHOW);
                    _isDragging = false;
                    long newTime = ((long) integer * progress) / RSS_PROVIDED_LENGTH;
                    binding.videoYTPlayer.seekTo((int) newTime, true);
                    updateTimes((int) newTime, integer);
                    showControls(DEFAULT_TIMEOUT);
                    _handler.sendEmptyMessage(SHOW);
                }
            });
        } else {
            // MediaPlayer seeks already happened during the drag, so this only refreshes the
            // display and restarts the refresh loop.
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(DEFAULT_TIMEOUT);
            _handler.sendEmptyMessage(SHOW);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        _surfaceCreated = true;
        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());
        // Runs on the system callback and again from selectItem for each new item; an existing
        // player is reset rather than recreated.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        // Any setup exception below ends the activity with the error toast.
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IOException e) {
            Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        }
        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation finishes in onPrepared; until then _mediaPlayerPrepared stays false.
        _mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        // The video dimensions are known now, so the surface is resized first.
        _mediaPlayerPrepared = true;
        updateVideoSize();
        // After a restart, playback resumes only if it was playing and focus is granted, then
        // seeks to the saved position; a fresh load always starts.
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mp.start();
            }
            if (_lastPosition > 0) {
                mp.seekTo(_lastPosition);
            }
        } else {
            mp.start();
        }
        // The restore state is used once, so later item changes autostart from zero.
        _wasRestarted = false;
        _lastPosition = 0;
        showControls();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // Advances only with autoplay on and a next item present; with 3 items, finishing index 2
        // stops.
        if (_autoPlay && (_selectedIndex < _items.size() - 1)) {
            selectItem(_selectedIndex + 1);
        } else {
            // Finishing leaves nothing to resume and the next start begins at zero.
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On gain, whichever player exists resumes if _wasPlaying; permanent loss clears
        // _wasPlaying first, while transient and duckable losses keep it, and all three pause.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                if (_wasPlaying) {
                    // Only a paused YouTube player is resumed; UNKNOWN or ENDED are left alone.
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        binding.videoYTPlayer.playVideo();
                    }
                    if (_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                _wasPlaying = false;
                // fall through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // pause and resume
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // only duck (quiet) or stop & resume
                String how = "loss";
                switch(focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        how += " transient";
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        how += " can duck";
                        break;
                }
                Log.d(TAG, "onAudioFocusChange: " + how);
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                break;
        }
    }

    /**
     * Requests music-stream focus on each call; any result other than AUDIOFOCUS_REQUEST_FAILED
     * counts as having focus.
     */
    public final boolean hasAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // request audio focus
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "Check Audio Focus: failed");
            return false;
        }
        Log.d(TAG, "Check Audio Focus: granted");
        return true;
    }

    /**
     * Shows the error toast and finishes; each setup failure path in onCreate and surfaceCreated
     * ends here.
     */
    public final void finishWithError() {
        Toast.makeText(this, R.string.error_playing_item, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Toggles play and pause and updates _wasPlaying to match, saving the position on pause.
     */
    public final void doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
        } else {
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) return;
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false;
                // The YouTube position is read asynchronously, and the pause is sent only once it
                // arrives.
                binding.videoYTPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                    @Override
                    public void onReceiveValue(Integer integer) {
                        _lastPosition = integer;
                        binding.videoYTPlayer.pauseVideo();
                    }
                });
            } else {
                _wasPlaying = true;
                binding.videoYTPlayer.playVideo();
            }
        }
        updatePausePlay();
    }

    /**
     * Pauses whichever player is active without changing _wasPlaying, so callers decide whether a
     * resume is intended.
     */
    public final void pauseVideo() {
        if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            binding.videoYTPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer integer) {
                    _lastPosition = integer;
                    binding.videoYTPlayer.pauseVideo();
                }
            });
        }
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    public final void updatePausePlay() {
        // The play button's selected state means playing; for YouTube it follows the last reported
        // state.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            binding.videoPlayButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            binding.videoPlayButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    public final void updateVideoSize() {
        if (_mediaPlayer == null) {
            return;
        }
        final float videoWidth = (float)_mediaPlayer.getVideoWidth();
        final float videoHeight = (float)_mediaPlayer.getVideoHeight();
        // A video height of 0 gives aspect 0, which takes the else branch below and gives a width
        // of 0.
        float aspect = (videoHeight == 0) ? 0 : (videoWidth / videoHeight);
        int width = binding.videoMain.getWidth();
        int height = binding.videoMain.getHeight();
        float containerRatio = (float)width / (float)height;
        int newWidth;
        int newHeight;
        ViewGroup.LayoutParams lp = binding.videoSurface.getLayoutParams();
        // Fits the video inside the container, for example a 1920x1080 video (aspect 1.778) in a
        // 1080x1920 container (ratio 0.5625) becomes 1080 wide and 607 high.
        if (aspect > containerRatio) {
            // horizontal matches, need vertical letterboxing
            newWidth = width;
            newHeight = (int) ((float) newWidth / aspect);
        } else {
            // vertical matches, need horizontal letterboxing
            newHeight = height;
            newWidth = (int) ((float) newHeight * aspect);
        }
        lp.width = newWidth;
        lp.height = newHeight;
        binding.videoSurface.setLayoutParams(lp);
    }

    /**
     * An out-of-range index resets to 0, so previous from the first item (index -1) reloads item
     * 0; this method also refreshes the metadata, favorite and navigation buttons, then loads the
     * item.
     */
    public final void selectItem(int index) {
        int count = _items.size();
        if (count == 0) return; // never select from empty list.
        // Both onCompletion and onStateChanged check for a next item before advancing, so only
        // previous from index 0 reaches the reset to 0.
        if (index >= count || index < 0) index = 0; // default to first

        _selectedIndex = index;
        _item = _items.get(_selectedIndex);

        binding.videoTitle.setText(_item.getTitle());
        binding.videoSubtitle.setText(_item.getSubtitle());
        if (_dateFormat != null) {
            binding.videoDate.setText(_item.getDateString(_dateFormat));
        }
        binding.videoAuthor.setText(_item.getAuthor());
        // The favorite button's selected state comes from the favorite manager for each new item.
        binding.videoFavoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        binding.videoPrevButton.setEnabled(index > 0);
        binding.videoNextButton.setEnabled(index < (count - 1));

        // Any newly selected item is meant to play from the start, and onPrepared or onReady act
        // on these values.
        _wasPlaying = true;
        _lastPosition = 0;

        // An active YouTube video is stopped first, and the state is reset so guards treat the
        // player as not loaded until onStateChanged reports again.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                binding.videoYTPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;

            // A link starting with "http" is loaded as a URL; anything else is passed as a video
            // id.
            if (_item.getMediaLink().startsWith("http")) {
                Log.d(TAG, "loadVideoWithUrl(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                Log.d(TAG, "loadVideoWithId(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else {
            // Without a surface yet, the system's surfaceCreated call loads the item later.
            if (_surfaceCreated) {
                surfaceCreated(binding.videoSurface.getHolder());
            }
        }
    }

    public final void showControls() {
        showControls(DEFAULT_TIMEOUT);
    }

    /**
     * The first call makes the bars visible and refreshes the progress; every call restarts the
     * refresh loop and reschedules FADE_OUT, and a timeout of 0 leaves the controls up.
     */
    public final void showControls(int timeout) {
        if (!_isShowing) {
            setProgress();
            binding.videoPlayButton.requestFocus();
            binding.videoControlsTop.setVisibility(View.VISIBLE);
            binding.videoControlsBottom.setVisibility(View.VISIBLE);
        }
        updatePausePlay();
        _handler.sendEmptyMessage(SHOW);
        if (timeout != 0) {
            Message msg = _handler.obtainMessage(FADE_OUT);
            _handler.removeMessages(FADE_OUT);
            _handler.sendMessageDelayed(msg, timeout);
        }
        // Set after the visibility block so that only a hidden-to-shown change refreshes the
        // progress and focus there.
        _isShowing = true;
    }

    public final void updateTimes(int current, int duration) {
        binding.videoTime.setText(Formats.formatTime(current));
        // Remaining time is clamped at 0 in case the position runs past the duration.
        binding.videoTimeRemaining.setText(Formats.formatTime(Math.max(duration - current, 0)));
    }

    /**
     * Returns the MediaPlayer position in milliseconds so the handler can time the next tick; the
     * YouTube path updates asynchronously and returns 0.
     */
    public final int setProgress() {
        if (_isDragging) return 0;

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return 0;

            int duration = 0;
            int position = _mediaPlayer.getCurrentPosition();
            duration = _mediaPlayer.getDuration();
            if (duration > 0) {
                // always same value internally; scale to provided
                long ratio = (position * 1000L) / duration;
                binding.videoSeekBar.setProgress((int) ratio);
            }
            updateTimes(position, duration);

            return position;
        } else {
            binding.videoYTPlayer.getDurationAndPosition(new ValueCallback<Integer[]>() {
                @Override
                public void onReceiveValue(Integer[] values) {
                    if (values != null) {
                        int position = values[1];
                        int duration = values[0];
                        if (duration > 0) {
                            // always same value internally; scale to provided
                            long ratio = (position * 1000L) / duration;
                            binding.videoSeekBar.setProgress((int) ratio);
                        }
                        updateTimes(position, duration);
                    }
                }
            });
            return 0;
        }
    }

    /**
     * True hides the action bar and sets the full-screen window flag; false reverses both, and
     * nothing happens without an action bar.
     */
    public final void enableFullScreen(boolean offOrOn) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (offOrOn) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public void onFavoriteClick(View v) {
        if (_item == null) return;
        // The button's selected state is treated as the current favorite status and flipped with
        // it.
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    public void onPlayClick() {
        doPauseResume();
        showControls(DEFAULT_TIMEOUT);
    }

    public void onPreviousClick() {
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    public void onShareClick() {
        if (_item == null) return;
        shareItem(_item);
    }

    public final void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
        // The label names the action, so it reads turn-off while autoplay is on.
        binding.videoAutoPlay.setText(autoPlay ? R.string.turn_off : R.string.autoplay);
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean(PREF_AUTO_PLAY, autoPlay).apply();
        }
    }

    public void onAutoPlayClick() {
        setAutoPlay(!_autoPlay);
        // The new value is broadcast so other screens listening for this setting can update.
        AppSettingsCommon.broadcastSettingChange(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _autoPlay);
    }

    @Override
    public String getStoreUrl() {
        // Returns null when the application has no config.
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    @Override
    public void shareItem(Shareable item) {
        // Created on first share and reused.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    /**
     * Message codes for MessageHandler; FADE_OUT and SHOW are removed in onDestroy along with
     * UPDATE_VIDEO_SIZE.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW = 2;
    private static final int UPDATE_VIDEO_SIZE = 3;
    private static final int DEFAULT_TIMEOUT = 5000;

    private static final String KEY_WAS_PLAYING = "com.quavaren.wallaby.WAS_PLAYING";
    private static final String KEY_LAST_POSITION = "com.quavaren.wallaby.LAST_POSITION";

    /**
     * The seek bar maximum; setProgress scales with a literal 1000, which equals it.
     */
    private static final int RSS_PROVIDED_LENGTH = 1000;

    /**
     * Static, with a weak reference, so queued messages do not hold the activity; a collected
     * activity makes each message a no-op.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            // Bound to the main looper so every message touches views on the UI thread.
            super(Looper.getMainLooper());
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = _activity.get();
            if (activity == null) return;
            // For a NORMAL file with no MediaPlayer yet, every message is dropped, resize
            // included.
            if (activity._fileType == VideoRssFeed.FileType.NORMAL && activity._mediaPlayer == null) return;
            switch (msg.what) {
                case SHOW:
                    removeMessages(SHOW);
                    int pos = activity.setProgress();
                    // Times the next tick to the next whole second, for example position 12345
                    // waits 655 ms; YouTube returns 0, so it waits 1000.
                    int delay = 1000 - (pos % 1000);
                    Log.d(TAG, "show progress update in ms: " + delay);
                    // The loop ends while dragging, when the controls are hidden, or when neither
                    // player is playing or buffering.
                    if (activity._isDragging || !activity._isShowing) return;
                    if (activity._mediaPlayer == null || !activity._mediaPlayer.isPlaying()) {
                        if (activity._playerState != YTPlayerView.PlayerState.PLAYING
                                && activity._playerState != YTPlayerView.PlayerState.BUFFERING) return;
                    }
                    Message newMsg = obtainMessage(SHOW);
                    sendMessageDelayed(newMsg, delay);
                    break;

                case FADE_OUT:
                    // Hiding the bars also stops the refresh loop, and showControls restarts it.
                    activity.binding.videoControlsTop.setVisibility(View.INVISIBLE);
                    activity.binding.videoControlsBottom.setVisibility(View.INVISIBLE);
                    activity._handler.removeMessages(SHOW);
                    activity._isShowing = false;
                    break;

                case UPDATE_VIDEO_SIZE:
                    activity.updateVideoSize();
                    break;
            }
        }
    }

    @Override
    public void onReady(@NonNull YTPlayerView player) {
        Log.d(TAG, "onReady");
        // Acts on a fresh load, or after a restart only if playback was on; with focus granted, a
        // synthetic tap plays after 10 ms and a saved position is sought about 500 ms after that.
        if (!_wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // simulate a tap on the player
                        long eventTime = SystemClock.uptimeMillis();
                        MotionEvent down = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
                        MotionEvent up = MotionEvent.obtain(eventTime, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 1f, 1f, 0);
                        binding.videoYTPlayer.dispatchTouchEvent(down);
                        binding.videoYTPlayer.dispatchTouchEvent(up);
                        down.recycle();
                        up.recycle();
                        showControls();
                    }
                }, 10);

                if (_lastPosition > 0) {
                    // Copied because the field is zeroed below before the delayed seek runs.
                    final int lastPosition = _lastPosition;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            binding.videoYTPlayer.seekTo(lastPosition, true);
                            showControls();
                        }
                    }, 510);
                }
            }
        }
        // Restore state is used once, so the next item loads fresh.
        _wasRestarted = false;
        _lastPosition = 0;
    }

    @Override
    public void onStateChanged(@NonNull YTPlayerView player, @NonNull YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());
        // Recorded before anything else so the guards elsewhere see the new state.
        _playerState = state;
        // On end, advances under the same rule as onCompletion; otherwise the button and the
        // refresh loop follow the new state.
        if (state == YTPlayerView.PlayerState.ENDED) { // auto play
            if (_autoPlay && (_selectedIndex < _items.size() - 1)) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            binding.videoPlayButton.setSelected(state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(SHOW);
        }
    }

    @Override
    public void onQualityChanged(@NonNull YTPlayerView player, @NonNull YTPlayerView.PlaybackQuality quality) {
        Log.d(TAG, "onQualityChanged: " + quality.name());
    }

    @Override
    public void onError(@NonNull YTPlayerView player, @NonNull YTPlayerView.PlayerError error) {
        // Errors are only logged; the activity stays open.
        Log.e(TAG, "onError: " + error.name());
    }

    @Override
    public void onTouch(@NonNull YTPlayerView player) {
        // Touches inside the YouTube player show the controls just like touches on the activity.
        showControls();
    }
}
