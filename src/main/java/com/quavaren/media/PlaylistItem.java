/*
 * Base type for songs and ad entries in a playlist, with a numeric type tag that lets fromJson
 * rebuild the right subclass from stored JSON. Items order newest first by play time.
 */
package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistItem implements Comparable<PlaylistItem>{

    public static final int PLAYLIST_ITEM_TYPE_SONG    = 1;
    public static final int PLAYLIST_ITEM_TYPE_TRITON = 3;
    public static final int PLAYLIST_ITEM_TYPE_DFP_AD  = 2;

    abstract public int getStreamId();
    abstract public String getStreamName();
    abstract public Date getPlayedAt();
    abstract public int getPlaylistItemType();
    abstract public JSONObject toJson() throws JSONException;

    /**
     * Adds the type tag next to the subclass fields so that fromJson can read it back.
     */
    public final JSONObject toJsonWithType() throws JSONException {
        final JSONObject object = toJson();
        return object.put("playlist_item_type", getPlaylistItemType());
    }

    @Override
    public int compareTo(PlaylistItem item) {
        // Negated so that later play times sort first.
        return -getPlayedAt().compareTo(item.getPlayedAt());
    }

    public static PlaylistItem fromJson(JSONObject object) {
        try {
            // JSON without a type tag is read as a song; an unknown tag or a parse failure returns
            // null.
            final int playlistItemType = object.has("playlist_item_type") ? object.getInt("playlist_item_type") : PLAYLIST_ITEM_TYPE_SONG;
            if (playlistItemType == PLAYLIST_ITEM_TYPE_SONG) {
                return new Song(object);
            } else if (playlistItemType == PLAYLIST_ITEM_TYPE_DFP_AD) {
                return new DfpAd(object);
            } else if (playlistItemType == PLAYLIST_ITEM_TYPE_TRITON) {
                return new TritonAd(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
