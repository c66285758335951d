/*
 * Holds one ad slot found in a stream's feed text: ad unit, size, optional cart, play time and
 * stream. It can be built by matching the feed with a regex, from JSON, or from a Bundle. It
 * writes back to JSON and Bundle with the same single-letter keys, so those formats round-trip.
 * Equality covers only unit, size and cart.
 */
package com.quavaren.media;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {

    /**
     * Group 1 is the quoted ad unit, group 2 the size as "w, h" and optional group 3 the cart
     * digits; e.g. defineSlot('/unit/top', [300, 250]) followed on the same line by
     * setTargeting('cart', ['7']) gives "/unit/top", "300, 250" and "7". Without that targeting
     * call the cart is null, and '.' does not cross line breaks.
     */
    public static final Pattern FEED_PATTERN = Pattern.compile("googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

    public final String _adUnit;
    public final String _size;
    public final String _cart;
    public final Date _playedAt;
    public final int _streamId;
    public final String _streamName;

    /**
     * Stamps the ad with the current time.
     */
    public DfpAd(String adUnit, String size, String cart, String streamName, int streamId) {
        this(adUnit, size, cart, new Date(), streamName, streamId);
    }

    /**
     * A missing stream id "d" reads as 0; the other keys apart from cart are required and throw
     * when absent.
     */
    public DfpAd(JSONObject json) throws JSONException {
        // cart is optional and left out of the JSON when null
        this(json.getString("a"), json.getString("s"), json.has("c") ? json.getString("c") : null, new Date(json.getLong("t")), json.getString("p"), json.optInt("d", 0));
    }

    public DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
        this._adUnit = adUnit;
        this._size = size;
        this._cart = cart;
        this._playedAt = playedAt;
        this._streamName = streamName;
        this._streamId = streamId;
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final int getPlaylistItemType() {
        return PLAYLIST_ITEM_TYPE_DFP_AD;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Nullable
    public static DfpAd parseFeed(String feed, String streamName, int streamId) {
        if (feed != null) {
            final Matcher matcher = FEED_PATTERN.matcher(feed);
            // Only the first defineSlot match in the feed is used; a null feed or no match returns
            // null.
            if (matcher.find()) {
                return new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), streamName, streamId);
            }
        }
        return null;
    }

    public static DfpAd fromBundle(Bundle bundle) {
        // A missing "t" gives the epoch and a missing "d" gives 0, since the Bundle number getters
        // default to 0.
        return new DfpAd(bundle.getString("a"),
                bundle.getString("s"),
                bundle.getString("c"),
                new Date(bundle.getLong("t")),
                bundle.getString("p"),
                bundle.getInt("d"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DfpAd ad = (DfpAd) obj;
        // Play time and stream are ignored, so the same slot played twice compares equal; hashCode
        // uses the same three fields.
        if (!_adUnit.equals(ad._adUnit)) {
            return false;
        }
        if (!_size.equals(ad._size)) {
            return false;
        }
        return _cart != null ? _cart.equals(ad._cart) : ad._cart == null;
    }

    @Override
    public int hashCode() {
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
        return result;
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle(6);
        bundle.putString("a", _adUnit);
        bundle.putString("s", _size);
        bundle.putString("c", _cart);
        bundle.putLong("t", _playedAt.getTime());
        bundle.putInt("d", _streamId);
        bundle.putString("p", _streamName);
        return bundle;
    }
}
