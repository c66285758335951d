/*
 * Wraps a MediaControllerCompat bound to a session token and gives callers typed access to the
 * session's playback state, metadata and custom commands. Ad data and the remote stream URI are
 * read from the current PlaybackStateCompat: custom actions carry ad bundles, and the state extras
 * carry URIs. PlayCommandBuilder collects a stream URI and a Bundle of playback options. It then
 * either hands them to the session through the TransportControls wrapper or starts MediaService
 * with an Intent. The wrapper forwards standard controls to the compat transport controls and
 * sends everything else as named session commands through the shared controller.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.media.DfpAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaServiceController {
	/**
	 * Single controller shared by every getter and by the inner TransportControls, which sends its
	 * custom commands through it.
	 */
	public final android.support.v4.media.session.MediaControllerCompat _mediaController;
	/**
	 * Cached wrapper; stays null until getTransportControls first runs.
	 */
	public TransportControls _transportControls;

	public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
		_mediaController = new MediaControllerCompat(context, token);
		// Registers this class's own callback here; listeners added through registerCallback are
		// separate and must be removed with unregisterCallback.
		_mediaController.registerCallback(new MediaControllerCallback());
	}
	
	public DfpAd getDfpAd() {
		PlaybackStateCompat state = _mediaController.getPlaybackState();
		if (state != null) {
			List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
			if (actions != null && !actions.isEmpty()) {
				// Scans the custom actions in order and stops at the first whose action string
				// matches. A match with no extras or no nested bundle yields null without looking
				// at later actions.
				for (PlaybackStateCompat.CustomAction action : actions) {
					if ("com.quavaren.media.service.DFP_AD".equals(action.getAction())) {
						Bundle adBundle = action.getExtras() != null ? action.getExtras().getBundle("com.quavaren.media.service.DFP_AD") : null;
						// The nested bundle is stored under the same key as the action name and is
						// turned into a DfpAd by DfpAd.fromBundle.
						return adBundle != null ? DfpAd.fromBundle(adBundle) : null;
					}
				}
			}
		}
		return null;
	}
	
	public MediaMetadataCompat getMetadata() {
		return _mediaController.getMetadata();
	}
	
	public PlaybackStateCompat getPlaybackState() {
		return _mediaController.getPlaybackState();
	}

	/**
	 * Returns the "remoteUri" string from the playback state extras, else "originalUri". Returns
	 * null when there is no state, no extras, or neither key.
	 */
	public String getRemoteUri() {
		PlaybackStateCompat state = _mediaController.getPlaybackState();
		Bundle extras = state != null ? state.getExtras() : null;
		String remoteUri = extras != null ? extras.getString("remoteUri") : null;
		if (remoteUri == null) {
			remoteUri = extras != null ? extras.getString("originalUri") : null;
		}
		return remoteUri;
	}

	public MediaSessionCompat.Token getSessionToken() {
		return _mediaController.getSessionToken();
	}

	public TransportControls getTransportControls() {
		// Built on the first call and reused afterwards, so every caller gets the same wrapper
		// over the compat transport controls.
		if (_transportControls == null) _transportControls = new TransportControls(_mediaController.getTransportControls());
		return _transportControls;
	}
	
	public Bundle getTritonAd() {
		PlaybackStateCompat state = _mediaController.getPlaybackState();
		if (state != null) {
			List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
			if (actions != null && !actions.isEmpty()) {
				for (PlaybackStateCompat.CustomAction action : actions) {
					// Works like getDfpAd but returns the raw bundle, which sits under the
					// TRITON_CUE_POINT key rather than under the action name.
					if ("com.quavaren.media.service.TRITON_AD".equals(action.getAction())) {
						Bundle extras = action.getExtras();
						return extras == null ? null : extras.getBundle("com.quavaren.media.service.TRITON_CUE_POINT");
					}
				}
			}
		}
		return null;
	}
	
	public void registerCallback(MediaControllerCompat.Callback cb){
		_mediaController.registerCallback(cb);
	}
	
	public void unregisterCallback(MediaControllerCompat.Callback cb) {
		_mediaController.unregisterCallback(cb);
	}
	
	public class MediaControllerCallback extends MediaControllerCompat.Callback {
		@Override
		public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
			MediaServiceController.this.getClass();
		}
	}
	
	/**
	 * Holds a target Uri and an extras Bundle. Each option method overwrites its key in the bundle
	 * and returns this for chaining, so the last value set before execute wins.
	 */
	public static final class PlayCommandBuilder {
		public final Uri _uri;
		public final Bundle _extras = new Bundle(16);
		
		public PlayCommandBuilder(Uri uri, String name) {
			_uri = uri;
			_extras.putString("name", name);
		}

		public PlayCommandBuilder(String slug, String subslug, String id, String name) {
			this(slug, subslug, id, name, null);
		}

		public PlayCommandBuilder(String slug, String subslug, String id, String name, String dist) {
			this(slug, subslug, id, name, dist, null);
		}

		/**
		 * Builds an x-triton URI whose path segments are slug, subslug and id, in that order. dist
		 * becomes a query parameter only when it is non-null and non-empty, and it comes before
		 * any extraParams, which follow in the map's iteration order; a null map adds nothing. For
		 * example, dist "hd" with extraParams {k=v} gives the query dist=hd&k=v.
		 */
		public PlayCommandBuilder(String slug, String subslug, String id, String name, String dist, Map<String,String> extraParams) {
			Uri.Builder uriBuilder = new Uri.Builder()
					.scheme("x-triton")
					.appendPath(slug)
					.appendPath(subslug)
					.appendPath(id);
			if (dist != null && !dist.isEmpty()) uriBuilder.appendQueryParameter("dist", dist);
			if (extraParams != null) {
				for (Map.Entry<String,String> e : extraParams.entrySet()) uriBuilder.appendQueryParameter(e.getKey(), e.getValue());
			}
			_uri = uriBuilder.build();
			_extras.putString("name", name);
		}
		
		public PlayCommandBuilder captureMetadata(boolean captureMetadata) {
			_extras.putBoolean("captureMetadata", captureMetadata);
			return this;
		}

		public PlayCommandBuilder streamType(int type) {
			_extras.putInt("type", type);
			return this;
		}
		
		public PlayCommandBuilder id(int id) {
			_extras.putInt("id", id);
			return this;
		}
		
		public PlayCommandBuilder mediaId(String mediaId) {
			_extras.putString("mediaId", mediaId);
			return this;
		}
		
		public PlayCommandBuilder loadAlbumArt(boolean loadAlbumArt) {
			_extras.putBoolean("loadAlbumArt", loadAlbumArt);
			return this;
		}
		
		public PlayCommandBuilder defaultImageUrl(String defaultImageUrl) {
			// Stored under "imageUrl", not under the method's own name.
			_extras.putString("imageUrl", defaultImageUrl);
			return this;
		}
		
		public PlayCommandBuilder metadataDelimiter(String metadataDelimiter) {
			_extras.putString("metadataDelimiter", metadataDelimiter);
			return this;
		}
		
		public PlayCommandBuilder isArtistFirstInMetadata(boolean isArtistFirstInMetadata) {
			// Stored under "isArtistFirst".
			_extras.putBoolean("isArtistFirst", isArtistFirstInMetadata);
			return this;
		}

		public PlayCommandBuilder tuneGenieUrl(String url) {
			_extras.putString("tuneGenieUrl", url);
			return this;
		}

		public void execute(TransportControls transportControls) {
			// Sends the URI and this same extras Bundle as playFromUri arguments through the
			// session's transport controls.
			transportControls.playFromUri(_uri, _extras);
		}
		
		/**
		 * Starts MediaService directly, so this works without a connected session; the extras
		 * travel under "com.quavaren.media.AUDIO_STREAM_INFO", not as playFromUri extras.
		 */
		public void execute(Context context) {
			Intent i = new Intent(Intent.ACTION_VIEW, _uri, context, MediaService.class);
			i.putExtra("com.quavaren.media.AUDIO_STREAM_INFO", _extras);
			MediaService.safeStart(context, i, null);
		}
		
		public Uri getUri() {
			return _uri;
		}
	}
	
	/**
	 * Inner, non-static class: it reaches the enclosing controller's _mediaController to send
	 * custom commands with sendCommand and no result receiver. Standard controls go straight to
	 * the compat transport controls it wraps.
	 */
	public final class TransportControls {
		public final android.support.v4.media.session.MediaControllerCompat.TransportControls _transportControls;
		
		public TransportControls(android.support.v4.media.session.MediaControllerCompat.TransportControls transportControls) {
			_transportControls = transportControls;
		}
		
		public void error(String description) {
			Bundle extras = new Bundle(1);
			// The description travels under the "message" key of the COMMAND_ERROR command.
			extras.putString("message", description);
			_mediaController.sendCommand("com.quavaren.media.service.COMMAND_ERROR", extras, null);
		}
		
		public void pause() {
			_transportControls.pause();
		}
		
		public void play() {
			_transportControls.play();
		}
		
		public void playFromUri(Uri uri, Bundle extras) {
			_transportControls.playFromUri(uri, extras);
		}
		
		public void seekTo(long position) {
			_transportControls.seekTo(position);
		}

		public void setPlaybackSpeed(final float speed) {
			Bundle extras = new Bundle(1);
			extras.putFloat("playbackSpeed", speed);
			_mediaController.sendCommand("com.quavaren.media.service.COMMAND_PLAYBACK_SPEED", extras, null);
		}

		public void setQueue(int currentIndex, List<? extends QueueItem> queue) {
			setQueue(currentIndex, queue, null);
		}
		
		public void setQueue(int currentIndex, List<? extends QueueItem> queue, String title) {
			// Copied into an ArrayList because putParcelableArrayList takes an ArrayList; the copy
			// also keeps later changes to the caller's list out of the command.
			ArrayList<QueueItem> queueArray = new ArrayList<QueueItem>(queue);
			Bundle extras = new Bundle(3);
			extras.putInt("currentIndex", currentIndex);
			extras.putParcelableArrayList("queue", queueArray);
			// A null title is stored as is, which is what the two-argument overload passes.
			extras.putString("queueTitle", title);
			_mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", extras, null);
		}

		public void setQueueAutoAdvance(boolean queueAutoAdvance) {
			// The flag is carried by the choice of command name, so no extras are sent.
			String command = queueAutoAdvance ? "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON" : "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF";
			_mediaController.sendCommand(command, null, null);
		}

		public void skipToNext() {
			_transportControls.skipToNext();
		}


		public void skipToPrevious() {
			_transportControls.skipToPrevious();
		}

		public void stop() {
			_transportControls.stop();
		}
	}
}
