/*
 * One cached manager per feature id keeps the favourites in memory and copies every add and remove
 * into that feature's preferences under the same key. Feed items are keyed by their hash code and
 * time items by their id. Loading fills only one of the two maps. save sends a local broadcast on
 * the feature's action after each change, so registered listeners can reload.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourite items of one feature (feed items, or time items for a time feed), backed by the
 * favorites_&lt;feature id&gt; preferences. Each change broadcasts getIntentActionForId(feature id)
 * locally.
 */
public class FavoriteManager {
   /**
    * Synchronized on itself in getInstance, so two callers cannot create two managers for one
    * feature.
    */
   public static final SparseArray<FavoriteManager> __instances = new SparseArray<>();

   public final int _featureId;
   public final LocalBroadcastManager _broadcastManager;
   public final SharedPreferences _favoritesPreferences;
   public final LinkedHashMap<String, FeedItem> _favorites = new LinkedHashMap<>();
   public final LinkedHashMap<String, TimeItem> _timeFavorites = new LinkedHashMap<>();

   public FavoriteManager(@NonNull Context context, int featureId, boolean isTimeFeed) {
      _featureId = featureId;
      _broadcastManager = LocalBroadcastManager.getInstance(context);
      _favoritesPreferences = context.getSharedPreferences("favorites_" + featureId, Context.MODE_PRIVATE);
      // Entries that cannot be parsed are skipped
      for (Map.Entry<String, ?> entry : _favoritesPreferences.getAll().entrySet()) {
         try {
            JSONObject json = new JSONObject((String) entry.getValue());
            // The flag picks the map that stored entries go to; the other map stays empty until
            // items are added.
            if (isTimeFeed) {
               _timeFavorites.put(entry.getKey(), new TimeItem(json));
            } else {
               _favorites.put(entry.getKey(), new FeedItem(json));
            }
         }
         catch (JSONException ignored) {}
      }
   }

   @NonNull
   public static FavoriteManager getInstance(@NonNull Context context, int featureId) {
      return getInstance(context, featureId, false);
   }

   @NonNull
   public static FavoriteManager getInstance(@NonNull Context context, int featureId, boolean isTimeFeed) {
      synchronized (__instances) {
         FavoriteManager manager = __instances.get(featureId);
         // The first call for a feature id creates the manager with that call's isTimeFeed, and
         // later calls get the same manager whatever flag they pass. It keeps the application
         // context, not the caller's.
         if (manager == null) {
            manager = new FavoriteManager(context.getApplicationContext(), featureId, isTimeFeed);
            __instances.put(featureId, manager);
         }
         return manager;
      }
   }

   @NonNull
   public static String getIntentActionForId(int featureId) {
      // Example: feature 7 gives "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_7".
      return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_" + featureId;
   }

   // Feed items may have no id, so they are keyed like SongManager keys songs
   @NonNull
   public static String getKey(@NonNull FeedItem item) {
      // Example: a hash code of -42 gives the key "-42". Items with the same hash code share a
      // key, so adding such an item again leaves a single entry.
      return String.valueOf(item.hashCode());
   }

   public void addFavorite(@NonNull FeedItem item) {
      // Memory is updated before the write, so isFavorite is true at once while apply finishes the
      // disk write later.
      _favorites.put(getKey(item), item);
      save(getKey(item), item.toJson());
   }

   public void addFavorite(@NonNull TimeItem item) {
      _timeFavorites.put(item.getId(), item);
      save(item.getId(), item.toJson());
   }

   @NonNull
   public ArrayList<FeedItem> getFavorites() {
      // A copy, in the map's insertion order; an item added again keeps its first position.
      return new ArrayList<>(_favorites.values());
   }

   @NonNull
   public ArrayList<TimeItem> getTimeFavorites() {
      return new ArrayList<>(_timeFavorites.values());
   }

   public boolean isFavorite(@NonNull FeedItem item) {
      return _favorites.containsKey(getKey(item));
   }

   public boolean isFavorite(@NonNull TimeItem item) {
      return _timeFavorites.containsKey(item.getId());
   }

   public void removeFavorite(@NonNull FeedItem item) {
      _favorites.remove(getKey(item));
      // Removing an item that is not a favourite still edits the preferences and sends the
      // broadcast.
      save(getKey(item), null);
   }

   public void removeFavorite(@NonNull TimeItem item) {
      _timeFavorites.remove(item.getId());
      save(item.getId(), null);
   }

   /**
    * Stores the item's JSON under key, or removes the key when json is null, and tells the
    * listeners.
    */
   public final void save(@NonNull String key, JSONObject json) {
      SharedPreferences.Editor editor = _favoritesPreferences.edit();
      if (json != null) {
         editor.putString(key, json.toString());
      } else {
         editor.remove(key);
      }
      editor.apply();
      _broadcastManager.sendBroadcast(new Intent(getIntentActionForId(_featureId)));
   }
}
