/*
 * Configures an Instagram media feed from settings (client id, token, comma-separated tags and
 * users, and a limit) and fetches it through Volley. getInstagramRequest packs these values into
 * an InstagramRequest, whose add queues one recent-media request per tag and one user search per
 * user, each tagged with the request object so they can be cancelled together. A user-search reply
 * triggers a follow-up media request for the first matching account, and media replies are parsed
 * into a shared result list. When the open-request count reaches zero, checkIfDone delivers either
 * the last error or the sorted, limited list to the caller's listeners.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class Instagram extends Feature {
    public final String _clientId, _token;

    public final List<String> _tags;
    public final List<String> _users;
    public final int _limit;

    public static final Uri ENDPOINT_USER_SEARCH_URI = Uri.parse("https://api.instagram.com/v1/users/search");

    public Instagram(int id, String name, DisplayType displayType, String image,
                          List<String> tags, String title, int position,
                          DetailDisplayType detailDisplayType, int featureType, JsonObject settings) {
        super(id, name, FeatureType.INSTAGRAM, displayType, image, tags, title, position,
                detailDisplayType, featureType, settings);

        _clientId = getSettingString("client_id", _settings);
        _token = getSettingString("token", _settings);

        String tagsString = getSettingString("tags", _settings);
        // An empty or missing tags setting gives an empty list rather than a single empty tag;
        // parts are trimmed, so "cats, dogs" yields [cats, dogs].
        if (TextUtils.isEmpty(tagsString)) {
            _tags = Collections.emptyList();
        } else {
            String[] tagParts = tagsString.split(",");
            _tags = new ArrayList<>(tagParts.length);
            for (String tag : tagParts) {
                _tags.add(tag.trim());
            }
        }

        String usersString = getSettingString("users", _settings);
        if (TextUtils.isEmpty(usersString)) {
            _users = Collections.emptyList();
        } else {
            String[] users = usersString.split(",");
            _users = new ArrayList<>(users.length);
            for (String user : users) {
                _users.add(user.trim());
            }
        }


        // A limit of zero or less turns off trimming in checkIfDone.
        _limit = getSettingInt("limit", _settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface catalogFragment, boolean isTablet) {
        return InstagramListFragment.newInstance(this, isTablet);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            return;
        }
        fsi.showFeatureFragment(this, InstagramListFragment.newInstance(this, false));
    }

    /**
     * Each call returns a new InstagramRequest with its own counters and result list, sharing the
     * feature's tag and user lists.
     */
    public InstagramRequest getInstagramRequest() {
        return new InstagramRequest(_limit, _token, _clientId, _tags, _users);
    }

    public static class InstagramRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        public final List<String> _tags;
        public final List<String> _users;
        public final int _limit;
        public final String _token;
        public final String _clientId;

        public Response.Listener<List<InstagramItem>> _listener;
        public Response.ErrorListener _errorListener;
        public RequestQueue _requestQueue;
        /**
         * Reused across add calls: the list is cleared rather than replaced, so a list handed to
         * an earlier listener is emptied by the next run.
         */
        public ArrayList _result;

        /**
         * Counts sources still waiting for a reply; a user search and its follow-up media request
         * share one slot.
         */
        public int _openRequests = 0;
        public VolleyError _error;

        public InstagramRequest(int limit, String token, String clientId, List tags, List users) {
            this._limit = limit;
            this._token = token;
            this._clientId = clientId;
            this._tags = tags;
            this._users = users;
        }

        public void add(RequestQueue requestQueue, Response.Listener<List<InstagramItem>> listener, Response.ErrorListener errorListener) {
            // A second add while requests are pending cancels them first, so replies from the
            // earlier run are not mixed into this one.
            if (_requestQueue != null) {
                // already in progress, cancel
                cancel();
            }

            _error = null;
            _requestQueue = requestQueue;
            _listener = listener;
            _errorListener = errorListener;

            if (_result == null) {
                // Capacity is 30 per tag and per user, so 2 tags and 1 user reserve 90 slots.
                int capacity = _tags.size() * 30 + _users.size() * 30;
                _result = new ArrayList<InstagramItem>(capacity);
            } else {
                _result.clear();
            }

            for (String tag : _tags) {
                Uri.Builder uriBuilder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/tags/%s/media/recent", tag)).buildUpon();
                // With no token the client_id parameter is sent; otherwise access_token is used.
                if (TextUtils.isEmpty(_token)) {
                    uriBuilder.appendQueryParameter("client_id", _clientId);
                } else {
                    uriBuilder.appendQueryParameter("access_token", _token);
                }

                String url = uriBuilder.build().toString();

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                request.setTag(this);
                _openRequests++;
                requestQueue.add(request);
            }

            for (String user : _users) {
                Uri.Builder uriBuilder = ENDPOINT_USER_SEARCH_URI.buildUpon().appendQueryParameter("q", user);
                if (TextUtils.isEmpty(_token)) {
                    uriBuilder.appendQueryParameter("client_id", _clientId);
                } else {
                    uriBuilder.appendQueryParameter("access_token", _token);
                }

                String url = uriBuilder.build().toString();

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                request.setTag(this);
                _openRequests++;
                requestQueue.add(request);
            }

        }

        /**
         * Cancels every request tagged with this object and resets the count and error; neither
         * listener is called.
         */
        public void cancel() {
            if (_requestQueue != null) {
                _requestQueue.cancelAll(this);
            }
            _openRequests = 0;
            _error = null;
        }

        public final void checkIfDone() {
            // Nothing is delivered until every tag request and every user chain has answered,
            // whether successfully or not.
            if (_openRequests > 0) {
                return;
            }

            // Clearing the queue marks the run finished, so the next add does not try to cancel
            // it.
            _requestQueue = null;

            // A single failed request makes the whole run report an error (the most recently
            // recorded one), and the collected items are not delivered.
            if (_error != null) {
                _errorListener.onErrorResponse(_error);
            } else {
                // Items are sorted by InstagramItem's natural order, then cut to the first _limit:
                // with a limit of 20 and 45 items, items 20 to 44 are removed.
                Collections.sort(_result);
                if (_limit > 0 && _result.size() > _limit) {
                    _result.subList(_limit, _result.size()).clear();
                }
                _listener.onResponse(_result);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            _error = error;
            _openRequests--;
            checkIfDone();
        }

        @Override
        public void onResponse(JSONObject response) {
            // A reply is taken for a user search when its first data entry has a username field;
            // media replies fall through with userId still null.
            String userId = null;
            try {
                JSONArray data = response.getJSONArray("data");
                if (data.length() > 0) {
                    JSONObject first = data.getJSONObject(0);
                    if (first.has("username")) {
                        userId = first.getString("id");
                    }
                }
            } catch (JSONException ignored) {
            }

            if (userId != null) {
                // previous response was a user search; fetch that user's media
                Uri.Builder uriBuilder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/users/%s/media/recent", userId)).buildUpon();
                if (TextUtils.isEmpty(_token)) {
                    uriBuilder.appendQueryParameter("client_id", _clientId);
                } else {
                    uriBuilder.appendQueryParameter("access_token", _token);
                }

                String url = uriBuilder.build().toString();

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                request.setTag(this);
                // The follow-up is queued without incrementing _openRequests, because the user
                // search's slot is only released when this media reply arrives.
                _requestQueue.add(request);
            } else {
                // A user search with no matches also ends up here: its empty data array adds
                // nothing and only releases the slot.
                try {
                    JSONArray data = response.getJSONArray("data");
                    int length = data.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            // A malformed item is logged and skipped without stopping the rest of
                            // the page from being read.
                            _result.add(new InstagramItem(data.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log.w("InstagramRequest", "JSONException parsing Instagram item: " + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.w("InstagramRequest", "JSONException parsing Instagram response: " + e.getMessage(), e);
                }

                // The slot is released even when parsing fails, so a bad reply still counts toward
                // finishing the run.
                _openRequests--;
                checkIfDone();
            }
        }
    }

}
