/*
 * Keeps the user's favorite songs in memory and in their own preferences file, behind a lazily
 * created process-wide singleton. The constructor rebuilds the in-memory set from the stored JSON
 * entries and removes entries that fail to parse. Adding or removing a favorite updates both the
 * set and the preferences and then sends a local favorites-changed broadcast. Playlist calls pass
 * straight through to the media service's song manager.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {
   /**
    * volatile so the double-checked locking in getInstance publishes a fully built instance.
    */
   public static volatile SongManager __instance;

   public final LocalBroadcastManager _broadcastManager;
   public final com.quavaren.media.service.SongManager _mediaSongManager;
   /**
    * LinkedHashSet keeps insertion order and uses Song's equals and hashCode to reject duplicates.
    */
   public final LinkedHashSet<Song> _favorites;
   public final SharedPreferences _favoritesPreferences;

   public SongManager(@NonNull Context context) {
      _mediaSongManager = com.quavaren.media.service.SongManager.getInstance(context);
      _broadcastManager = LocalBroadcastManager.getInstance(context);

      _favoritesPreferences = context.getSharedPreferences("song_favorites", Context.MODE_PRIVATE);
      _favorites = new LinkedHashSet<>();

      // Entries that cannot be parsed are dropped from the preferences
      ArrayList<String> keysToRemove = new ArrayList<>();
      Map<String, ?> all = _favoritesPreferences.getAll();
      for (String k : all.keySet()) {
         // Values are read as Strings, the form addFavorite writes them in.
         String json = (String)all.get(k);
         try {
            _favorites.add(new Song(new JSONObject(json)));
         }
         catch (JSONException e) {
            keysToRemove.add(k);
         }
      }

      if (keysToRemove.size() > 0) {
         SharedPreferences.Editor editor = _favoritesPreferences.edit();
         for (String k : keysToRemove) {
            editor.remove(k);
         }
         editor.apply();
      }
   }

   @NonNull
   public static SongManager getInstance(@NonNull Context context) {
      if (__instance == null) {
         synchronized (SongManager.class) {
            if (__instance == null) {
               // Whichever context arrives first builds the instance; contexts passed on later
               // calls are not used.
               __instance = new SongManager(context);
            }
         }
      }
      return __instance;
   }

   @NonNull
   public static String getKey(@NonNull Song song) {
      // Joins the song's hash, the stream name's hash and the played-at time, e.g. 12, 34 and 5000
      // give 12-34-5000; removeFavorite rebuilds the same key from an equal song.
      return song.hashCode() + "-" + song.getStreamName().hashCode() + "-" + song.getPlayedAt().getTime();
   }

   public boolean addFavorite(@NonNull Song song) {
      if (_favorites.add(song)) {
         try {
            // If toJson throws, the song stays in the set without being stored, no broadcast is
            // sent, and true is still returned.
            _favoritesPreferences.edit().putString(getKey(song), song.toJson().toString()).apply();
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
         }
         catch (JSONException ignored) {}
         return true;
      }
      return false;
   }

   @NonNull
   public ArrayList<PlaylistItem> getPlaylistItems(int streamIndex) {
      return _mediaSongManager.getPlaylistItems(streamIndex);
   }

   public boolean isFavorite(@NonNull Song song) {
      return _favorites.contains(song);
   }

   public void removeEmptyAd(int streamIndex, @NonNull PlaylistItem ad) {
      _mediaSongManager.removeEmptyAd(streamIndex, ad);
   }

   public boolean removeFavorite(@NonNull Song song) {
      // Only songs in the set reach the preferences, so removing an unknown song changes nothing
      // and returns false.
      if (_favorites.remove(song)) {
         _favoritesPreferences.edit().remove(getKey(song)).apply();
         Intent intent = new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
         _broadcastManager.sendBroadcast(intent);
         return true;
      }
      return false;
   }
}
