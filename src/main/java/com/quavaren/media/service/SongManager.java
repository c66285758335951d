/*
 * Keeps recently played items per playlist key, both in memory and in the "playlist"
 * SharedPreferences file as one JSON array string per key. The single shared instance loads and
 * sorts every stored list when first built. Each later change rewrites that key's JSON, and
 * additions also send a local broadcast naming the key. Keys are a stream id as text, or the
 * stream name when the id is 0.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {
    public final SharedPreferences _playlistPreferences;
    public final LocalBroadcastManager _broadcastManager;
    public final HashMap<String, ArrayList<PlaylistItem>> _playLists;

    /**
     * Set once under the class lock by getInstance; volatile so that the unlocked first check sees
     * a fully built instance.
     */
    public static volatile SongManager __instance;

    public SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);

        ArrayList<String> removals = new ArrayList<String>();
        Map<String, ?> prefs = _playlistPreferences.getAll();
        _playLists = new HashMap<String, ArrayList<PlaylistItem>>(prefs.size());
        JSONArray array;
        // A value that is not a valid JSON array drops the whole key, which is then removed from
        // preferences. Items for which PlaylistItem.fromJson returns null are skipped without
        // dropping the list.
        for (String listKey : prefs.keySet()) {
            String list = (String) prefs.get(listKey);
            try {
                array = new JSONArray(list);
                ArrayList<PlaylistItem> playlist = new ArrayList<PlaylistItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    PlaylistItem item = PlaylistItem.fromJson(array.getJSONObject(i));
                    if (item != null) playlist.add(item);
                }
                Collections.sort(playlist);
                _playLists.put(listKey, playlist);
            } catch (JSONException e) {
                removals.add(listKey);
            }
        }
        if (removals.size() > 0) {
            // Removals are collected during the loop and applied together in one editor
            // afterwards.
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : removals) editor.remove(key);
            editor.apply();
        }
    }

    public static SongManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }

    public void add(PlaylistItem item) {
        int id = item.getStreamId();
        // Stream id 42 gives the key "42"; id 0 falls back to the stream name.
        String key = id == 0 ? item.getStreamName() : String.valueOf(id);
        addToPlaylist(key, item);
    }

    public void addToPlaylist(String key, PlaylistItem item) {
        ArrayList<PlaylistItem> playlist = _playLists.get(key);
        if (playlist == null) {
            // Capacity 26 fits the 25 kept items plus the new one, which is inserted before
            // trimming.
            playlist = new ArrayList<PlaylistItem>(26);
            _playLists.put(key, playlist);
        }
        // Repeating the item already at the front is ignored. Otherwise the new item goes first
        // and the list is trimmed to 25. The list is then saved and ACTION_PLAYLIST_CHANGED is
        // broadcast with a quavaren-playlist URI that carries the key.
        if (playlist.size() == 0 || !item.equals(playlist.get(0))) {
            playlist.add(0, item);
            while (playlist.size() > 25) playlist.remove(25);
            savePlaylist(key, playlist);
            Intent intent = new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED", Uri.fromParts("quavaren-playlist", key, null));
            _broadcastManager.sendBroadcast(intent);
        }
    }

    public ArrayList<PlaylistItem> getPlaylistItems(String key) {
        // Returns the stored list itself, so changes made by the caller alter the cached playlist
        // without saving it. An unknown key gets a fresh empty list that is not stored.
        return _playLists.containsKey(key) ? _playLists.get(key) : new ArrayList<PlaylistItem>(0);
    }

    public void removeEmptyAd(int id, PlaylistItem item) {
        if (id != 0) {
            removeEmptyAd(String.valueOf(id), item);
        } else {
            // With id 0 the item is looked for in every playlist, and only the first list it is
            // removed from is changed.
            for (String key : _playLists.keySet()) {
                if (removeEmptyAd(key, item)) break;
            }
        }
    }

    public boolean removeEmptyAd(String key, PlaylistItem item) {
        // Only TritonAd items are removed, matched by equals.
        if (item instanceof TritonAd) {
            ArrayList<PlaylistItem> playlist = _playLists.get(key);
            if (playlist != null && playlist.remove(item)) {
                savePlaylist(key, playlist);
                return true;
            }
        }
        return false;
    }

    public final void savePlaylist(String name, ArrayList<PlaylistItem> list) {
        JSONArray array = new JSONArray();
        for (PlaylistItem airItem : list) {
            // An item whose JSON conversion throws is left out of the saved array but stays in
            // memory.
            try {
                array.put(airItem.toJsonWithType());
            } catch (JSONException ignored) {
            }
        }
        _playlistPreferences.edit().putString(name, array.toString()).apply();
    }

    public ArrayList<PlaylistItem> getPlaylistItems(int id) {
        // For id 0, every playlist is merged into a new list and sorted.
        if (id != 0) return getPlaylistItems(String.valueOf(id));
        ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();
        for (ArrayList<PlaylistItem> playlist : _playLists.values()) list.addAll(playlist);
        Collections.sort(list);
        return list;
    }
}
