/*
 * Shows a SoundCloud feature's tracks in a list and drives a player panel above or below that
 * list. The track list is fetched through the host's Volley request queue, trimmed to the
 * feature's limit in TrackAdapter, and then either handed to a ready listener (inside a scroller)
 * or shown with a pull-to-refresh wrapper. Playback runs through an AudioManager subclass whose
 * callbacks match the service's stream URL against the adapter rows and update the play button,
 * spinner and seek bar. Adding a favourite needs an OAuth token kept in SharedPreferences: the
 * fragment starts a web connect flow, refreshes an expired token, or posts the favourite directly.
 * Requests tagged with the fragment and the pending list request are cancelled in onStop, and
 * onStart restarts an unfinished list load.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a list of SoundCloud tracks.
 */
public class SoundCloudFragment extends ListWithProgressFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        Response.Listener<List<SoundCloudTrack>>, Response.ErrorListener, ListFeatureInterface {

    /**
     * Creates a SoundCloudFragment.
     * @param feature feature to display
     * @param isInScroller true if this is in a scroller fragment
     * @return the created SoundCloudFragment
     */
    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        // Both values go into the arguments bundle so they are kept when the fragment is
        // re-created; onAttach reads them back under the same keys and throws if the feature is
        // missing.
        final SoundCloudFragment fragment = new SoundCloudFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The layout id goes to the superclass, whose view onCreateView then extends with the title,
     * player and refresh wrapper.
     */
    public SoundCloudFragment() {
        super(R.layout.fragment_soundcloud);
    }

    /**
     * Formats each row's date as two-digit day, abbreviated month and two-digit year, in the
     * default locale taken when the class loads.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    /**
     * Row view holder, stored as the row view's tag so that finding views, wiring listeners and
     * colouring run once for each inflated row rather than on every bind.
     */
    public static class Holder {
        public TextView title;
        public ColorableImageButton shareButton;
        public ImageButton soundCloudButton;
        public TextView time;
        public TextView plays;
        public TextView favorites;
        public TextView date;

        /**
         * A recycled row already carries its Holder, so the early return skips all setup; the
         * listener passed in receives clicks from the SoundCloud, favourites and share controls of
         * every row.
         */
        public static Holder get(View v, SoundCloud feature, View.OnClickListener listener) {
            if (v.getTag() instanceof Holder) {
                return (Holder) v.getTag();
            }

            final Holder holder = new Holder();

            holder.soundCloudButton = v.findViewById(R.id.soundcloud);
            // Buttons inside a ListView row are made non-focusable so the row itself still
            // receives item clicks that reach onListItemClick.
            holder.soundCloudButton.setFocusable(false);
            holder.soundCloudButton.setOnClickListener(listener);
            holder.title = v.findViewById(R.id.title);
            holder.time = v.findViewById(R.id.time);
            holder.plays = v.findViewById(R.id.plays);
            holder.favorites = v.findViewById(R.id.favorites);
            holder.favorites.setOnClickListener(listener);
            holder.date = v.findViewById(R.id.date);
            holder.shareButton = v.findViewById(R.id.share);
            holder.shareButton.setFocusable(false);
            holder.shareButton.setOnClickListener(listener);

            final FeatureColors colors = feature.getColors();
            final int foreground = colors.getForeground();
            // MULTIPLY tints the logo by the feature's logo colour rather than replacing its
            // pixels.
            holder.soundCloudButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            holder.title.setTextColor(foreground);
            holder.time.setTextColor(foreground);
            if (feature.hasDate()) {
                holder.date.setTextColor(foreground);
            } else {
                // INVISIBLE rather than GONE keeps the date's space, so rows keep the same layout
                // with or without dates.
                holder.date.setVisibility(View.INVISIBLE);
            }
            if (feature.hasShare()) {
                holder.shareButton.setColors(colors);
            } else {
                holder.shareButton.setVisibility(View.INVISIBLE);
            }
            holder.plays.setTextColor(foreground);
            // getCompoundDrawables returns one slot per side, with null for sides that have no
            // drawable; mutate gives this view its own drawable state so the tint does not spread
            // to other views sharing the same resource.
            for (Drawable drawable : holder.plays.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                }
            }
            holder.favorites.setTextColor(foreground);
            for (Drawable drawable : holder.favorites.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                }
            }

            // Tagging the row makes the next get call for this view return at once.
            v.setTag(holder);

