/*
 * Base class that links a lifecycle owner's screen to the media playback service and mirrors the
 * service's state in public fields. The constructor registers it as a lifecycle observer. onStart
 * starts and binds the service, and serviceConnection then builds a MediaServiceController,
 * registers mediaControllerCallback and replays any play request stored while unbound.
 * mediaControllerCallback copies playback state, metadata, song, duration and media ID into
 * fields, derives mediaSource from the media ID prefix, and calls the overridable hooks only while
 * connected is true. The static mediaIdFor* helpers build the prefixed IDs that
 * podcastIdFromMediaId, findItemFromMediaId and processMediaIdChanged later parse.
 */
package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.model.LatLng;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaServiceController.PlayCommandBuilder;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import java.util.Objects;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AudioManager implements DefaultLifecycleObserver {

	private static final String TAG = "AudioManager";

	/**
	 * Kinds of media currently loaded, derived from the media ID prefix in processMediaIdChanged;
	 * NONE also covers a null or unrecognized ID.
	 */
	public static final int MEDIA_SOURCE_NONE = 0;
	public static final int MEDIA_SOURCE_STREAM = 1;
	public static final int MEDIA_SOURCE_PODCAST_EPISODE = 2;
	public static final int MEDIA_SOURCE_SOUNDCLOUD = 3;
	public static final int MEDIA_SOURCE_PREROLL = 4;

	@SuppressWarnings("DanglingJavadoc")
	@IntDef(value = {
			MEDIA_SOURCE_NONE,
			MEDIA_SOURCE_STREAM,
			MEDIA_SOURCE_PODCAST_EPISODE,
			MEDIA_SOURCE_SOUNDCLOUD,
			MEDIA_SOURCE_PREROLL,
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface MediaSource {}

	/**
	 * Media IDs are dot-joined strings whose prefix selects the media source, so these prefixes
	 * must stay in step with the checks in processMediaIdChanged.
	 */
	public static String mediaIdForStream(Feature feature, Stream stream) {
		return "wallaby.stream." + feature.getId() + '.' + stream.getId();
	}

	/**
	 * Identifies a track by the hash of its stream URL, and that URL is built with the client ID,
	 * so the same track under another client ID gets a different media ID.
	 */
	public static String mediaIdForSoundcloud(SoundCloud soundCloud, SoundCloudTrack track) {
		String trackUrl = track.getStreamUrl(soundCloud.getClientId());
		return "wallaby.soundcloud." + soundCloud.getId() + '.' + trackUrl.hashCode();
	}

	public static String mediaIdForPreroll(Feature feature, Stream stream) {
		return "wallaby.preroll." + feature.getId() + '.' + stream.getId();
	}

	/**
	 * Podcast-level ID with no episode part; processMediaIdChanged has no case for this prefix, so
	 * it maps to MEDIA_SOURCE_NONE.
	 */
	public static String mediaIdForPodcast(Feature feature) {
		return "wallaby.podcast." + feature.getId();
	}

	/**
	 * Episode IDs end in the hash of the media link, which findItemFromMediaId later matches
	 * against a feed list.
	 */
	public static String mediaIdForPodcast(Feature feature, FeedItem item) {
		return "wallaby.episode." + feature.getId() + '.' + item.getMediaLink().hashCode();
	}

	/**
	 * Both recognized prefixes are 16 characters long, so substring(16) leaves only the numeric
	 * tail. For example "wallaby.episode.42.-1234" splits into "42" and "-1234" and yields 42. Any
	 * other prefix, a wrong part count or an unparsable number returns -1.
	 */
	public static int podcastIdFromMediaId(String mediaId) {
		try {
			if (mediaId.startsWith("wallaby.podcast.")) {
				return Integer.parseInt(mediaId.substring(16));
			} else if (mediaId.startsWith("wallaby.episode.")) {
				String[] parts = mediaId.substring(16).split("\\.");
				if (parts.length == 2) {
					return Integer.parseInt(parts[0]);
				} else {
					Log.d(TAG, "Invalid number of parts in podcast media ID: " + mediaId);
				}
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "Failed to get podcast ID from media ID: " + mediaId);
		}
		return -1;
	}

	/**
	 * Linear scan that returns the first item whose media link hash equals the trailing number of
	 * an episode ID; other prefixes, malformed IDs and no match all return null.
	 */
	public static FeedItem findItemFromMediaId(String mediaId, List<FeedItem> podcast) {
		if (mediaId.startsWith("wallaby.episode.")) {
			String[] parts = mediaId.substring(16).split("\\.");
			if (parts.length == 2) {
				try {
					int mediaLinkHashCode = Integer.parseInt(parts[1]);
					for (FeedItem item : podcast) {
						if (mediaLinkHashCode == item.getMediaLink().hashCode()) {
							return item;
						}
					}
				} catch (NumberFormatException e) {
					Log.d(TAG, "Failed to get episode ID from media ID: " + mediaId);
				}
			} else {
				Log.d(TAG, "Invalid number of parts in podcast episode media ID: " + mediaId);
			}
		}
		return null;
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface PlaybackState {}

	@SuppressWarnings("WeakerAccess")
	public final Context context;
	public final DownloadManager downloadManager;

	/**
	 * Sent as store-url metadata for streams played through the broadcaster-ID branch of
	 * playStream; setStoreUrl never leaves it null or empty.
	 */
	public String storeUrl;
	/**
	 * Appended as a query parameter only for URIs whose host contains the hard-coded domain in
	 * createStreamUri; null skips that parameter.
	 */
	@Nullable
	public String advertisingId;

	/**
	 * Created only when the constructor flag and the resource switch both allow it, so it may stay
	 * null.
	 */
	public MediaBrowserCompat mediaBrowser;
	/**
	 * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; onStart binds
	 * only while this is null.
	 */
	@Nullable
	public MediaService.LocalBinder mediaServiceBinder;
	@Nullable
	public MediaServiceController mediaServiceController;
	/**
	 * Non-null only from onServiceConnected until onStop; every play method checks it and, when
	 * null, stores its request in the *OnConnected fields instead.
	 */
	@Nullable
	public MediaServiceController.TransportControls transportControls;
	/**
	 * Last raw state from the service, read by getPosition and the is* checks; null is treated as
	 * STATE_NONE.
	 */
	@Nullable
	public PlaybackStateCompat playbackState;
	@Nullable
	public MediaSessionDelegate mediaSessionDelegate;

	/**
	 * Derived from mediaId in processMediaIdChanged and reset to NONE in onStop.
	 */
	@MediaSource
	public int mediaSource;
	@Nullable
	public String mediaId;
	@Nullable
	public Song song;
	/**
	 * Milliseconds from METADATA_KEY_DURATION, or 0 when there is no metadata or after onStop.
	 */
	public long duration;

	/**
	 * Set true only after the initial sync in onServiceConnected and false in onStop and
	 * onServiceDisconnected; every hook call in the callbacks is gated on it.
	 */
	public boolean connected;
	/**
	 * Passed to setQueueAutoAdvance each time a queue is set, either at once or when a pending
	 * queue is replayed.
	 */
	public boolean autoPlay;

	/**
	 * Pending single-item request replayed on connect. Each play method sets either this or
	 * playQueueOnConnected and clears the other, and stop clears both, so at most one request is
	 * pending.
	 */
	@Nullable
	public MediaServiceController.PlayCommandBuilder playCommandOnConnected;
	@Nullable
	public List<QueueItem> playQueueOnConnected;
	/**
	 * Index into playQueueOnConnected of the item to start with; reset to 0 after a replay.
	 */
	public int playPositionOnConnected;

	/**
	 * File names listed here are not used as local sources, so playPodcast passes a null sourceUri
	 * for those downloads.
	 */
	@Nullable
	public Set<String> activeDownloads;

	public AudioManager(Context context, LifecycleOwner lifecycleOwner) {
		this(context, lifecycleOwner, true);
	}

	/**
	 * Registering the observer here ties onCreate, onStart, onStop and onDestroy to the owner's
	 * lifecycle; setStoreUrl(null) fills in the default store URL.
	 */
	public AudioManager(Context context, LifecycleOwner lifecycleOwner, boolean useMediaBrowser) {
		this.mediaSource = MEDIA_SOURCE_NONE;
		this.context = context;
		this.downloadManager = DownloadManager.getInstance(context);

		if (useMediaBrowser && context.getResources().getBoolean(R.bool.media_browser_services_enabled)) {
			mediaBrowser = new MediaBrowserCompat(context,
					new ComponentName(context, WallabyMediaBrowserService.class),
					new MediaBrowserConnectionCallback(), null);
		}

		lifecycleOwner.getLifecycle().addObserver(this);

		setStoreUrl(null);
	}

	/**
	 * Connecting the media browser is separate from binding the media service, which happens in
	 * onStart.
	 */
	public void onCreate(LifecycleOwner owner) {
		Log.d(TAG, "onCreate " + owner);
		if (mediaBrowser != null) {
			mediaBrowser.connect();
		}
	}

	@CallSuper
	public void onStart(LifecycleOwner owner) {
		Log.d(TAG, "onStart " + owner + " - " + this);
		// Starts the service and then binds it; the binder check avoids a second bind while one is
		// still active, and onStop clears it so the next onStart binds again.
		if (mediaServiceBinder == null) {
			//noinspection deprecation
			MediaService.safeStart(context);
			context.bindService(new Intent(context, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@CallSuper
	public void onStop(LifecycleOwner owner) {
		Log.d(TAG, "onStop " + owner + " - " + this);
		// Clears connected first so callbacks arriving during teardown do not reach the hooks,
		// then detaches the delegate, unbinds and resets the mirrored playback fields so stale
		// values are not read before the next connect.
		connected = false;
		if (mediaServiceBinder != null) {
			mediaServiceBinder.setMediaSessionDelegate(null);
			mediaServiceBinder = null;
		}
		context.unbindService(serviceConnection);
		if (mediaServiceController != null) {
			mediaServiceController.unregisterCallback(mediaControllerCallback);
		}
		mediaServiceController = null;
		transportControls = null;
		playbackState = null;
		mediaSource = MEDIA_SOURCE_NONE;
		mediaId = null;
		song = null;
		duration = 0L;
	}

	/**
	 * Disconnects the browser that onCreate connected.
	 */
	public void onDestroy(LifecycleOwner owner) {
		Log.d(TAG, "onDestroy " + owner);
		if (mediaBrowser != null) {
			mediaBrowser.disconnect();
		}
	}

	/**
	 * Called at the end of onServiceConnected after the current state has been copied in; the
	 * other hooks were not called during that copy because connected was still false, so
	 * subclasses should read the fields here.
	 */
	public void onConnected() {
		// Override me!
	}

	/**
	 * Receives the reduced state set mapped in mediaControllerCallback; any other state arrives as
	 * STATE_NONE.
	 */
	@CallSuper
	public void onPlaybackStateChanged(@PlaybackState int playbackState) {
		// Override me!
	}

	/**
	 * Called while connected when the song built from metadata differs from the previous one, or
	 * with null when metadata is cleared.
	 */
	@CallSuper
	public void onNewSong(@Nullable Song song) {
		// Override me!
	}

	/**
	 * Called while connected after mediaId changes; mediaSource has already been updated by then.
	 */
	@CallSuper
	public void onMediaIdChanged() {
		// Override me!
	}

	/**
	 * Polled from the controller after each playback state change while connected, so it is called
	 * for each such change while the controller returns an ad.
	 */
	@CallSuper
	public void onDfpAd(DfpAd dfpAd) {
		// Override me!
	}

	@CallSuper
	public void onTritonAd(Bundle tritonAd) {
		// Override me!
	}

	@MediaSource
	public int getMediaSource() {
		return mediaSource;
	}

	@Nullable
	public Song getSong() {
		return song;
	}

	/**
	 * Extrapolates from the last reported position by elapsed time times speed. For example a
	 * position of 10000 ms reported 2000 ms ago at speed 1.5 gives 10000 + 3000 = 13000. No state
	 * or an unknown position gives 0.
	 */
	public long getPosition() {
		return playbackState == null || playbackState.getPosition() == PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
				? 0
				: playbackState.getPosition() + (long)((SystemClock.elapsedRealtime()
				- playbackState.getLastPositionUpdateTime()) * playbackState.getPlaybackSpeed());
	}

	public long getDuration() {
		return duration;
	}

	public void setAdvertisingId(@Nullable String advertisingId) {
		this.advertisingId = advertisingId;
	}

	/**
	 * The advertising ID parameter is added only when an ID is set and the host contains the
	 * hard-coded domain; location parameters use the names supplied by streamLocationParameters
	 * and are appended after it.
	 */
	@NonNull
	public final Uri createStreamUri(String url, @Nullable StreamLocationParameters streamLocationParameters) {
		Uri uri = Uri.parse(url);
		if (advertisingId != null && uri.getHost() != null && uri.getHost().contains("abacast.net")) {
			uri = uri.buildUpon()
					.appendQueryParameter("L_ID", "GAID:" + advertisingId)
					.build();
		}

		if (streamLocationParameters != null) {
			final LatLng latLng = streamLocationParameters.getLatLng();
			uri = uri.buildUpon()
					.appendQueryParameter(streamLocationParameters.getLatParam(), String.valueOf(latLng.latitude))
					.appendQueryParameter(streamLocationParameters.getLonParam(), String.valueOf(latLng.longitude))
					.build();
		}
		return uri;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * For broadcaster-ID streams the URI is rebuilt the same way playStream builds it and compared
	 * with url stripped of its query, so query parameters on url do not block a match. Other
	 * streams match when any of the four URLs, passed through createStreamUri with the same
	 * parameters, equals url exactly.
	 */
	public boolean isMatchingStream(Stream stream, String url, @Nullable StreamLocationParameters streamLocationParameters) {
		if (stream.isTritonStream()) {
			Stream.TritonValues tritonValues = stream.getTritonValues();
			// Drops a trailing "AAC" from the call sign, as playStream does, so both build the
			// same URI.
			String callSign = tritonValues.callSign.replaceAll("AAC$", "");
			Uri uri = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId,
					callSign,
					tritonValues.callSign,
					stream.getName()).getUri();
			return uri.toString().equals(Uri.parse(url).buildUpon().clearQuery().build().toString());
		}
		return stream.getAacUrl() != null && createStreamUri(stream.getAacUrl(), streamLocationParameters).toString().equals(url)
				|| stream.getUrl() != null && createStreamUri(stream.getUrl(), streamLocationParameters).toString().equals(url)
				|| stream.getAacUrlLowBandwidth() != null && createStreamUri(stream.getAacUrlLowBandwidth(), streamLocationParameters).toString().equals(url)
				|| stream.getUrlLowBandwidth() != null && createStreamUri(stream.getUrlLowBandwidth(), streamLocationParameters).toString().equals(url);
	}

	/**
	 * Only transitional states count as buffering; PLAYING, PAUSED, STOPPED, ERROR and NONE do
	 * not.
	 */
	public boolean isBuffering() {
		switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
			case PlaybackStateCompat.STATE_FAST_FORWARDING:
			case PlaybackStateCompat.STATE_REWINDING:
			case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
			case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
			case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
				return true;
			default:
				return false;
		}
	}

	/**
	 * STOPPED counts as playable only if the controller still holds a remote URI to restart; ERROR
	 * and NONE never do.
	 */
	public boolean isPlayable() {
		switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
			case PlaybackStateCompat.STATE_STOPPED:
				return mediaServiceController != null && mediaServiceController.getRemoteUri() != null;
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
			case PlaybackStateCompat.STATE_FAST_FORWARDING:
			case PlaybackStateCompat.STATE_PAUSED:
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_REWINDING:
			case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
			case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
			case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
				return true;
			default:
				return false;
		}
	}

	public boolean isPaused() {
		return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;
	}

	/**
	 * Transitional states count as playing along with PLAYING; PAUSED and STOPPED do not.
	 */
	public boolean isPlaying() {
		switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
			case PlaybackStateCompat.STATE_FAST_FORWARDING:
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_REWINDING:
			case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
			case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
			case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
				return true;
			default:
				return false;
		}
	}

	@Nullable
	public String getStreamUrl() {
		return mediaServiceController != null ? mediaServiceController.getRemoteUri() : null;
	}

	/**
	 * Plays at once when bound; otherwise replaces any pending request so it starts in
	 * onServiceConnected.
	 */
	public void playPreroll(Feature feature, Stream stream, String url, String title, @Nullable String defaultImageUrl) {
		MediaServiceController.PlayCommandBuilder playCommand = new MediaServiceController.PlayCommandBuilder(Uri.parse(url), title)
				.mediaId(mediaIdForPreroll(feature, stream))
				.defaultImageUrl(defaultImageUrl)
				.streamType(1)
				.captureMetadata(false);

		if (transportControls != null) {
			playCommand.execute(transportControls);
		} else {
			this.playCommandOnConnected = playCommand;
			this.playPositionOnConnected = 0;
			this.playQueueOnConnected = null;
		}
	}

	public void playFile(Uri uri, String title, @Nullable String defaultImageUrl) {
		MediaServiceController.PlayCommandBuilder playCommand = new MediaServiceController.PlayCommandBuilder(uri, title)
				.streamType(1)
				.captureMetadata(false)
				.defaultImageUrl(defaultImageUrl);

		if (transportControls != null) {
			playCommand.execute(transportControls);
		} else {
			this.playCommandOnConnected = playCommand;
			this.playPositionOnConnected = 0;
			this.playQueueOnConnected = null;
		}
	}

	/**
	 * Builds a queue of at most 25 items around item and starts at item's position. A null list
	 * gives a one-item queue, and an item missing from the list is put first.
	 */
	public void playPodcast(AudioRssFeed feature, FeedItem item, @Nullable List<FeedItem> feedItems) {
		if (feedItems == null) {
			feedItems = Collections.singletonList(item);
		}
		int index = feedItems.indexOf(item);

		// The item may not be in the feed items. Insert it at the start.
		if (index < 0) {
			List<FeedItem> newList = new ArrayList<>(feedItems.size() + 1);
			newList.add(item);
			newList.addAll(feedItems);
			index = 0;
			feedItems = newList;
		}

		// Limit the queue to at most 25 items, starting around the selected one.
		int start = 0;
		// Window example: 40 items with index 30 gives end 40, start 15, index 15; with index 5 it
		// gives end 30, start 5, index 0. The selected item is first unless fewer than 24 items
		// follow it.
		int end = feedItems.size();
		final int maxQueueSize = 25;
		if (end > maxQueueSize) {
			end = Math.min(end, index + maxQueueSize);
			start = Math.max(0, end - maxQueueSize);
			index -= start;
		}

		List<QueueItem> queue = new ArrayList<>(end - start);
		boolean isHtml = feature.getTitleTag() != null && feature.getTitleTag().isHtml;
		for (int i = start; i < end; i++) {
			final FeedItem stuff = feedItems.get(i);
			DownloadManager.Download download = downloadManager.getDownload(stuff);
			Uri uri = Uri.parse(stuff.getMediaLink());
			// Uses the downloaded file only when a download exists and its file name is not in
			// activeDownloads; otherwise sourceUri stays null and only the media link URI is
			// given.
			@Nullable String sourceUri = (download == null || activeDownloads != null && activeDownloads.contains(download.fileName))
					? null
					: Uri.fromFile(new File(download.filePath)).toString();
			String title = stuff.getTitle();
			// Titles tagged as HTML are converted to plain text before being queued.
			if (isHtml) {
				title = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
			}
			// Falls back to the feed's default image when the item's image link is null or empty.
			String image = stuff.getImageLink() != null && !stuff.getImageLink().isEmpty()
					? stuff.getImageLink()
					: feature.getDefaultImage();
			String mediaId = mediaIdForPodcast(feature, stuff);
			queue.add(new QueueItem(uri, sourceUri, title, image, mediaId));
		}

		if (transportControls != null) {
			transportControls.setQueueAutoAdvance(autoPlay);
			transportControls.setQueue(index, queue);
			transportControls.play();
		} else {
			// A pending queue replaces any pending single command, so only the latest request is
			// replayed.
			playPositionOnConnected = index;
			playQueueOnConnected = queue;
			playCommandOnConnected = null;
		}
	}

	/**
	 * Same 25-item windowing as playPodcast, with the adapter supplying the tracks; with no
	 * adapter, or a track the adapter does not hold, a one-track queue is played.
	 */
	public void playSoundCloud(SoundCloud soundCloud, SoundCloudTrack track, @Nullable ArrayAdapter<SoundCloudTrack> adapter) {
		final List<QueueItem> queue;
		final int position;
		if (adapter == null) {
			position = 0;
			queue = Collections.singletonList(new QueueItem(
					Uri.parse(track.getStreamUrl(soundCloud.getClientId())),
					null,
					track.getTitle(),
					null,
					mediaIdForSoundcloud(soundCloud, track)));
		} else {
			int index = adapter.getPosition(track);
			if (index < 0) {
				position = 0;
				queue = Collections.singletonList(new QueueItem(
						Uri.parse(track.getStreamUrl(soundCloud.getClientId())),
						null,
						track.getTitle(),
						null,
						mediaIdForSoundcloud(soundCloud, track)));
			} else {
				// Limit the queue to at most 25 tracks, starting around the selected one.
				int start = 0;
				int end = adapter.getCount();
				final int maxQueueSize = 25;
				if (end > maxQueueSize) {
					end = Math.min(end, index + maxQueueSize);
					start = Math.max(0, end - maxQueueSize);
					index -= start;
				}
				position = index;

				queue = new ArrayList<>(end - start);
				for (int i = start; i < end; i++) {
					track = adapter.getItem(i);
					// Null adapter entries are skipped rather than queued.
					if (track != null) {
						queue.add(new QueueItem(
								Uri.parse(track.getStreamUrl(soundCloud.getClientId())),
								null,
								track.getTitle(),
								null,
								mediaIdForSoundcloud(soundCloud, track)));
					}
				}
			}
		}

		if (transportControls != null) {
			transportControls.setQueueAutoAdvance(autoPlay);
			transportControls.setQueue(position, queue);
			transportControls.play();
		} else {
			playPositionOnConnected = position;
			playQueueOnConnected = queue;
			playCommandOnConnected = null;
		}
	}

	/**
	 * Ignored while unbound; no seek is kept for later.
	 */
	public void seekTo(long position) {
		//noinspection ConstantConditions
		if (transportControls != null) {
			transportControls.seekTo(position);
		}
	}

	/**
	 * Clears pending requests so a later connect does not start them; streams are stopped while
	 * every other source is only paused.
	 */
	@SuppressWarnings("WeakerAccess")
	public void stop() {
		playCommandOnConnected = null;
		playQueueOnConnected = null;

		if (transportControls != null) {
			if (mediaSource == MEDIA_SOURCE_STREAM) {
				transportControls.stop();
			} else {
				transportControls.pause();
			}
		}
	}

	/**
	 * Ignored while unbound, unlike the play* methods, which store their request.
	 */
	public void play() {
		if (transportControls != null) {
			transportControls.play();
		}
	}

	public void setPlaybackSpeed(float playbackSpeed) {
		if (transportControls != null) {
			transportControls.setPlaybackSpeed(playbackSpeed);
		}
	}

	/**
	 * Null or empty falls back to the app's store listing built from the package name.
	 */
	public void setStoreUrl(@Nullable String storeUrl) {
		if (storeUrl == null || storeUrl.isEmpty()) {
			storeUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		}
		this.storeUrl = storeUrl;
	}

	/**
	 * Forwards the message to the service; dropped while unbound.
	 */
	public void error(String message) {
		if (transportControls != null) {
			transportControls.error(message);
		}
	}

	@Nullable
	public MediaSessionCompat.Token getMediaSessionToken() {
		return mediaServiceController != null ? mediaServiceController.getSessionToken() : null;
	}

	/**
	 * Stored so onServiceConnected can apply it after a later bind, and applied now if already
	 * bound.
	 */
	public void setMediaSessionDelegate(@Nullable MediaSessionDelegate mediaSessionDelegate) {
		this.mediaSessionDelegate = mediaSessionDelegate;
		if (mediaServiceBinder != null) {
			mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
		}
	}

	public void setActiveDownloads(@Nullable Set<String> activeDownloads) {
		this.activeDownloads = activeDownloads;
	}

	/**
	 * Broadcaster-ID streams are built from the broadcaster ID and call sign with store metadata;
	 * others pick a URL by quality. HIGH, or wifiAvailable with any quality but LOW, uses the
	 * normal URLs; otherwise the low-bandwidth AAC URL, then the low-bandwidth URL, is tried
	 * first. Empty choices fall through to the AAC URL, then the plain URL, and if all are missing
	 * nothing plays and no pending request is stored.
	 */
	public void playStream(Feature feature, Stream stream, boolean wifiAvailable, AudioPlayer.StreamQuality quality, @Nullable StreamLocationParameters streamLocationParameters) {
		PlayCommandBuilder playCommand;
		if (stream.isTritonStream()) {
			Map<String, String> metadataMap = new ArrayMap<>(3);
			metadataMap.put("store-id", context.getPackageName());
			metadataMap.put("bundle-id", context.getPackageName());
			metadataMap.put("store-url", storeUrl);
			Stream.TritonValues tritonValues = stream.getTritonValues();
			String callSign = tritonValues.callSign.replaceAll("AAC$", "");
			playCommand = new PlayCommandBuilder(
					tritonValues.broadcasterId,
					callSign,
					tritonValues.callSign,
					stream.getName(),
					"examplevendor",
					metadataMap);
		} else {
			String streamUrl = null;
			if (quality == AudioPlayer.StreamQuality.HIGH || wifiAvailable && quality != AudioPlayer.StreamQuality.LOW) {
				streamUrl = null;
			} else {
				streamUrl = stream.getAacUrlLowBandwidth();
				if (streamUrl == null || streamUrl.isEmpty()) {
					streamUrl = stream.getUrlLowBandwidth();
				}
			}

			if (streamUrl == null || streamUrl.isEmpty()) {
				streamUrl = stream.getAacUrl();
				if (streamUrl == null || streamUrl.isEmpty()) {
					streamUrl = stream.getUrl();
					if (streamUrl == null || streamUrl.isEmpty()) {
						Log.d(TAG, "No Stream Url");
						return;
					}
				}
			}

			playCommand = new PlayCommandBuilder(
					createStreamUri(streamUrl, streamLocationParameters),
					stream.getName())
					.streamType(0);
		}

		// Settings shared by both branches; metadata capture is turned off when the delimiter
		// equals the "*NOMETADATA*" marker.
		playCommand.id(stream.getId())
				.mediaId(mediaIdForStream(feature, stream))
				.defaultImageUrl(stream.getImageLink())
				.metadataDelimiter(stream.getMetadataDelimiter())
				.isArtistFirstInMetadata(stream.isArtistFirst())
				.tuneGenieUrl(stream.getTuneGenieLink())
				.loadAlbumArt(stream.isHasAlbumArt())
				.captureMetadata(!"*NOMETADATA*".equals(stream.getMetadataDelimiter()));
		if (transportControls != null) {
			Log.d(TAG, "playStream execute " + playCommand.getUri());
			playCommand.execute(transportControls);
		} else {
			Log.d(TAG, "playStream no controls " + playCommand.getUri());
			this.playCommandOnConnected = playCommand;
			this.playPositionOnConnected = 0;
			this.playQueueOnConnected = null;
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Registers the callback before reading state, then feeds the current state and metadata
	 * through it by hand so the fields are filled without waiting for a change event; connected is
	 * still false, so no hooks run during this copy.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected " + this);
			try {
				mediaServiceBinder = (MediaService.LocalBinder)service;
				mediaServiceController = new MediaServiceController(context, mediaServiceBinder.getMediaToken());
				transportControls = mediaServiceController.getTransportControls();

				if (mediaSessionDelegate != null) {
					mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
				}

				mediaServiceController.registerCallback(mediaControllerCallback);

				// Update initial state.
				mediaControllerCallback.onPlaybackStateChanged(mediaServiceController.getPlaybackState());
				mediaControllerCallback.onMetadataChanged(mediaServiceController.getMetadata());

				// A pending single command takes priority over a queue. A pending queue is set and
				// played only when the service is not already on the same media ID, so rebinding
				// does not restart the item already loaded.
				if (playCommandOnConnected != null) {
					playCommandOnConnected.execute(transportControls);
					playCommandOnConnected = null;
					playPositionOnConnected = 0;
					playQueueOnConnected = null;
				} else if (playQueueOnConnected != null) {
					transportControls.setQueueAutoAdvance(autoPlay);
					Log.d(TAG, "playQueueOnConnected set: " + mediaId + " <> " + playQueueOnConnected.get(playPositionOnConnected).getMediaId());
					if (mediaId == null || !mediaId.equals(playQueueOnConnected.get(playPositionOnConnected).getMediaId())) {
						transportControls.setQueue(playPositionOnConnected, playQueueOnConnected);
						transportControls.play();
					}
					playPositionOnConnected = 0;
					playQueueOnConnected = null;
				}

				// Set only after the sync and any pending request, then onConnected runs; a
				// RemoteException leaves connected false.
				connected = true;
				onConnected();
			} catch (RemoteException e) {
				Log.e(TAG, "Error connecting to media service.", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			// Unlike onStop, this leaves the controller, transport controls and mirrored fields in
			// place.
			connected = false;
			mediaServiceBinder = null;
		}
	};

	@SuppressWarnings("WeakerAccess")
	public final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			Log.d(TAG, "onMetadataChanged: " + metadata);
			if (metadata == null) {
				duration = 0L;
				if (song != null) {
					song = null;
					if (connected) {
						AudioManager.this.onNewSong(null);
					}
				}

				if (mediaId != null) {
					mediaId = null;
					processMediaIdChanged();
				}
			} else {
				duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

				Song newSong = Song.createFromMediaMetadata(metadata);
				if (!Objects.equals(song, newSong)) {
					song = newSong;
					if (connected) {
						AudioManager.this.onNewSong(song);
					}
				}

				String newMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
				if (!Objects.equals(mediaId, newMediaId)) {
					mediaId = newMediaId;
					processMediaIdChanged();
				}
			}
		}

		// Maps the media ID prefix to a source, with unknown prefixes giving NONE, then calls
		// onMediaIdChanged whenever it runs while connected, even if the source is unchanged.
		private void processMediaIdChanged() {
			Log.d(TAG, "onMediaIdChanged");
			@MediaSource
			final int newSource;
			if (mediaId != null) {
				if (mediaId.startsWith("wallaby.stream.")) {
					newSource = MEDIA_SOURCE_STREAM;
				} else if (mediaId.startsWith("wallaby.episode.")) {
					newSource = MEDIA_SOURCE_PODCAST_EPISODE;
				} else if (mediaId.startsWith("wallaby.soundcloud.")) {
					newSource = MEDIA_SOURCE_SOUNDCLOUD;
				} else if (mediaId.startsWith("wallaby.preroll.")) {
					newSource = MEDIA_SOURCE_PREROLL;
				} else {
					newSource = MEDIA_SOURCE_NONE;
				}
			} else {
				newSource = MEDIA_SOURCE_NONE;
			}
			if (newSource != mediaSource) {
				mediaSource = newSource;
			}
			if (connected) {
				AudioManager.this.onMediaIdChanged();
			}

		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			Log.d(TAG, "onPlaybackStateChanged: " + state);
			// The raw state is stored even while disconnected, so the is* checks already work
			// during the initial sync in onServiceConnected.
			playbackState = state;
			if (connected) {
				@PlaybackState int playbackState;
				if (state == null) {
					playbackState = PlaybackStateCompat.STATE_NONE;
				} else {
					// Only these states pass through unchanged; connecting, skipping and the rest
					// reach the hook as STATE_NONE, though isBuffering and isPlaying still see
					// them through playbackState.
					switch (state.getState()) {
						case PlaybackStateCompat.STATE_BUFFERING:
							playbackState = PlaybackStateCompat.STATE_BUFFERING;
							break;
						case PlaybackStateCompat.STATE_ERROR:
							playbackState = PlaybackStateCompat.STATE_ERROR;
							break;
						case PlaybackStateCompat.STATE_FAST_FORWARDING:
							playbackState = PlaybackStateCompat.STATE_FAST_FORWARDING;
							break;
						case PlaybackStateCompat.STATE_PAUSED:
							playbackState = PlaybackStateCompat.STATE_PAUSED;
							break;
						case PlaybackStateCompat.STATE_PLAYING:
							playbackState = PlaybackStateCompat.STATE_PLAYING;
							break;
						case PlaybackStateCompat.STATE_REWINDING:
							playbackState = PlaybackStateCompat.STATE_REWINDING;
							break;
						case PlaybackStateCompat.STATE_STOPPED:
							playbackState = PlaybackStateCompat.STATE_STOPPED;
							break;
						default:
							playbackState = PlaybackStateCompat.STATE_NONE;
							break;
					}
				}
				AudioManager.this.onPlaybackStateChanged(playbackState);
				// Ads are read from the controller after each state change while connected.
				if (mediaServiceController != null) {
					DfpAd customEvent = mediaServiceController.getDfpAd();
					if (customEvent != null) {
						AudioManager.this.onDfpAd(customEvent);
					}

					Bundle tritonAd = mediaServiceController.getTritonAd();
					if (tritonAd != null) {
						AudioManager.this.onTritonAd(tritonAd);
					}
				}
			}
		}

		@Override
		public void onSessionDestroyed() {
			Log.w(TAG, "onSessionDestroyed " + this);
		}

		@Override
		public void onSessionReady() {
			Log.w(TAG, "onSessionReady " + this);
		}
	};

	/**
	 * Only logs browser connection events; the private constructor limits creation to this class.
	 */
	public static class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
		private MediaBrowserConnectionCallback() {}

		@Override
		public void onConnected() {
			Log.d(TAG, "MediaBrowserConnectionCallback.onConnected");
		}

		@Override
		public void onConnectionSuspended() {
			Log.d(TAG, "MediaBrowserConnectionCallback.onConnectionSuspended");
		}

		@Override
		public void onConnectionFailed() {
			Log.d(TAG, "MediaBrowserConnectionCallback.onConnectionFailed");
		}
	}
}
