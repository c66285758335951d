/*
 * Holds the settings for one audio stream, built from a URI with optional Bundle extras, from a
 * QueueItem, or from explicit values. _uri is the address actually played, while initialUrl
 * identifies the stream: equals and hashCode use only initialUrl, so two instances with the same
 * starting address are equal whatever their other fields.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

class AudioStreamInfo {

    public final String remoteUrl;
    public final String initialUrl;
    public final int id;
    public final String name;
    public final String defaultImageUrl;
    public final int type;
    public final String metadataDelimiter;
    public final boolean isArtistFirstInMetadata;
    public final boolean shouldCaptureMetadata;
    public final boolean shouldLoadAlbumArt;
    public final String tuneGenieUrl;
    public final String mediaId;
    public final String subtitle;
    public final String preRoll;
    public final float initialPlaybackSpeed;
    /**
     * The address to play; for a downloaded queue item it is the local file, which differs from
     * initialUrl.
     */
    public final Uri _uri;

    /**
     * uri must not be null. Without extras the fields get the same fallbacks the Bundle reads use:
     * delimiter " - ", artist first, speed 1, both flags false and the optional strings null.
     */
    public AudioStreamInfo(Uri uri, Bundle extras) {
        _uri = uri;
        initialUrl = uri.toString();

        if (extras == null) {
            id = 0;
            name = "";
            type = 0;
            metadataDelimiter = " - ";
            isArtistFirstInMetadata = true;
            tuneGenieUrl = null;
            defaultImageUrl = null;
            remoteUrl = null;
            mediaId = null;
            subtitle = null;
            preRoll = null;
            shouldLoadAlbumArt = false;
            shouldCaptureMetadata = false;
            initialPlaybackSpeed = 1;
        } else {
            // Keys without a default give null when absent; note the key names differ from some
            // fields, e.g. "imageUrl", "isArtistFirst", "captureMetadata", "loadAlbumArt" and
            // "playbackSpeed".
            remoteUrl = extras.getString("remoteUrl");
            id = extras.getInt("id", 0);
            name = extras.getString("name", "");
            defaultImageUrl = extras.getString("imageUrl");
            type = extras.getInt("type", 0);
            metadataDelimiter = extras.getString("metadataDelimiter", " - ");
            isArtistFirstInMetadata = extras.getBoolean("isArtistFirst", true);
            shouldCaptureMetadata = extras.getBoolean("captureMetadata", false);
            shouldLoadAlbumArt = extras.getBoolean("loadAlbumArt", false);
            tuneGenieUrl = extras.getString("tuneGenieUrl");
            mediaId = extras.getString("mediaId");
            subtitle = extras.getString("subtitle");
            preRoll = extras.getString("preRoll");
            initialPlaybackSpeed = extras.getFloat("playbackSpeed", 1);
        }
    }

    public Uri getUri() {
        return _uri;
    }

    /**
     * With a file URI the local file is played, while remoteUrl and initialUrl keep the media URI,
     * so the downloaded item equals the streamed one for the same media. Without one the media URI
     * is both played and used as initialUrl, and remoteUrl is null. A null speed becomes 1.
     */
    public AudioStreamInfo(QueueItem item, String category, Float speed) {

        if(!TextUtils.isEmpty(item.getFileUri())) {
            _uri = Uri.parse(item.getFileUri());
            remoteUrl = item.getMediaUri().toString();
            initialUrl = remoteUrl;
        } else {
            _uri = item.getMediaUri();
            remoteUrl =  null;
            initialUrl = _uri.toString();
        }


        id = 0;
        name = item.getName();
        defaultImageUrl = item.getImageUri();
        type = 1;
        metadataDelimiter = " - ";
        isArtistFirstInMetadata = true;
        mediaId = item.getMediaId();
        subtitle = category;
        tuneGenieUrl = null;
        preRoll = null;
        shouldLoadAlbumArt = false;
        shouldCaptureMetadata = false;
        initialPlaybackSpeed = speed != null ? speed : 1;
    }

    /**
     * Takes every field except preRoll, which this constructor always sets to null.
     */
    public AudioStreamInfo(Uri uri, String remoteUrl, String initialUrl, int id, String name, String defaultImageUrl, int type, String metadataDelimiter, boolean isArtistFirstInMetadata, boolean shouldCaptureMetadata, boolean shouldLoadAlbumArt, String tuneGenieUrl, String mediaId, String subtitle, float initialPlaybackSpeed) {
        _uri = uri;
        this.remoteUrl = remoteUrl;
        this.initialUrl = initialUrl;
        this.id = id;
        this.name = name;
        this.defaultImageUrl = defaultImageUrl;
        this.type = type;
        this.metadataDelimiter = metadataDelimiter;
        this.isArtistFirstInMetadata = isArtistFirstInMetadata;
        this.shouldCaptureMetadata = shouldCaptureMetadata;
        this.shouldLoadAlbumArt = shouldLoadAlbumArt;
        this.tuneGenieUrl = tuneGenieUrl;
        this.mediaId = mediaId;
        this.subtitle = subtitle;
        this.initialPlaybackSpeed = initialPlaybackSpeed;
        this.preRoll = null;
    }

    /**
     * Matches equals by using initialUrl only; initialUrl must not be null or both methods throw
     * NullPointerException.
     */
    @Override
    public int hashCode() {
        return initialUrl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The getClass test makes an instance of a subclass unequal to a plain AudioStreamInfo
        // even with the same initialUrl.
        return this == obj || obj != null && getClass() == obj.getClass() && initialUrl.equals(((AudioStreamInfo) obj).initialUrl);
    }

}