            return holder;
        }
    }

    public TextView _info;
    /**
     * Track list URL built in onAttach from the feature's permalink and client id.
     */
    public String _trackListUrl;
    public TrackAdapter _adapter;
    public SwipeRefreshLayout _swipeRefreshLayout;

    public SoundCloud _feature;
    public boolean _isInScroller;
    /**
     * True only inside a scroller when the feature limit is negative; TrackAdapter then keeps just
     * the first track.
     */
    public boolean _isSingleViewMode;
    public VolleyProvider _volleyProvider;
    /**
     * The list request most recently issued; update issues a new one only once this one has
     * delivered a response.
     */
    public SoundCloudTrack.SoundCloudTrackListRequest _trackRequest;
    /**
     * Stored OAuth token, or null when none is stored or it was discarded as invalid or rejected.
     */
    public SoundCloudToken _soundCloudToken;
    public SharedPreferences _mainSharedPreferences;
    public SharedPreferences _preferences;
    public ShareProvider _shareProvider;
    /**
     * Track whose favourite is waiting on the connect flow; onActivityResult resumes it once a
     * token arrives.
     */
    public SoundCloudTrack _sharingTrack;
    public OnListFeatureReadyListener _readyListener;
    public FeatureSupportInterface _featureSupport;
    /**
     * Autoplay setting read from the "settings" preferences and written back whenever it is
     * toggled.
     */
    public boolean _autoplay;

    public View _playerView;
    public ColorableImageButton _playButton;
    public SeekBar _seekBar;
    public TextView _time;
    public Button _autoplayButton;
    public TextView _title;
    /**
     * Track currently shown in the player panel; null until selectTrack picks one.
     */
    public SoundCloudTrack _track;
    public View _progress;

    public AudioManager audioManager;
    /**
     * True once playback of _track was started or found in the service; onPlayClick uses it to
     * choose between starting the track and resuming it.
     */
    public boolean _isMediaInitialized = false;
    /**
     * When positive, the next buffering or playing state for the selected track seeks to this
     * position and resets it to 0.
     */
    public int _restartPosition = 0;

    /**
     * Main-thread handler that runs _playerUpdater and the initial player-state check posted from
     * onResponse.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must supply sharing, the Volley queue and feature navigation; a failed
        // cast is rethrown with a message naming all three.
        super.onAttach(context);

        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement ShareProvider, VolleyProvider, and FeatureSupportInterface");
        }

        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }
        // A missing scroller flag reads as false, but a missing feature aborts attachment.
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // In single view mode (in a scroller with a negative limit) only the most recent track is shown
        _trackListUrl = getString(R.string.url_sc_tracks, _feature.getPermalink(), _feature.getClientId());
        // Example: limit -3 inside a scroller gives single view mode, while limit -3 outside a
        // scroller shows up to 3 tracks, because other code uses the absolute limit.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        // Get token and make sure it is valid
        _preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);
        // The token is stored as JSON text; a parse failure leaves _soundCloudToken null, so the
        // check below removes the stored value.
        if (_preferences.contains("soundcloudtoken")) {
            try {
                final JSONObject jsonObject = new JSONObject(_preferences.getString("soundcloudtoken", ""));
                _soundCloudToken = new SoundCloudToken(jsonObject);
            } catch (JSONException ex) {
                Log.w("SoundCloudFragment", "Exception parsing SoundCloud token: " + ex.getMessage(), ex);
            }

            // Discard a missing or invalid token
            if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
                _soundCloudToken = null;
                _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        // Separate preferences file from the token's, holding the shared autoplay setting.
        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoplay = AudioRssFeed.isAudioAutoPlayEnabled(_mainSharedPreferences);
        // AudioManager subclass whose callbacks keep the player panel in step with the media
        // service; it is built here, so it exists before any view.
        audioManager = new AudioManager(context, this) {
            @Override
            public final void onConnected() {
                // On connection, syncs the panel with whatever the service already has loaded.
                checkMediaStatus();
            }

            @Override
            public final void onMediaIdChanged() {
                // Example: if the service switches to the stream of row 2, row 2 is selected
                // without restarting playback; a stream not in the list shows the stopped state.
                final String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _adapter != null) {
                    final String clientId = _feature.getClientId();
                    for (int i = 0, count = _adapter.getCount(); i < count; i++) {
                        final SoundCloudTrack item = _adapter.getItem(i);
                        if (item != null && streamUrl.equals(item.getStreamUrl(clientId))) {
                            selectTrack(i, false);
                            return;
                        }
                    }
                }

                showStopped();
            }

            @Override
            public final void onPlaybackStateChanged(int state) {
                // Ignore if it isn't this track
                if (_track == null || !_track.getStreamUrl(_feature.getClientId()).equals(audioManager.getStreamUrl())) {
                    showStopped();
                    return;
                }

                // Only states for the selected track reach here; states not listed in this switch
                // leave the panel unchanged.
                switch (state) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_ERROR:
                        showStopped();
                        break;

                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_FAST_FORWARDING:
                    case PlaybackStateCompat.STATE_REWINDING:
                        _isMediaInitialized = true;
                        // A pending restart position is applied as soon as the stream starts
                        // buffering, then cleared so later states do not seek again.
                        if (_restartPosition > 0) { // just started?
                            audioManager.seekTo(_restartPosition);
                            _restartPosition = 0;
                        }
                        showPlaying(true);
                        break;

                    case PlaybackStateCompat.STATE_PLAYING:
                        _isMediaInitialized = true;
                        if (_restartPosition > 0) { // just started?
                            audioManager.seekTo(_restartPosition);
                            _restartPosition = 0;
                        }
                        // false means actually playing, so the spinner hides and the once-a-second
                        // updater starts.
                        showPlaying(false);
                        break;
                }
            }
        };
    }

    /**
     * Adds a track to the user's favourites through one of three paths: no valid token starts the
     * web connect flow, an expired token is refreshed first, and a valid token posts the
     * favourite. Each path that changes the token calls this method again, so it ends in one of
     * the other paths.
     */
    public final void addFavorite(final SoundCloudTrack track) {
        // Valid token?
        if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
            // Remembered so onActivityResult can finish this favourite after the connect flow
            // returns a code.
            _sharingTrack = track;
            final String url = SoundCloudUtil.getConnectUrl(_feature.getClientId());
            final FeatureColors colors = _feature.getColors();
            // The callback scheme and result extra key are passed to WebLinkFragment;
            // onActivityResult reads the same extra key back.
            final Bundle bundle = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground(), "quavaren://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            final Fragment parentFragment = getParentFragment();
            if (parentFragment != null) { // from a child fragment, start through the parent
                parentFragment.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), bundle), 7372);
            } else {
                startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), bundle), 7372);
            }
            return;
        }

        // Expired, refresh token
        if (_soundCloudToken.isExpired()) {
            // A successful refresh stores the new token and retries, which then posts the
            // favourite; a failed refresh clears the token and retries, which starts the connect
            // flow.
            final Request<SoundCloudToken> request =
                    new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), _soundCloudToken,
                            new Response.Listener<SoundCloudToken>() {
                                @Override
                                public void onResponse(SoundCloudToken token) {
                                    _soundCloudToken = token;
                                    _preferences
                                            .edit()
                                            .putString("soundcloudtoken", token.getJsonObject().toString())
                                            .apply();
                                    addFavorite(track);
                                }
                            },

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("SoundCloudFragment", "Error while refreshing SoundCloud token: " + error.getMessage(), error);
                                    _soundCloudToken = null;
                                    _preferences.edit().remove("soundcloudtoken").apply();

                                    // Try again, which goes through the connect process
                                    addFavorite(track);
                                }
                            });

            // Tagged with this fragment so cancelAll in onStop drops it if the fragment stops
            // before the response.
            request.setTag(SoundCloudFragment.this);
            _volleyProvider.getRequestQueue().add(request);
            return;
        }

        // Valid token, add favorite
        final Request<String> request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(_soundCloudToken, track.getId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(getActivity(), R.string.soundcloud_share_success, Toast.LENGTH_LONG).show();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A 401 means the server rejected the token, so it is cleared and the
                        // retry goes through the connect flow; any other error shows an alert and
                        // does not retry.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            // Token was alleged to be valid but wasn't, discard it
                            Log.w("SoundCloudFragment", "Unexpected authorization error while adding favorite to SoundCloud: " + error.getMessage(), error);
                            _soundCloudToken = null;
                            _preferences.edit().remove("soundcloudtoken").apply();

                            // Try again, which goes through the connect process
                            addFavorite(track);
                        } else {
                            Log.e("SoundCloudFragment", "Error adding favorite to SoundCloud: " + error.getMessage(), error);

                            // Show alert
                            AlertDialogFragment.newInstance(R.string.soundcloud_share_error, false)
                                    .show(getChildFragmentManager(), "alert");
                        }
                    }
                });

        request.setTag(SoundCloudFragment.this);
        _volleyProvider.getRequestQueue().add(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 7372 with RESULT_OK and the result extra continues the favourite flow;
        // every other result, including other request codes, clears the pending track.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7372 && resultCode == Activity.RESULT_OK &&
                data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            // Parse the data returned as URL
            final String code = SoundCloudUtil.getCodeFromConnectResponse(data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT"));
            // An empty or missing code does nothing, and the pending track stays set.
            if (!TextUtils.isEmpty(code)) {
                final Request<SoundCloudToken> request =
                        new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), code,
                                new Response.Listener<SoundCloudToken>() {
                                    @Override
                                    public void onResponse(SoundCloudToken token) {
                                        _soundCloudToken = token;
                                        _preferences
                                                .edit()
                                                .putString("soundcloudtoken", token.getJsonObject().toString())
                                                .apply();
                                        // Finishes the favourite that started the connect flow,
                                        // now through the valid-token path.
                                        if (_sharingTrack != null) {
                                            addFavorite(_sharingTrack);
                                        }
                                    }
                                },

                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Show alert
                                        AlertDialogFragment.newInstance(R.string.soundcloud_token_error, false)
                                                .show(getChildFragmentManager(), "alert");
                                    }
                                });

                request.setTag(SoundCloudFragment.this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            _sharingTrack = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is made here because it needs the fragment's context; update(true) then
        // shows the progress state and starts the first load.
        super.onActivityCreated(savedInstanceState);

        _adapter = new TrackAdapter();
        setListAdapter(_adapter);

        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.soundcloud_error), _feature.getColors().getForeground()));

        update(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inside a scroller no view is created, so the view fields stay null and the methods that
        // touch them return early when _isInScroller is set.
        if (_isInScroller) {
            return null;
        }

        final ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        // Don't allow clicks to fall through to underlying fragment
        //noinspection Convert2Lambda
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops it from reaching a fragment drawn underneath.
                return true; // block all motion events
            }
        });

        final FeatureColors colors = _feature.getColors();
        final int foreground = colors.getForeground();
        final Resources res = getResources();

        final ListView listView = v.findViewById(android.R.id.list);
        listView.setDivider(FeatureColors.createDividerDrawable(res, foreground, FeatureColors.ImagePosition.NONE));
        // Dividers are drawn in the feature's foreground colour.
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.divider));

        final TextView title = v.findViewById(R.id.feature_title);
        _info = v.findViewById(R.id.set_info);
        if (_feature.showTitle()) {
            title.setBackgroundColor(colors.getTitleBackground());
            title.setTextColor(colors.getTitleText());
            title.setText(_feature.getName());
            // BOTTOM keeps a multi-line title against the list; horizontal alignment comes from
            // the feature.
            title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            title.setVisibility(View.GONE);
        }
        if (_feature.hasSetInfo()) {
            _info.setTextColor(foreground);
        } else {
            _info.setVisibility(View.GONE);
        }

        // Add player
        _playerView = inflater.inflate(R.layout.item_soundcloud_player, container, false);
        // Hidden until selectTrack first picks a track.
        _playerView.setVisibility(View.GONE);

        _progress = _playerView.findViewById(R.id.progress);
        _playButton = _playerView.findViewById(R.id.play);
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });

        _seekBar = _playerView.findViewById(R.id.seet_bar);
        _title = _playerView.findViewById(R.id.item_title);
        _time = _playerView.findViewById(R.id.player_time);
        final ColorableImageButton soundCloud = _playerView.findViewById(R.id.player_soundcloud);
        soundCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSoundCloudClick();
            }
        });
        final ColorableImageButton share = _playerView.findViewById(R.id.player_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });
        _autoplayButton = _playerView.findViewById(R.id.autoplay);
        _autoplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoplayClick();
            }
        });
        final View autoPlayDivider1 = _playerView.findViewById(R.id.autoplay_divider);
        final View autoPlayDivider2 = _playerView.findViewById(R.id.share_divider);

        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);
        soundCloud.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
        if (_feature.hasShare()) {
            share.setColors(colors);
        } else {
            share.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // A max of 1000 makes progress per-mille: position 30000 ms of a 120000 ms track shows as
        // 250.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        final int divider = colors.getButtonNormal();
        autoPlayDivider1.setBackgroundColor(divider);
        autoPlayDivider2.setBackgroundColor(divider);
        _autoplayButton.setTextColor(colors.getButtonText());
        _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());

        // Applies the stored autoplay setting to the button and the AudioManager whenever the view
        // is built.
        final boolean autoplay = _autoplay;
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        audioManager.setAutoPlay(autoplay);
        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, autoplay);
            }
        }

        // Hide the second child of the autoplay button's container
        ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);

        // Example: with 3 children, BOTTOM adds the player at index 3, after everything; any other
        // type inserts it at index 2, before the last child.
        final int position = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM
                ? v.getChildCount()
                : v.getChildCount() - 1;
        v.addView(_playerView, position, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The refresh layout wraps the whole list view tree and is what this method returns, so
        // the fragment's root view is the wrapper.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        //noinspection WrongConstant
        _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        // The spinner cycles through four feature colours.
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foreground);

        return _swipeRefreshLayout;
    }

    /**
     * Loads the track list. A forced load outside a scroller hides the list behind the progress
     * view and disables pull-to-refresh until onResponse or onErrorResponse re-enables it.
     */
    public final void update(boolean force) {
        if (!_isInScroller && force) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        // A request still in flight is reused rather than duplicated, so repeated refreshes during
        // a load send one request.
        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            // The request is built with the absolute limit: a limit of -1 asks for 1 track.
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()),this,  this);
            _volleyProvider.getRequestQueue().add(_trackRequest);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A track list load cancelled in onStop before it finished is started again.
        if (_trackRequest != null && _trackRequest.isCanceled() && !_trackRequest.hasHadResponseDelivered()) {
            // Clearing the reference is needed because update would otherwise see an undelivered
            // request and skip issuing a new one.
            _trackRequest = null;
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the once-a-second seek bar update while the fragment is not visible.
        _handler.removeCallbacks(_playerUpdater);

        if (_trackRequest != null) {
            // The list request is cancelled directly; cancelAll then drops the token and favourite
            // requests tagged with this fragment.
            _trackRequest.cancel();
        }

        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onRefresh() {
        // Not forced, so the current list stays visible while the refresh spinner runs.
        update(false);
    }

    @Override
    public void onResponse(List<SoundCloudTrack> response) {
        // Trims the response to the configured limit before anything else reads the adapter.
        _adapter.setData(response);

        if (_isInScroller) {
            if (_readyListener != null) {
                // In a scroller the adapter goes to the listener instead of being shown here.
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        } else {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            if (_feature.hasSetInfo()) {
                // Example: durations totalling 5430000 ms give 1 hour and 90 minutes, minus 60, so
                // "1h 30m"; 2700000 ms gives 0 hours and "45m".
                long totalDuration = 0L;
                for (SoundCloudTrack track : response) {
                    totalDuration += track.getDuration();
                }

                final TimeUnit unit = TimeUnit.MILLISECONDS;
                final long hours = unit.toHours(totalDuration);
                final long minutes = unit.toMinutes(totalDuration) - TimeUnit.HOURS.toMinutes(hours);
                final String setTime = hours > 0L ? hours + "h " + minutes + "m" : minutes + "m";

                // response.size() counts every track delivered, including any that setData left
                // out because of the limit.
                _info.setText(getString(R.string.soundcloud_set_info,
                        response.size(),
                        setTime));
            }

            // Set initial player state
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the list has been filled; a track already loaded in
                    // the service is selected without restarting, otherwise autoplay starts the
                    // first row or the panel shows stopped.
                    final String streamUrl = audioManager.getStreamUrl();
                    if (streamUrl != null && _adapter != null) {
                        final String clientId = _feature.getClientId();
                        for (int i = 0, count = _adapter.getCount(); i < count; i++) {
                            final SoundCloudTrack item = _adapter.getItem(i);
                            if (item != null && streamUrl.equals(item.getStreamUrl(clientId))) {
                                selectTrack(i, false);
                                return;
                            }
                        }
                    }

                    if (_autoplay) { // autostart first track
                        selectTrack(0, true);
                    } else { // show no initial track selected
                        showStopped();
                    }
                }
            });
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onErrorResponse(VolleyError error) {
        // An error carrying a cached response shows that cached list instead; if the cache holds
        // another type, the log records it and the underlying cause is used as the error.
        if (error instanceof VolleyErrorWithCachedResponse) {
            final VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
            try {
                onResponse((List<SoundCloudTrack>) errorWithCache.response);
                return;
            } catch (ClassCastException ex) {
                Log.e("SoundCloudFragment", "Cached data was not of correct type: " + ex.getMessage(), ex);
                error = (VolleyError) errorWithCache.getCause();
            }
        }

        // The cause may be null, so logging is skipped then; the empty list still ends the
        // progress state and shows the empty text.
        if (error != null) {
            Log.e("SoundCloudFragment", "Error loading tracks: " + error.getMessage(), error);
        }
        onResponse(new ArrayList<SoundCloudTrack>(0)); // set empty adapter
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row selects it and starts playing it.
        selectTrack(position, true);
    }

    public void onPlayClick() {
        if (_track == null) {
            return;
        }

        // A selected button means playing, so it stops; before any playback it starts _track with
        // the adapter passed along; otherwise it resumes.
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        } else {
            audioManager.play();
        }
    }

    public void onSoundCloudClick() {
        if (_track == null) {
            return;
        }

        showWebsite(_track.getPermalinkUrl());
    }

    /**
     * Flips the setting, mirrors it on the button and the AudioManager, saves it, then broadcasts
     * the new value to the rest of the app.
     */
    public void onAutoplayClick() {
        final boolean autoplay = !_autoplay;
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        audioManager.setAutoPlay(autoplay);
        if(autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, autoplay);
            }
        }
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onShareClick() {
        if (_track == null) {
            return;
        }
        _shareProvider.shareItem(_track);
    }

    /**
     * Row buttons carry their track as a tag. The favourites count adds the track to the user's
     * SoundCloud favourites; any other id than these two is treated as share.
     */
    @Override
    public void onClick(View v) {
        // The tags read here are set on each bind in getView.
        if (v.getId() == R.id.soundcloud) {
            showWebsite(((SoundCloudTrack) v.getTag()).getPermalinkUrl());
        } else if (v.getId() == R.id.favorites) {
            addFavorite((SoundCloudTrack) v.getTag());
        } else {
            // The share button only gets a tag when it is visible, and it is only clickable then.
            final SoundCloudTrack track = (SoundCloudTrack) v.getTag();
            _shareProvider.shareItem(track);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only once media is set up. Example: duration 200000 ms at
        // progress 250 seeks to 50000 ms.
        if (fromUser && _isMediaInitialized) {
            final long duration = audioManager.getDuration();
            final long position = (duration * progress) / 1000;

            audioManager.seekTo((int) position);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Shows the playing state; while loading only the spinner shows, and the seek bar updater
     * starts only once audio is actually playing.
     */
    public final void showPlaying(boolean loading) {
        if (_isInScroller) {
            return;
        }

        _playButton.setSelected(true);
        if (loading) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            // The updater reschedules itself every second after this first post.
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    public final void showStopped() {
        if (_isInScroller) {
            return;
        }

        // Removing the callback ends the updater loop.
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * An EXTERNAL display type opens the URL in a browser, with an alert if no app can handle it;
     * any other type shows the page in a WebLinkFragment through the host.
     */
    public final void showWebsite(String url) {
        final Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                AlertDialogFragment.newInstance(R.string.error_no_browser, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            final FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }

    // Syncs the player with the SoundCloud track currently loaded in the media service
    public final void checkMediaStatus() {
        // Does nothing unless the media source reports 3.
        if (audioManager.getMediaSource() != 3) {
            return;
        }

        final String streamUrl = audioManager.getStreamUrl();
        // If the service holds _track, the panel follows its state; a paused track keeps
        // _isMediaInitialized set, so the play button resumes instead of restarting, and the time
        // is shown once.
        if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(streamUrl)) {
            if (audioManager.isPlaying()) {
                _isMediaInitialized = true;
                showPlaying(audioManager.isBuffering());
            } else {
                _isMediaInitialized = audioManager.isPaused(); // Can we start from where we left off?
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                }
            }
        } else if (_adapter != null) { // check list for a track matching current stream
            // Otherwise the first row whose stream URL matches is selected without restarting
            // playback.
            final String clientId = _feature.getClientId();
            for (int i = 0, count = _adapter.getCount(); i < count; i++) {
                if (streamUrl.equals(_adapter.getItem(i).getStreamUrl(clientId))) {
                    selectTrack(i, false);
                    return;
                }
            }
        }
    }

    /**
     * Makes a row the current track, fills the player panel and sends a now-playing broadcast;
     * with doPlay it also starts playback. Nothing happens while the list is empty.
     */
    public final void selectTrack(int position, boolean doPlay) {
        final int count = _adapter.getCount();
        if (count == 0) { // No Tracks available
            return;
        }
        // Out-of-range positions fall back to the first row: with 5 rows, 7 or -1 becomes 0.
        position = (position < count && position >= 0) ? position : 0;

        _track = _adapter.getItem(position);
        if (_track == null) {
            return;
        }

        // The panel exists only outside a scroller; it is reset to the default time and zero
        // progress until the updater runs.
        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track.getTitle());
            _time.setText(R.string.default_time);
            _seekBar.setProgress(0);
        }

        // The broadcast carries the class name and a fresh argument bundle so a receiver can
        // re-create this fragment, with the title given twice.
        NowPlayingBroadcast.sendNowPlayingBroadcast(
                getActivity(),
                _feature,
                SoundCloudFragment.class.getName(),
                newInstance(_feature, _isInScroller).getArguments(),
                _track.getTitle(),
                _track.getTitle(),
                null);

        // Marked initialized before the call so the play button treats the track as started.
        if (doPlay) {
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        }
    }

    /**
     * Moves the seek bar and remaining-time label to the current playback position; nothing
     * changes while the duration is 0. Example: position 45000 ms of 180000 ms gives progress 250
     * and shows 135000 ms remaining.
     */
    public final void updateTime() {
        if (_isInScroller) {
            return;
        }

        if (_seekBar == null) { // not yet connected
            return;
        }

        final long position = audioManager.getPosition();
        final long duration = audioManager.getDuration();

        if (duration > 0L) {
            final long progress = (position * 1000L) / duration;
            _seekBar.setProgress((int) progress);
            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    /**
     * Updates the time and reposts itself every 1000 ms; the removeCallbacks call first means
     * repeated posts from showPlaying still leave one loop running.
     */
    public final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Inner adapter that reads the fragment's feature and single view flag; it is created in
     * onActivityCreated, after the fragment has a context.
     */
    public class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final String _timeFormat;

        public TrackAdapter() {
            super(SoundCloudFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());
            // The resource format takes the formatted duration and is applied with Locale.US in
            // getView.
            _timeFormat = getString(R.string.soundcloud_time_format);
        }

        /**
         * Replaces the rows with the response. Examples: limit 0 keeps all tracks, limit -5 keeps
         * at most the first 5, and single view mode keeps only the first.
         */
        public void setData(List<SoundCloudTrack> response) {
            clear();
            if (response != null) {
                // In single view mode, we only display one item - the most recent
                // If limit is zero then return all items
                int limit = _isSingleViewMode ? 1 : Math.abs(_feature.getLimit());
                if (limit == 0) {
                    addAll(response);
                } else {
                    for (int i = 0; i < response.size() && i < limit; i++) {
                        add(response.get(i));
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and Holder.get finds their cached holder.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.item_soundcloud, parent, false);
            }

            final Holder holder = Holder.get(convertView, _feature, SoundCloudFragment.this);

            final SoundCloudTrack item = getItem(position);
            if (item != null) {
                holder.title.setText(item.getTitle());

                final String time = String.format(Locale.US, _timeFormat, Formats.formatTime(item.getDuration()));
                holder.time.setText(time);

                holder.plays.setText(String.valueOf(item.getPlaybackCount()));
                holder.favorites.setText(String.valueOf(item.getFavoriteCount()));
                holder.date.setText(DATE_FORMAT.format(item.getDate()));
                holder.soundCloudButton.setTag(item);
                holder.favorites.setTag(item);

                final View shareButton = holder.shareButton;
                // Visibility is fixed once in Holder.get from the feature's share setting.
                if (shareButton.getVisibility() == View.VISIBLE) {
                    shareButton.setTag(item);
                }
            }

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            // Supplies the row's date through DateAdapterInterface for callers that read dates by
            // position.
            return getItem(position).getDate();
        }
    }

    /**
     * Pull-to-refresh wrapper whose list is not its direct child, so it asks the fragment's list
     * view whether it can scroll.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // Refresh triggers only when the list is hidden or already at its top; a visible list
            // that can still scroll up takes the gesture instead.
            final View list = getListView();
            if (list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1)) {
                return true;
            }

            return false;
        }
    }
}
