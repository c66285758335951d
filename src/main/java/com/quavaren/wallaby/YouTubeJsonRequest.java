/*
 * Turns a JSON response from YouTube into FeedItems by reading each entry's video id, title,
 * publish time, description and default thumbnail, then sorts the list and cuts it to the limit.
 * Any missing field raises JSONException and fails the whole parse.
 */
package com.quavaren.wallaby;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.JsonObjectRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build request to fetch a list of videos from YouTube using the JSON API.
 */
public class YouTubeJsonRequest extends JsonObjectRequest {
    /**
     * Maximum number of items returned; zero or less keeps all.
     */
    private final int _limit;

    public YouTubeJsonRequest(String url, int limit, Response.Listener<List<FeedItem>> listener,
                              Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, (JSONObject)null, listener, errorListener);
        _limit = limit;
    }

    @Override
    protected List<FeedItem> createFromJsonObject(JSONObject response) throws JSONException {
        JSONArray items = response.getJSONArray("items");
        int n = items.length();
        ArrayList<FeedItem> parsedItems = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            JSONObject item = items.getJSONObject(i);
            JSONObject snippet  = item.getJSONObject("snippet");
            String videoId = item.getJSONObject("id").getString("videoId");
            // The watch URL is built from the video id. The publish time's trailing Z is rewritten
            // as +0000 to fit the numeric zone that Z denotes in the date pattern passed alongside
            // it.
            FeedItem feedItem = new FeedItem(
                    videoId,
                    snippet.getString("title"),
                    "https://www.youtube.com/watch?v=" + videoId,
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    snippet.getString("publishedAt").replaceAll("Z$", "+0000"),
                    null,
                    snippet.getString("description"),
                    null,
                    snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url")
            );

            parsedItems.add(feedItem);
        }

        // Sorting uses FeedItem's own ordering and trimming comes after it. With 50 items and a
        // limit of 10, subList(10, 50).clear() keeps the first 10 in sorted order.
        Collections.sort(parsedItems);
        if (_limit > 0 && parsedItems.size() > _limit) {
            parsedItems.subList(_limit, parsedItems.size()).clear();
        }
        return parsedItems;
    }
}
