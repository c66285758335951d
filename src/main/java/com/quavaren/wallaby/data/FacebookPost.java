/*
 * Wraps one Facebook post JSON object. It copies the main fields into final members at
 * construction and keeps the original JSON for fields read later on demand. The constructor throws
 * JSONException when id, from, from.id, from.name, type or created_time is missing or the date
 * can't be parsed, so a built post always has these. Comments and story tags are parsed from the
 * stored JSON when asked for; comments are cached and tags are not. Parceling writes only the JSON
 * text and reruns the constructor on read, and posts sort newest first.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPost implements Parcelable, Comparable<FacebookPost>{
    /**
     * Parses created_time for both posts and comments; the Z pattern matches a numeric zone offset
     * such as +0000.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public final String _id;
    public final String _userId;
    public final String _userName;
    public final String _message;
    public final String _picture;
    public final String _fullPicture;
    public final String _link;
    public final String _type;
    public final Date _date;
    public final int _numLikes;
    public final int _numComments;
    public final int _numShares;
    /**
     * The original JSON, kept so optional fields can be read later and the post can be parcelled
     * as plain text.
     */
    public final JSONObject _jsonObject;

    /**
     * Filled lazily by getComments and null until then.
     */
    public ArrayList<Comment> _comments;

    public FacebookPost(final JSONObject jsonObject) throws JSONException {
        _jsonObject = jsonObject;

        _id = jsonObject.getString("id");

        JSONObject fromObject = jsonObject.getJSONObject("from");
        _userId = fromObject.getString("id");
        _userName = fromObject.getString("name");

        //Determine what aspect of object is the message
        if (jsonObject.has("message")) {
            _message = jsonObject.getString("message");
        } else if (jsonObject.has("description")) {
            _message = jsonObject.getString("description");
        } else {
            _message = jsonObject.optString("story");
        }

        _picture = jsonObject.optString("picture");
        _fullPicture = jsonObject.optString("full_picture");
        _link = jsonObject.optString("link");

        _type = jsonObject.getString("type");

        // A ParseException is rethrown as JSONException, so callers handle a single failure type.
        try {
            _date = DATE_FORMAT.parse(jsonObject.getString("created_time"));
        } catch (ParseException e) {
            throw new JSONException("Unable to parse created date.");
        }

        // Counts only the entries in the likes data array that this JSON contains; for example, a
        // data array of 3 items gives 3.
        if (jsonObject.has("likes")) {
            _numLikes = jsonObject.getJSONObject("likes").getJSONArray("data").length();
        } else {
            _numLikes = 0;
        }

        if (jsonObject.has("comments")) {
            _numComments = jsonObject.getJSONObject("comments").getJSONArray("data").length();
        } else {
            _numComments = 0;
        }

        if (jsonObject.has("shares")) {
            // Shares come from a count field, not from an array length.
            _numShares = jsonObject.getJSONObject("shares").getInt("count");
        } else {
            _numShares = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBestPicture() {
        // Prefers full_picture. Because optString gives an empty string for a missing key, the
        // empty check makes it fall back to picture.
        return _fullPicture != null && !_fullPicture.isEmpty() ? _fullPicture : _picture;
    }

    public String getCaption() {
        return _jsonObject.optString("caption");
    }

    /**
     * Parses comments once and caches them. If any comment fails to parse, the whole list becomes
     * empty rather than partial.
     */
    public List<Comment> getComments() {
        if (_comments == null) {
            if (_jsonObject.has("comments")) {
                try {
                    JSONArray comments = _jsonObject.getJSONObject("comments").getJSONArray("data");
                    _comments = new ArrayList<>(comments.length());

                    for (int i = 0; i < comments.length(); i++) {
                        _comments.add(new Comment(comments.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    _comments = new ArrayList<>(0);
                }
            } else {
                _comments = new ArrayList<>(0);
            }
        }

        return _comments;
    }

    public Date getDate() {
        return _date;
    }

    public String getFullPicture() {
        return _fullPicture;
    }

    public String getId() {
        return _id;
    }

    public String getLink() {
        return _link;
    }

    public String getMessage() {
        return _message;
    }

    public String getName() {
        return _jsonObject.optString("name");
    }

    public int getNumComments() {
        return _numComments;
    }

    public int getNumLikes() {
        return _numLikes;
    }

    public int getNumShares() {
        return _numShares;
    }

    public String getObjectId() {
        return _jsonObject.optString("object_id");
    }

    public String getPicture() {
        return _picture;
    }

    public String getSource() {
        return _jsonObject.optString("source");
    }

    public String getStory() {
        return _jsonObject.optString("story");
    }

    /**
     * story_tags is an object whose values are arrays of tags, and all arrays are flattened into
     * one list in key iteration order. The result isn't cached, so each call parses again, and any
     * parse error yields an empty list.
     */
    public List<StoryTag> getStoryTags() {
        if (_jsonObject.has("story_tags")) {
            try {
                final JSONObject storyTagObject = _jsonObject.getJSONObject("story_tags");
                final ArrayList<StoryTag> results = new ArrayList<>(storyTagObject.length());

                @SuppressWarnings("unchecked") final Iterator<String> it = storyTagObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray j = storyTagObject.getJSONArray(key);
                    for (int i = 0; i < j.length(); i++) {
                        results.add(new StoryTag(j.getJSONObject(i)));
                    }
                }

                return results;
            } catch (JSONException e) { /*Suppress*/ }
        }

        return new ArrayList<>(0);
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public boolean isEvent() {
        return "event".equals(_type);
    }

    /**
     * Returns false for a null or empty user id. Otherwise it scans the ids in likes.data, so only
     * likes included in this JSON are seen.
     */
    public boolean isLikedByUser(final String userId) {
        if (!TextUtils.isEmpty(userId) && _jsonObject.has("likes")) {
            try {
                JSONArray likes = _jsonObject.getJSONObject("likes").getJSONArray("data");
                for (int i = 0; i < likes.length(); i++) {
                    if (userId.equals(likes.getJSONObject(i).optString("id"))) {
                        return true;
                    }
                }
            } catch (JSONException e) { /*Suppress*/ }
        }

        return false;
    }

    public boolean isPhoto() {
        return "photo".equals(_type);
    }

    public boolean isVideo() {
        return "video".equals(_type);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; every other field is rebuilt from it by CREATOR.
        dest.writeString(_jsonObject.toString());
    }

    /**
     * Compares the other post's date with this one, which reverses the natural order so sorting
     * puts the newest post first.
     */
    @Override
    public int compareTo(final FacebookPost another) {
        return another._date.compareTo(_date);
    }

    public static class Comment {
        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final boolean canRemove;
        public final Date date;

        /**
         * id, from, from.id, from.name, message and created_time are required and throw when
         * missing; can_remove defaults to false.
         */
        public Comment(final JSONObject jsonObject) throws JSONException {
            id = jsonObject.getString("id");

            JSONObject fromObject = jsonObject.getJSONObject("from");
            userId = fromObject.getString("id");
            userName = fromObject.getString("name");
            message = jsonObject.getString("message");

            canRemove = jsonObject.optBoolean("can_remove");

            try {
                date = DATE_FORMAT.parse(jsonObject.getString("created_time"));
            } catch (ParseException e) {
                throw new JSONException("Unable to parse created date.");
            }
        }
    }

    public static class StoryTag {
        public final int offset;
        public final int length;

        public StoryTag(JSONObject jsonObject) throws JSONException {
            //Required fields; these throw if missing
            jsonObject.getString("id");
            jsonObject.getString("name");
            jsonObject.optString("type");
            // offset and length must be ints in the tag JSON, or getInt throws and getStoryTags
            // returns an empty list.
            offset = jsonObject.getInt("offset");
            length = jsonObject.getInt("length");
        }
    }

    /**
     * Rebuilds the post by parsing the JSON text again. If that fails, null is returned in place
     * of a post, so code reading a parcelled post must allow for null.
     */
    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel source) {
            try {
                return new FacebookPost(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };
}
