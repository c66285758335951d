/*
 * Fetches recent Graph API posts for a list of page handles in one batch, together with each
 * handle's display name and posting permission. loadInBackground builds two requests per handle
 * and runs them together. It fills the handle info map from the first half of the responses,
 * collects posts from the second half, then sorts the posts and trims them to the limit. The map
 * is filled as a side effect of loading, so getHandleInfoMap only holds entries after a load has
 * run.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {

    /**
     * Name and can_post flag read from a handle's own Graph object, stored per handle in the info
     * map.
     */
    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        public FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }

    public final HashMap<String, FacebookHandleInfo> _handleInfoMap;
    public final List<String> _handles;
    public final AccessToken _accessToken;
    public final int _limit;

    public FacebookPostLoader(Context context, List<String> handles, AccessToken accessToken, int limit) {
        super(context);
        this._handles = handles;
        this._accessToken = accessToken;
        // A limit of 0 falls back to 20 posts; the same limit is the per-handle page size and the
        // final cap on the merged list.
        this._limit = limit == 0 ? 20 : limit;
        _handleInfoMap = new HashMap<>(handles.size());

    }

    public HashMap<String, FacebookHandleInfo> getHandleInfoMap() {
        return _handleInfoMap;
    }

    @WorkerThread
    @Override
    public ArrayList<FacebookPost> loadInBackground() {

        final ArrayList<FacebookPost> posts;

        // Request order matters: the first handles.size() entries are name lookups and the rest
        // are feeds, in the same handle order, and the response loop relies on that to map index i
        // back to handle i.
        final ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);
        final Bundle nameParams = new Bundle(1);
        nameParams.putString("fields", "name,can_post");
        String handle;
        for (Iterator<String> iterator = _handles.iterator(); iterator.hasNext(); ) {
            handle = iterator.next();
            final GraphRequest request = new GraphRequest(_accessToken, "/" + handle, nameParams, HttpMethod.GET);
            request.setVersion("v3.2");
            requests.add(request);
        }
        final Bundle params = new Bundle(2);
        params.putInt("limit", _limit);
        params.putString("fields", "from,message,description,story,picture,full_picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares");
        for (String feedHandle : _handles) {
            final GraphRequest request = new GraphRequest(_accessToken, "/" + feedHandle + "/posts", params, HttpMethod.GET);
            request.setVersion("v3.2");
            requests.add(request);
        }

        final List<GraphResponse> responses = GraphRequest.executeBatchAndWait(requests);

        // Sized for the worst case, e.g. 3 handles with limit 20 leaves room for 60 posts before
        // trimming.
        posts = new ArrayList<>(_handles.size() * _limit);

        for (int i = 0; i < responses.size(); i++) {
            final GraphResponse response = responses.get(i);
            final FacebookRequestError error = response.getError();
            // A failed response is skipped on its own; the other handles' info and posts are still
            // used.
            if (error != null) {
                Log.e("FacebookPostLoader", "Error With Facebook Request: " + error.getErrorMessage());
                continue;
            }
            if (i < _handles.size()) {
                // Handle params
                final JSONObject object = response.getJSONObject();
                try {
                    // can_post defaults to true when the field is absent, while a missing name
                    // throws and leaves that handle out of the map.
                    final FacebookHandleInfo info = new FacebookHandleInfo(object.getString("name"), object.optBoolean("can_post", true));
                    _handleInfoMap.put(_handles.get(i), info);
                } catch (JSONException e) {
                    Log.e("FacebookPostLoader", "Exception parsing handle object: " + e.getMessage(), e);
                }
            } else {
                // Feed params
                try {
                    final JSONArray array = response.getJSONObject().getJSONArray("data");
                    for (int j = 0; j < array.length(); j++) {
                        try {
                            // Each post is parsed separately, so one malformed entry drops only
                            // that post.
                            final FacebookPost post = new FacebookPost(array.getJSONObject(j));
                            posts.add(post);
                        } catch (JSONException e) {
                            Log.e("FacebookPostLoader", "Exception parsing object: " + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("FacebookPostLoader", "Exception parsing response: " + e.getMessage(), e);
                }
            }
        }

        Collections.sort(posts);
        // Trims after sorting, so with 60 collected posts and limit 20 only the first 20 in
        // FacebookPost's sort order are returned.
        if (posts.size() > _limit) {
            posts.subList(_limit, posts.size()).clear();
        }

        return posts;
    }

}
