/*
 * Shows a list of recently played playlist items (songs and ads) for one RecentlyPlayed feature,
 * built either from the local SongManager playlist or from Triton cue point history. The factories
 * put the feature and mode flags into arguments, onAttach reads them, and onActivityCreated
 * creates SongAdapter and fills it when the feature does not use Triton; Triton results arrive
 * later through the CuePointHistory callbacks and setTritonItems. While resumed, a broadcast
 * receiver reloads the data on playlist or favorite changes, and a repeating runnable refreshes
 * the relative "played ago" text and re-requests stale Triton history. SongAdapter binds song rows
 * through Holder and ad rows through AdHolder, and every AdHolder is tracked so the lifecycle
 * methods can pause, resume and release its ad views.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.player.CuePointHistory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List fragment whose content depends on three argument flags: in a scroller it builds no view of
 * its own and hands its adapter to a ready listener, in the player it shows a close button instead
 * of a title, and otherwise it is a normal titled list.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener, ListFeatureInterface,
        CuePointHistory.CuePointHistoryListener {

    private static final String TAG = "RecentlyPlayedFragment";

    /**
     * Argument bundle keys written by the two factories and read back in onAttach.
     */
    private static final String KEY_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String KEY_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";
    private static final String KEY_IS_IN_PLAYER = "com.quavaren.wallaby.IS_IN_PLAYER";

    /**
     * Minimum age of the last Triton history result before a non-forced load requests again: 5 *
     * 60 * 1000 = 300,000 ms.
     */
    private static final long CUE_POINT_HISTORY_TIMEOUT = 5 * 60 * 1000;   // 5 minutes
    /**
     * Period of updateRunnable: 60 * 1000 + 10 = 60,010 ms between refreshes of the relative time
     * text.
     */
    private static final long CUE_POINT_UPDATE_INTERVAL = 60 * 1000 + 10;

    public SongAdapter _adapter;
    public RecentlyPlayed _feature;
    public boolean _isInScroller;
    public SongManager _songManager;
    public VolleyProvider _volleyProvider;
    public boolean _isInPlayer;
    public ShareProvider _shareProvider;
    public OnListFeatureReadyListener _readyListener;

    /**
     * Created on the first Triton load and then reused, so its listener, filter, size and mount
     * are fixed from that first call.
     */
    public CuePointHistory cuePointHistory;
    /**
     * Wall-clock time of the last Triton result, success or failure; 0 means none has arrived yet,
     * which both makes the first load unconditional and lets setTritonItems notify the ready
     * listener exactly once.
     */
    public long tritonHistoryTimestamp;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebinds every row so the "ago" text stays current and asks for Triton history if it is
     * stale, then reposts itself. The chain runs only while _adapter exists; onPause removes the
     * pending post and onResume starts it again.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();    // update "last played..." text
                if (_feature.useTriton()) {
                    loadTritonItems(false);
                }
                handler.postDelayed(this, CUE_POINT_UPDATE_INTERVAL);
            }
        }
    };

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_list_with_progress);
    }

    /**
     * Builds the normal instance; it never runs in player mode, and isInScroller decides whether
     * the fragment has its own view.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();

        Bundle args = new Bundle(3);
        args.putParcelable(KEY_FEATURE, feature);
        args.putBoolean(KEY_IS_IN_SCROLLER, isInScroller);
        args.putBoolean(KEY_IS_IN_PLAYER, false);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the player instance: always in player mode and never in a scroller, so onCreateView
     * shows the close button and hides the title.
     */
    public static RecentlyPlayedFragment newPlayerInstance(RecentlyPlayed feature) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();

        Bundle args = new Bundle(3);
        args.putParcelable(KEY_FEATURE, feature);
        args.putBoolean(KEY_IS_IN_SCROLLER, false);
        args.putBoolean(KEY_IS_IN_PLAYER, true);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the SongManager playlist for the feature's stream, keeping songs or ads according to
     * the feature's show flags and dropping ads older than the ad expiration. A limit of 0 means
     * no limit; otherwise the limit caps the number of kept items, not the number scanned.
     */
    public final ArrayList<PlaylistItem> filterPlaylistItems() {
        final int limit = _feature.getLimit();
        final List<PlaylistItem> rawItems = _songManager.getPlaylistItems(_feature.getStreamId());
        int itemCount = rawItems.size();
        if (limit != 0) {
            itemCount = Math.min(limit, itemCount);
        }
        final ArrayList<PlaylistItem> items = new ArrayList<>(itemCount);

        // Ad expiration is in minutes and becomes an absolute cutoff in epoch ms; for example 30
        // gives now - 1,800,000, so an ad played 45 minutes ago fails the check below. A value of
        // 0 stays 0 and means ads never expire.
        long expireTime = _feature.getAdExpiration();
        if (expireTime > 0) {
            expireTime = System.currentTimeMillis() - (expireTime * 60 * 1000);
        }
        int index = 0;

        // With a limit of one in this mode only the newest raw item is examined: if it is a song,
        // nothing is returned even when older ads exist.
        if (limit == 1 && _feature.showAds() && !_feature.isAdKept()) {
            // special case for most recent ad: return exactly zero or one items
            if (rawItems.size() > 0) {
                PlaylistItem item = rawItems.get(0);
                if (!(item instanceof Song)) {
                    if (expireTime == 0 || (item.getPlayedAt().getTime() >= expireTime)) {
                        items.add(item);
                    }
                }
            }
            return items;
        }

        // index counts only items actually added, because skipped items leave the loop through
        // continue before the increment; with a limit of 3, three kept items end the loop however
        // many were skipped.
        for (PlaylistItem item  : rawItems) {
            if (limit > 0 && index >= limit) {
                break;
            }
            Log.d(TAG, "filter playlist item " + index + " of " + limit);
            if (item instanceof Song) {
                if (_feature.showSongs() || _feature.showBoth()) {
                    Log.d(TAG, "song added");
                    items.add(item);
                } else {
                    Log.d(TAG, "song skipped");
                    continue;
                }
            } else if (_feature.showBoth() || _feature.showAds()) {
                if (expireTime == 0 || item.getPlayedAt().getTime() >= expireTime) {
                    Log.d(TAG, "ad added " +  item.getPlayedAt().getTime() + " >= " + expireTime);
                    items.add(item);
                } else {
                    Log.d(TAG, "ad skipped");
                    continue;
                }
            } else {
                Log.d(TAG, "ad skipped");
                continue;
            }
            index++;
        }

        return items;
    }

    /**
     * Requests Triton cue point history when forced or when the last result is more than 300,000
     * ms old; since the timestamp starts at 0, the first call always requests. The result comes
     * back through onCuePointHistoryReceived or onCuePointHistoryFailed.
     */
    public final void loadTritonItems(final boolean force) {
        Log.d(TAG, "loadTritonItems: force = " + force);
        if (force || ((tritonHistoryTimestamp + CUE_POINT_HISTORY_TIMEOUT) < System.currentTimeMillis())) {
            if (cuePointHistory == null) {
                cuePointHistory = new CuePointHistory();
                cuePointHistory.setListener(this);
                cuePointHistory.setCueTypeFilter("track");
                // At most 20 entries are requested; a feature limit of 0 gives 20, and a limit of
                // 5 gives 5.
                cuePointHistory.setMaxItems(_feature.getLimit() > 0 ? Math.min(_feature.getLimit(), 20) : 20);
                cuePointHistory.setMount(_feature.getTritonMount());
            }
            cuePointHistory.request();
        }
    }

    /**
     * _feature must already be set by onAttach here. Triton features start empty, and their data
     * and the ready notification come later from setTritonItems.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _adapter = new SongAdapter();
        setListAdapter(_adapter);

        if (!_feature.useTriton()) {
            _adapter.setData(filterPlaylistItems());
            // In a scroller onCreateView returns null, so the listener receives the adapter and
            // shows the rows itself.
            if (_isInScroller && _readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    /**
     * The host activity must provide both sharing and Volley access; a context that lacks either
     * fails here with a ClassCastException naming the context. Missing arguments fail with
     * IllegalArgumentException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            _shareProvider = (ShareProvider)context;
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider and VolleyProvider");
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        } else {
            _isInScroller = args.getBoolean(KEY_IS_IN_SCROLLER);
            _isInPlayer = args.getBoolean(KEY_IS_IN_PLAYER);
            _feature = args.getParcelable(KEY_FEATURE);
        }

        _songManager = SongManager.getInstance(context);
    }

    /**
     * The Song for each row button is set as the view's tag in getView, and only on visible
     * buttons, so only buttons that Holder left visible with a listener reach these cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info:
                Song infoItem = (Song)v.getTag();
                String url = infoItem.getInfoLink();
                if (!TextUtils.isEmpty(url)) {
                    final FeatureColors colors = _feature.getColors();
                    Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground());
                    Context context = getActivity();
                    Intent intent = FragmentContainerActivity.createIntent(context, WebLinkFragment.class.getName(), args);
                    startActivity(intent);
                }
                break;
            case R.id.share:
                Song shareItem = (Song)v.getTag();
                // The feature's alternate share link is used when present, falling back to the
                // provider's store URL when it is empty.
                String storeUrl = _feature.getAlternateShareLink();
                if (TextUtils.isEmpty(storeUrl)) {
                    storeUrl = _shareProvider.getStoreUrl();
                }
                SimpleShareable shareable = new SimpleShareable(
                        getString(
                                R.string.item_listened_to,
                                shareItem.getByLine(Locale.getDefault(), getString(R.string.value_by)),
                                shareItem.getStreamName()
                        ),
                        storeUrl,
                        false
                );
                _shareProvider.shareItem(shareable);
                break;
            case R.id.favorite:
                Song favoriteItem = (Song)v.getTag();
                // The selected state was set from SongManager in getView, so it reflects the
                // current favorite status and the click toggles it both in SongManager and on the
                // button.
                final boolean wasFavorite = v.isSelected();
                if (wasFavorite) {
                    _songManager.removeFavorite(favoriteItem);
                    v.setSelected(false);
                } else {
                    _songManager.addFavorite(favoriteItem);
                    v.setSelected(true);
                }
                break;
            case R.id.close_button:
                requireActivity().onBackPressed();
                break;
        }
    }

    /**
     * In a scroller no view is created at all, since the ready listener presents the adapter
     * instead.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }
        // Consumes every touch that reaches the root, so touches on empty parts of the list do not
        // pass to views behind the fragment.
        view.setOnTouchListener((v, event) -> true);
        final FeatureColors colors = _feature.getColors();
        //noinspection ConstantConditions
        final int textColor = colors.getForeground();

        view.setBackgroundColor(colors.getBackground());

        // Only the non-rounded style gets a tinted divider; the image position tells the drawable
        // whether rows start with an image.
        if (!_feature.isRoundedStyle()) {
            Resources res = getResources();
            ListView listView = view.findViewById(android.R.id.list);
            listView.setDivider(FeatureColors.createDividerDrawable(
                    res,
                    textColor,
                    _feature.hasImage() ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE
            ));
            listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.divider_height));
        }

        TextView title = view.findViewById(R.id.title_text);
        TextView closeButton = view.findViewById(R.id.close_button);
        if (_isInPlayer) {
            title.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(closeButton, textColor, true);
            closeButton.setOnClickListener(this);
        } else {
            closeButton.setVisibility(View.GONE);
            if (_feature.showTitle()) {
                title.setBackgroundColor(colors.getTitleBackground());
                title.setTextColor(colors.getTitleText());
                title.setText(_feature.getName());
                title.setGravity((_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * A failure is handled as an empty result: the list is cleared and the timestamp is still
     * updated, so the next non-forced request waits another 300,000 ms.
     */
    @Override
    public void onCuePointHistoryFailed(@NonNull CuePointHistory history, int error) {
        Log.d(TAG, "Triton onCuePointHistoryFailed: " + CuePointHistory.debugErrorToStr(error));
        setTritonItems(null);
    }

    @Override
    public void onCuePointHistoryReceived(@NonNull CuePointHistory history, @Nullable List<Bundle> cuePoints) {
        Log.d(TAG, "Triton onCuePointHistoryReceived: " + (cuePoints != null ? cuePoints.size() : "null"));
        setTritonItems(cuePoints);
    }

    /**
     * cancelAll(this) stops the album art requests, which AlbumArtLinkHandler tags with this
     * fragment; each tracked ad holder then frees all three of its ad views.
     */
    @Override
    public void onDestroy() {
        _volleyProvider.getRequestQueue().cancelAll(this);
        for (AdHolder holder : _adHolders) {
            holder.bannerAdView.release();
            holder.rectangleAdView.release();
            holder.dfpAdView.destroy();
        }

        super.onDestroy();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();

        // The same receiver is registered with up to two filters in onResume; one unregister call
        // removes every registration of it.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        localBroadcastManager.unregisterReceiver(_songsChangedReceiver);

        for (AdHolder holder : _adHolders) {
            holder.bannerAdView.onPause();
            holder.rectangleAdView.onPause();
            holder.dfpAdView.pause();
        }

        if (cuePointHistory != null) {
            cuePointHistory.cancelRequest();
        }
        // Stops the refresh chain; onResume restarts it by calling the runnable directly.
        handler.removeCallbacks(updateRunnable);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // Playlist broadcasts must carry data with this scheme. For a local feature with a stream
        // id only that stream's changes match; Triton features, or a stream id of 0, accept
        // changes for any stream.
        final IntentFilter intentFilter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        intentFilter.addDataScheme("quavaren-playlist");
        if (_feature.getStreamId() != 0 && !_feature.useTriton()) {
            intentFilter.addDataSchemeSpecificPart(String.valueOf(_feature.getStreamId()), PatternMatcher.PATTERN_LITERAL);
        }

        Log.d(TAG, "Registering song changed receiver");
        localBroadcastManager.registerReceiver(_songsChangedReceiver, intentFilter);

        // Favorite changes are only watched when rows show a favorite button, since that is the
        // only row state they affect.
        if (_feature.hasFavorite()) {
            final IntentFilter favoritesIntentFilter = new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
            localBroadcastManager.registerReceiver(_songsChangedReceiver, favoritesIntentFilter);
        }

        // Views of existing ad rows follow the fragment lifecycle; holders created later get their
        // state in the AdHolder constructor.
        for (AdHolder holder : _adHolders) {
            holder.bannerAdView.onResume();
            holder.rectangleAdView.onResume();
            holder.dfpAdView.resume();
        }

        if (_feature.useTriton()) {
            loadTritonItems(false);
        }

        // This refreshes immediately, then schedules itself to repeat. The Triton load inside it
        // runs only for Triton features.
        updateRunnable.run();
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Converts Triton cue point bundles into Song rows, keeping only those whose "cue_type" is
     * "track"; a null list clears the adapter. Non-track entries are skipped, so the list can be
     * shorter than the bundle list.
     */
    public final void setTritonItems(@Nullable List<Bundle> cuePoints) {
        if (cuePoints == null) {
            Log.d(TAG, "setTritonItems: null");
            _adapter.setData(null);
        } else {
            Log.d(TAG, "setTritonItems: " + cuePoints.size());
            final ArrayList<PlaylistItem> items = new ArrayList<>(cuePoints.size());
            // Only the first bundle's keys and values are logged, with their classes, to show the
            // shape of the data.
            boolean firstItem = true;   //TODO remove once confirmed
            for (Bundle cuePoint : cuePoints) {
                if (firstItem) {
                    for (String key : cuePoint.keySet()) {
                        final Object value = cuePoint.get(key);
                        Log.d(TAG, "CuePoint: " + key + " = " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                    firstItem = false;
                }
                if ("track".equals(cuePoint.getString("cue_type"))) {
                    Song song = new Song(
                            cuePoint.getString("track_artist_name"),
                            cuePoint.getString("cue_title"),
                            cuePoint.getString("track_album_name"),
                            new Date(cuePoint.getLong("cue_time_start")),
                            cuePoint.getString("track_cover_url"),
                            0,
                            "",
                            null
                    );
                    // A track without a cover URL gets its image from an AlbumArtLinkHandler. The
                    // map is keyed by Song, so a rebuilt song finds an earlier handler only if
                    // Song equality matches it; once that handler is complete its song, which
                    // holds any fetched link, replaces the new one, and whenever no completed
                    // handler is found a new one is stored and starts its own request.
                    if (_feature.hasImage() && TextUtils.isEmpty(song.getImageLink())) {
                        AlbumArtLinkHandler handler = albumArtLinkHandlerMap.get(song);
                        if (handler != null && handler.complete) {
                            song = handler.song;
                        } else {
                            albumArtLinkHandlerMap.put(song, new AlbumArtLinkHandler(song));
                        }
                    }

                    items.add(song);
                }
            }
            _adapter.setData(items);
        }

        // The scroller listener is notified only for the first result, before the timestamp leaves
        // 0; later reloads just change the adapter.
        if (tritonHistoryTimestamp == 0 && _isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
        tritonHistoryTimestamp = System.currentTimeMillis();
    }

    /**
     * Caches the row's child views in the row's tag, so the one-time setup for the feature's
     * colors and visibility runs once per inflated view and is kept when ListView recycles it.
     */
    public static class Holder {
        public NetworkImageView image;
        public ShapeableImageView roundedImage;
        public TextView artist;
        public TextView title;
        public TextView lastPlayed;
        public TextView streamName;

        public ColorableImageButton buyButton;
        public ColorableImageButton favoriteButton;
        public ColorableImageButton shareButton;
        public ColorableImageButton infoButton;

        public static Holder get(View v, RecentlyPlayed feature, View.OnClickListener clickListener) {
            Holder holder;
            if (v.getTag() instanceof Holder) {
                holder = (Holder)v.getTag();
            } else {
                holder = new Holder();
                holder.image = v.findViewById(R.id.image);
                holder.roundedImage = v.findViewById(R.id.icon);
                holder.artist = v.findViewById(R.id.artist);
                holder.title = v.findViewById(R.id.title);
                final TextView lastPlayedLabel = v.findViewById(R.id.last_played_label);
                holder.lastPlayed = v.findViewById(R.id.last_played);
                final TextView nameLabel = v.findViewById(R.id.stream_label);
                holder.streamName = v.findViewById(R.id.stream);
                holder.buyButton = v.findViewById(R.id.buy);
                holder.favoriteButton = v.findViewById(R.id.favorite);
                holder.shareButton = v.findViewById(R.id.share);
                holder.infoButton = v.findViewById(R.id.info);

                final FeatureColors colors = feature.getColors();
                final int color = colors.getForeground();
                // Without images the image view is collapsed to zero width and the artist text
                // gets a left margin instead, while the rounded image is removed from layout.
                if (!feature.hasImage()) {
                    if (holder.image != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.image.getLayoutParams();
                        layoutParams.width = 0;
                        holder.image.setLayoutParams(layoutParams);

                        layoutParams = (RelativeLayout.LayoutParams)holder.artist.getLayoutParams();
                        layoutParams.leftMargin = v.getContext().getResources().getDimensionPixelSize(R.dimen.padding_nominal);
                        holder.artist.setLayoutParams(layoutParams);
                    }
                    if (holder.roundedImage != null) {
                        holder.roundedImage.setVisibility(View.GONE);
                    }
                } else if (holder.roundedImage != null) {
                    holder.roundedImage.setStrokeColor(ColorStateList.valueOf(color));
                }
                holder.artist.setTextColor(color);
                holder.title.setTextColor(color);
                if (lastPlayedLabel != null) {
                    lastPlayedLabel.setTextColor(color);
                }
                holder.lastPlayed.setTextColor(color);
                if (nameLabel != null && holder.streamName != null) {
                    if (feature.hasName()) {
                        nameLabel.setTextColor(color);
                        holder.streamName.setTextColor(color);
                    } else {
                        // INVISIBLE rather than GONE keeps the space, so rows stay aligned whether
                        // or not these parts are shown.
                        nameLabel.setVisibility(View.INVISIBLE);
                        holder.streamName.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.infoButton != null) {
                    if (feature.hasInfo()) {
                        holder.infoButton.setColors(colors);
                        holder.infoButton.setOnClickListener(clickListener);
                    } else {
                        // A hidden button gets neither colors nor a click listener, and getView
                        // then never sets its tag.
                        holder.infoButton.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.buyButton != null) {
                    if (feature.hasBuy()) {
                        holder.buyButton.setColors(colors);
                        holder.buyButton.setOnClickListener(clickListener);
                    } else {
                        holder.buyButton.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.favoriteButton != null) {
                    if (feature.hasFavorite()) {
                        holder.favoriteButton.setColors(colors);
                        holder.favoriteButton.setOnClickListener(clickListener);
                    } else {
                        holder.favoriteButton.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.shareButton != null) {
                    if (feature.hasShare()) {
                        holder.shareButton.setColors(colors);
                        holder.shareButton.setOnClickListener(clickListener);
                    } else {
                        holder.shareButton.setVisibility(View.INVISIBLE);
                    }
                }

                v.setTag(holder);
            }

            return holder;
        }
    }

    /**
     * Binds PlaylistItems to rows: songs use the feature's song layout through Holder, while ads
     * use the ad layout through AdHolder, which loads either a Triton or an Ad Manager ad.
     */
    public class SongAdapter extends ArrayAdapter<PlaylistItem> implements DateAdapterInterface {

        public final boolean _loadImages;
        public final LayoutInflater _inflater;
        public final int songLayoutId;

        public SongAdapter() {
            // The resource id 0 is never used for inflation, since getView inflates its own
            // layouts.
            super(requireContext(), 0);
            final Context context = getContext();
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _loadImages = _feature.hasImage();

            songLayoutId = _feature.isRoundedStyle()
                    ? R.layout.item_song_rounded
                    : R.layout.item_song;
        }

        @Nullable
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getPlayedAt();
        }

        @Override
        public int getItemViewType(int position) {
            return _feature.showBoth()
                    ? (getItem(position) instanceof Song ? 0 : 1)
                    : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PlaylistItem playlistItem = getItem(position);
            // A null item is bound as a song row; its Holder is set up but no text is written.
            final boolean isSong = (playlistItem == null) || (playlistItem instanceof Song);

            View itemView = convertView;
            if (itemView == null) {
                final int layout = isSong
                        ? songLayoutId
                        : R.layout.item_ad;
                itemView = _inflater.inflate(layout, parent, false);
            }

            final RecentlyPlayedFragment fragment = RecentlyPlayedFragment.this;
            if (isSong) {
                final Holder holder = Holder.get(itemView, _feature, RecentlyPlayedFragment.this);

                final Song song = (Song)playlistItem;
                if (song != null) {
                    if (_loadImages) {
                        if (holder.image != null) {
                            holder.image.setImageUrl(song.getImageLink(), fragment._volleyProvider.getImageLoader());
                        }
                        if (holder.roundedImage != null) {
                            Glide.with(fragment).load(song.getImageLink()).centerCrop().into(holder.roundedImage);
                        }
                    }
                    holder.artist.setText(song.getArtistName());
                    holder.title.setText(song.getTitle());
                    if (holder.streamName != null) {
                        holder.streamName.setText(song.getStreamName());
                    }

                    final Date timestamp = song.getPlayedAt();
                    final long difference = System.currentTimeMillis() - timestamp.getTime();
                    final String lastPlayed;
                    // The text is picked by age: for example 90,000 ms is not under one minute but
                    // is under one hour, giving 1 minute, shown as "1m ago" or as the rounded
                    // style's plural string.
                    if (difference < DateUtils.MINUTE_IN_MILLIS) {
                        if (_feature.isRoundedStyle()) {
                            int seconds = (int)(difference / DateUtils.SECOND_IN_MILLIS);
                            lastPlayed = fragment.getResources().getQuantityString(R.plurals.seconds_ago_short, seconds, seconds);
                        } else {
                            lastPlayed = String.format(
                                    Locale.getDefault(),
                                    "%ds ago",
                                    difference / DateUtils.SECOND_IN_MILLIS
                            );
                        }
                    } else if (difference < DateUtils.HOUR_IN_MILLIS) {
                        if (_feature.isRoundedStyle()) {
                            int minutes = (int) (difference / DateUtils.MINUTE_IN_MILLIS);
                            lastPlayed = fragment.getResources().getQuantityString(R.plurals.minutes_ago_short, minutes, minutes);
                        } else {
                            lastPlayed = String.format(
                                    Locale.getDefault(),
                                    "%dm ago",
                                    difference / DateUtils.MINUTE_IN_MILLIS
                            );
                        }
                    } else if (difference < DateUtils.DAY_IN_MILLIS) {
                        if (_feature.isRoundedStyle()) {
                            int hours = (int) (difference / DateUtils.HOUR_IN_MILLIS);
                            lastPlayed = fragment.getResources().getQuantityString(R.plurals.hours_ago_short, hours, hours);
                        } else {
                            lastPlayed = String.format(
                                    Locale.getDefault(),
                                    "%dh ago",
                                    difference / DateUtils.HOUR_IN_MILLIS
                            );
                        }
                    } else {
                        // From one day on a day-and-month date is shown, with the two-digit year
                        // appended only when it differs from the current one.
                        final DateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
                        final String year = yearFormat.format(timestamp);
                        final String day = new SimpleDateFormat("d MMM", Locale.getDefault()).format(timestamp);
                        final String currentYear = yearFormat.format(new Date());
                        if (year.equals(currentYear)) {
                            lastPlayed = day;
                        } else {
                            lastPlayed = day + " " + year;
                        }
                    }
                    holder.lastPlayed.setText(lastPlayed);
                }

                // Tags are refreshed on every bind because recycled rows would otherwise keep the
                // previous song, which onClick reads back from the tag.
                if (holder.infoButton != null && holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(song);
                }
                if (holder.buyButton != null && holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(song);
                }
                if (holder.shareButton != null && holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(song);
                }
                if (holder.favoriteButton != null && holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(song);
                    //noinspection ConstantConditions
                    holder.favoriteButton.setSelected(fragment._songManager.isFavorite(song));
                }
            } else {
                Log.d(TAG, "getView AdHolder " + playlistItem.getPlayedAt());

                final AdHolder holder;
                // A new AdHolder is registered in _adHolders so onPause, onResume and onDestroy
                // reach its ad views.
                if (itemView.getTag() instanceof AdHolder) {
                    holder = (AdHolder)itemView.getTag();
                } else {
                    holder = new AdHolder(itemView);
                    fragment._adHolders.add(holder);
                }
                if (playlistItem instanceof TritonAd) {
                    TritonAd ad = (TritonAd)playlistItem;

                    // A reused ad row may have shown the other kind of ad last, so that kind's
                    // views are hidden and its reference cleared before this one loads.
                    if (holder.dfpAd != null) {
                        holder.dfpAdViewContainer.setVisibility(View.GONE);
                        holder.dfpAd = null;
                    }
                    // Loading starts only when the row gets a different ad, so rebinding the same
                    // ad, for example from the refresh runnable, does not reload it. Both Triton
                    // views load the cue point and AdHolder's callbacks keep whichever one loads.
                    if (holder.tritonAd == null || !holder.tritonAd.equals(ad)) {
                        Log.d(TAG, "setTritonAd " + ad.getPlayedAt());

                        BaseBundle cuePoint = ad.getCuePoint();
                        if (cuePoint != null) {
                            //TODO remove once confirmed
                            for (String key : cuePoint.keySet()) {
                                Log.d(TAG, key + ": " + cuePoint.get(key));
                            }
                        }

                        holder.tritonAd = ad;
                        holder.rectangleFailed = false;
                        holder.bannerFailed = false;
                        holder.bannerAdView.setVisibility(View.VISIBLE);
                        holder.rectangleAdView.setVisibility(View.VISIBLE);
                        holder.bannerAdView.loadCuePoint(ad.getCuePoint());
                        holder.rectangleAdView.loadCuePoint(ad.getCuePoint());
                    }
                } else if (playlistItem instanceof DfpAd) {
                    DfpAd ad = (DfpAd)playlistItem;

                    if (holder.tritonAd != null) {
                        holder.bannerAdView.setVisibility(View.GONE);
                        holder.rectangleAdView.setVisibility(View.GONE);
                        holder.tritonAd = null;
                    }
                    if (holder.dfpAd == null || !holder.dfpAd.equals(ad)) {
                        holder.dfpAd = ad;

                        // The ad's size string selects the Ad Manager size; any string other than
                        // the two matched ones gets a standard banner.
                        if ("300, 250".equals(ad.getSize())) {
                            holder.dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if ("320, 320".equals(ad.getSize())) {
                            holder.dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            holder.dfpAdView.setAdSizes(AdSize.BANNER);
                        }
                        holder.dfpAdView.setAdUnitId(ad.getAdUnit());

                        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                        // The "cart" targeting value is sent only when the ad has one.
                        if (!TextUtils.isEmpty(ad.getCart())) {
                            builder.addCustomTargeting("cart", ad.getCart());
                        }

                        holder.dfpAdView.loadAd(builder.build());
                    }
                }
            }

            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return _feature.showBoth() ? 2 : 1;
        }

        /**
         * Replaces the whole list; null simply leaves it empty, which is how a failed Triton
         * request shows.
         */
        public void setData(List<PlaylistItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        /**
         * Rebinds only if the item is still in the list, found by equality, so a late album art
         * reply for a dropped song does nothing.
         */
        public void updateItem(PlaylistItem item) {
            if (getPosition(item) >= 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches an album art link for one Triton song as soon as it is created; the request is
     * tagged with the fragment so onDestroy cancels it. Either outcome marks the handler complete,
     * which is what lets setTritonItems reuse its song.
     */
    public class AlbumArtLinkHandler implements Response.Listener<String>, Response.ErrorListener {
        public final Song song;
        public boolean complete;

        public AlbumArtLinkHandler(@NonNull Song song) {
            this.song = song;
            AlbumArtLinkRequest request = new AlbumArtLinkRequest(song, this, this);
            request.setTag(RecentlyPlayedFragment.this);
            _volleyProvider.getRequestQueue().add(request);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An error also completes the handler, so the song keeps its empty image and
            // setTritonItems does not start another request for it.
            Log.d(TAG, "AlbumArtLinkHandler error for: "   + song, error);
            complete = true;
            _adapter.updateItem(song);
        }

        @Override
        public void onResponse(String imageLink) {
            complete = true;
            // The link is stored on this handler's own Song, which setTritonItems later puts in
            // the list in place of newly built copies.
            song.setImageLink(imageLink);
            _adapter.updateItem(song);
        }
    }

    /**
     * Owns the ad views of one ad row: two Triton banners of different sizes and one Ad Manager
     * view created in code, acting as the listener for all of them. Only one kind of ad is active
     * at a time, marked by tritonAd or dfpAd being non-null.
     */
    public class AdHolder extends AdListener implements BannerView.BannerListener {
        public final SyncBannerView bannerAdView;
        public final SyncBannerView rectangleAdView;
        public final FrameLayout dfpAdViewContainer;
        public final AdManagerAdView dfpAdView;

        public TritonAd tritonAd;
        public DfpAd dfpAd;
        /**
         * Set once each Triton view errors or is cleared; both are reset when a new Triton ad is
         * bound.
         */
        public boolean rectangleFailed;
        public boolean bannerFailed;

        /**
         * Readable text for Ad Manager error codes, used only in logging; a code within the
         * array's range logs its string, any other code is logged as a number.
         */
        public final String[] errors = {
                "internal error",
                "invalid request",
                "network error",
                "no fill"
        };

        public AdHolder(View view) {
            bannerAdView = view.findViewById(R.id.banner_ad);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50, 300, 50);

            rectangleAdView = view.findViewById(R.id.rectangle_ad);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250, 320, 250);

            dfpAdViewContainer = view.findViewById(R.id.dfp_ad_container);
            dfpAdView = new AdManagerAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(this);

            // The row may be inflated while the fragment is already resumed or paused, so the new
            // ad views start in the matching state.
            if (isResumed()) {
                bannerAdView.onResume();
                rectangleAdView.onResume();
                dfpAdView.resume();
            } else {
                bannerAdView.onPause();
                rectangleAdView.onPause();
                dfpAdView.pause();
            }

            view.setTag(this);
        }

        @Override
        public void onBannerCleared(@NonNull BannerView v) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " + (v == bannerAdView ? "banner" : "rectangle"));
                // Unlike an error, a cleared banner is also hidden.
                v.setVisibility(View.GONE);
                onErrorOrCleared(v);
            }
        }

        @Override
        public void onBannerError(@NonNull BannerView v, int error) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError " + tritonAd.getPlayedAt() + ": " + (v == bannerAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
                onErrorOrCleared(v);
            }
        }

        @Override
        public void onBannerLoaded(@NonNull BannerView v) {
            if (tritonAd != null) {
                // Whichever Triton view loads is shown and the other hidden, so if both load the
                // later one stays visible.
                if (v == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    v.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    v.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The failure flags only accumulate, so the ad is dropped only after both Triton views
         * have failed or been cleared. It is removed from SongManager's playlist and, via a post,
         * from the adapter outside the current callback; the local copy makes the posted removal
         * use this ad even if the holder is rebound first.
         */
        public final void onErrorOrCleared(BannerView v) {
            bannerFailed = bannerFailed || v == bannerAdView;
            rectangleFailed = rectangleFailed || v == rectangleAdView;

            if (bannerFailed && rectangleFailed) {
                Log.d(TAG, "removing empty or failed Triton Ad");
                TritonAd triton = tritonAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), triton);
                bannerAdView.post(() -> _adapter.remove(triton));
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // A single failed Ad Manager load drops the ad from SongManager and, through a post,
            // from the list.
            if (dfpAd != null) {
                DfpAd ad = dfpAd;
                Log.d(TAG, "onDfpAdFailedToLoad " + ad.getPlayedAt() + ": " + adError.getMessage() + " / " + (adError.getCode() < errors.length ? errors[adError.getCode()] : adError.getCode()));
                _songManager.removeEmptyAd(_feature.getStreamId(), ad);
                dfpAdView.post(() -> _adapter.remove(ad));
            }
        }

        @Override
        public void onAdLoaded() {
            // The container becomes visible only after a successful load, and a later Triton ad in
            // this row hides it again.
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                dfpAdViewContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every AdHolder created by getView, used by the lifecycle methods to pause, resume and
     * release ad views.
     */
    public final ArrayList<AdHolder> _adHolders = new ArrayList<>();
    /**
     * Album art lookups for Triton songs, keyed by Song, so reloads of the history can reuse
     * finished results instead of fetching again.
     */
    public final ArrayMap<Song, AlbumArtLinkHandler> albumArtLinkHandlerMap = new ArrayMap<>();

    /**
     * Registered in onResume and removed in onPause. Broadcasts before onActivityCreated are
     * ignored because there is no adapter yet.
     */
    public final BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is " + (_adapter != null ? "not null" : "null") + ", action is " + intent.getAction() + ", and data is " + intent.getData());
            if (_adapter == null) {
                return;
            }

            final String action = intent.getAction();
            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                // Favorites only change the selected state of favorite buttons, so rebinding the
                // current rows is enough.
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                if (_feature != null && _feature.useTriton()) {
                    // Triton features reload from the network whatever the 300,000 ms timeout
                    // says; local features refilter the SongManager playlist.
                    loadTritonItems(true);
                } else {
                    _adapter.setData(filterPlaylistItems());
                }
            }
        }
    };
}
