/*
 * Abstract hook that MediaService calls for the session requests it does not handle itself. The
 * abstract prepare and play pairs cover anything, media id and search. URI handling and custom
 * actions have empty defaults, so a subclass overrides them only when needed.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Serves the media session requests that MediaService can't serve by itself (play or prepare
 * "anything", a media id or a search). Set through MediaService.LocalBinder.
 */
public abstract class MediaSessionDelegate {

    /**
     * Actions advertised in the playback state besides MediaService's own.
     */
    public abstract long getSupportedActions();

    public abstract void onPrepareAnything();

    // The boolean results tell whether the request was handled
    public abstract boolean onPlayAnything();

    public abstract void onPrepareFromMediaId(String mediaId, Bundle extras);

    public abstract boolean onPlayFromMediaId(String mediaId, Bundle extras);

    public abstract void onPrepareFromSearch(String query, Bundle extras);

    public abstract boolean onPlayFromSearch(String query, Bundle extras);

    public void onPrepareFromUri(Uri uri, Bundle extras) {
    }

    /**
     * Return true to take over the uri; by default MediaService plays it.
     */
    public boolean onPlayFromUri(Uri uri, Bundle extras) {
        return false;
    }

    /**
     * Receives the playback state builder so that custom actions can be added to it; the default
     * adds none.
     */
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
    }

    /**
     * The default ignores every custom action.
     */
    public void onCustomAction(String action, Bundle extras) {
    }
}
