/*
 * Builds one post from a JSON object, taking its date, link, standard-resolution image, caption
 * and user fields. If a required key is missing, construction ends with JSONException. Posts sort
 * newest first.
 */
package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramItem implements Comparable<InstagramItem> {
	public final Date _date;
	public final String _link;
	public final String _imageLink;
	public final String _caption;
    public final String _userName;
    public final String _userImageLink;
	
	public InstagramItem(final JSONObject jObj) throws JSONException {
		// The result is unused; the call exists only so that a missing "id" throws JSONException.
		jObj.getString("id");
		try {
			// created_time is a string of seconds, so "1500" becomes 1500000 ms. A non-numeric
			// value is rethrown as JSONException, so callers handle one exception type.
			_date = new Date(Long.parseLong(jObj.getString("created_time")) * 1000L);
		} catch (final NumberFormatException e) {
			throw new JSONException("Invalid creation time value: " + e.getMessage());
		}
		_link = jObj.getString("link");
		_imageLink = jObj.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
		// caption is a JSON object, or null or missing when the post has no caption. A null or
		// missing caption gives an empty caption.
		final JSONObject captionObj = jObj.optJSONObject("caption");
		_caption = captionObj != null ? captionObj.getString("text") : "";
		// The "type" key must be present, or getString throws.
		final boolean isVideo = "video".equals(jObj.getString("type"));
        final JSONObject userObj = jObj.getJSONObject("user");
		_userName = userObj.getString("username");
        _userImageLink = userObj.getString("profile_picture");
	}

	public Date getDate() {
		return _date;
	}

	public String getLink() {
		return _link;
	}
	
	public String getImageLink() {
		return _imageLink;
	}

	public String getCaption() {
		return _caption;
	}

    public String getUserName() {
        return _userName;
    }

    public String getUserImageLink() {
        return _userImageLink;
    }

	@Override
	public int compareTo(final InstagramItem another) {
		// The operands are reversed so that later dates come first.
		return another._date.compareTo(_date);
	}
}
