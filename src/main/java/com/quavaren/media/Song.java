/*
 * Represents one played track with artist, title, album, play time, stream and optional image and
 * info links. It can be built from raw stream metadata text, from JSON, from a Parcel or from
 * MediaMetadataCompat. It converts back to JSON, Parcel and media metadata, and each of these
 * pairs uses matching keys or order so values round-trip. Equality and hashing use only artist,
 * title and album.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Song object contains Artist Name, Track Title, Image Link, Play Time, and Stream Info
 */

public class Song extends PlaylistItem implements Parcelable {

    public final String _artistName;
    public final String _title;
    public final String _album;
    public final Date _playedAt;
    public final int _streamId;
    public final String _streamName;
    /**
     * The two links are the only mutable fields; they are left out of equals and hashCode, so
     * setting them does not change a song's hash.
     */
    public String _imageLink;
    public String _infoLink;

    /**
     * Played now, with no album, image or info link.
     */
    public Song(String artistName, String title, int streamId, String streamName) {
        this(artistName, title, null, new Date(), null, streamId, streamName, null);
    }

    /**
     * Convenience constructor for a song played now.
     *
     * @param artistName Artist name.
     * @param title      Track title.
     * @param album      Album name.
     * @param imageLink  Image link.
     * @param streamId   Stream id.
     * @param streamName Stream name.
     */
    public Song(String artistName, String title, String album, String imageLink, int streamId, String streamName) {
        this(artistName, title, album, new Date(), imageLink, streamId, streamName, null);
    }

    public Song(String artistName, String title, String album, Date playedAt, String imageLink, int streamId, String streamName, String infoLink) {
        this._artistName = artistName;
        this._title = title;
        // An empty album is stored as null, so "" and null albums compare equal and the JSON
        // constructor's optString default of "" becomes null.
        this._album = (album == null || album.isEmpty()) ? null : album;
        this._playedAt = playedAt;
        this._imageLink = imageLink;
        this._infoLink = infoLink;
        this._streamId = streamId;
        this._streamName = streamName;
    }

    public Song(JSONObject json) throws JSONException {
        // Keys: a artist, s title, b album, t play time in ms, i image link, d stream id (0 if
        // absent), p stream name, l info link; a, s, t and p are required.
        this(json.getString("a"), json.getString("s"), json.optString("b"), new Date(json.getLong("t")), json.has("i") ? json.getString("i") : null, json.optInt("d", 0), json.getString("p"), json.has("l") ? json.getString("l") : null);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        this._imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        this._infoLink = infoLink;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final int getPlaylistItemType() {
        return PLAYLIST_ITEM_TYPE_SONG;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    /**
     * The format gets the title first and the artist second, e.g. "%s by %s" gives "Intro by
     * Band"; with no artist the title alone is returned, even if it is empty or null.
     */
    public String getByLine(Locale locale, String format) {
        if (!TextUtils.isEmpty(_artistName)) {
            if (!TextUtils.isEmpty(_title)) {
                return String.format(locale, format, _title, _artistName);
            } else {
                return _artistName;
            }
        } else {
            return _title;
        }
    }

    @Nullable
    public static Song createFromMetadata(String metadataText, int streamId, String streamName, String separator, boolean artistFirst) {
        if (TextUtils.isEmpty(metadataText)) {
            return null;
        }
        if (!TextUtils.isEmpty(separator)) {
            // The separator is a regex for String.split, and limit 2 splits only at its first
            // match; e.g. "A - B - C" with " - " and artistFirst gives artist "A" and title "B -
            // C".
            final String[] splitMetadata = metadataText.split(separator, 2);
            if (splitMetadata.length > 1) {
                if (artistFirst) {
                    return new Song(splitMetadata[0].trim(), splitMetadata[1].trim(), streamId, streamName);
                } else {
                    return new Song(splitMetadata[1].trim(), splitMetadata[0].trim(), streamId, streamName);
                }
            }
        }
        // With no separator, or no match, the whole trimmed text becomes the title and the artist
        // is "".
        return new Song("", metadataText.trim(), streamId, streamName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in CREATOR.createFromParcel exactly.
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_album);
        dest.writeLong(_playedAt.getTime());
        dest.writeString(_imageLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
        dest.writeString(_infoLink);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in.readString(), in.readString(), in.readString(), new Date(in.readLong()),
                    in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Song song = (Song) obj;

        // Play time, stream and links are ignored, so a replay of the same track equals the
        // earlier play.
        return Objects.equals(_artistName, song._artistName) &&
                Objects.equals(_title, song._title) &&
                Objects.equals(_album, song._album);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_artistName, _title, _album);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject()
                .put("a", _artistName)
                .put("s", _title)
                .put("b", _album)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);

        // Empty links are omitted; a null album is also dropped, since put with a null value
        // removes the key.
        if (!TextUtils.isEmpty(_imageLink)) {
            json.put("i", _imageLink);
        }

        if (!TextUtils.isEmpty(_infoLink)) {
            json.put("l", _infoLink);
        }

        return json;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s: %s", _artistName, _title);
    }

    /**
     * The stream name travels in the composer key, and the play time, stream id and info link
     * travel as a JSON string in the writer key, which createFromMediaMetadata reads back.
     */
    public MediaMetadataCompat toMediaMetadata() {
        final MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, _album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, _streamName);
        if (!TextUtils.isEmpty(_imageLink)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _imageLink);
        }
        try {
            final JSONObject metaInfo = new JSONObject()
                    .put("t", _playedAt.getTime())
                    .put("d", _streamId)
                    .put("l", _infoLink);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_WRITER, metaInfo.toString());
        } catch (JSONException ignored) {
        }

        return metadata.build();
    }

    @Nullable
    @SuppressWarnings("RestrictTo")
    public static Song createFromMediaMetadata(@NonNull MediaMetadataCompat metadata) {
        // Metadata without a title yields null.
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
            return null;
        }
        // Defaults used when the writer key is missing or unreadable: the current time, stream 0
        // and no info link.
        Date playedAt = new Date();
        int streamId = 0;
        String infoLink = null;
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_WRITER)) {
            try {
                final JSONObject metaInfo = new JSONObject(metadata.getString(MediaMetadataCompat.METADATA_KEY_WRITER));
                // Values are assigned in order, so if "l" was dropped for a null link, the play
                // time and stream id read before it are still kept.
                playedAt = new Date(metaInfo.getLong("t"));
                streamId = metaInfo.getInt("d");
                infoLink = metaInfo.getString("l");
            } catch (JSONException ignored) {
            }
        }
        return new Song(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
                playedAt,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI),
                streamId,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER),
                infoLink);
    }



}
