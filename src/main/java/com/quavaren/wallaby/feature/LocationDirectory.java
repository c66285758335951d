/*
 * Turns a feature's JSON settings into a location directory that downloads an XML feed of places
 * and turns it into LocationItem lists. The constructor reads the feed address, display colours
 * and one XmlTagSettings per item field. createItemHandler turns those tags into the identifier
 * list that the XML parser fills. LocationDirectoryRequest then builds one LocationItem per parsed
 * item. Feeds fetched without a device location are stored in a static LRU cache, keyed by feature
 * id and stamped with the fetch time, which getCachedList reads back. A feed whose address has
 * both coordinate placeholders must be fetched through the overload that takes a location.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

    /**
     * Shared by every LocationDirectory and keyed by feature id. Each access to it or to
     * __cacheAge synchronizes on this object, so a list and its timestamp are written and removed
     * together.
     */
    public static final LocationItemLruCache __cache = new LocationItemLruCache();
    /**
     * Holds the System.currentTimeMillis() at which each feature id's list was cached.
     * getCachedList uses it to expire entries.
     */
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    /**
     * Builds the identifier list in a fixed order: name, image, subtitle, description, address,
     * latitude, longitude, phone, link, then image again. Only tags that are set are added. If the
     * id tag's identifier equals one of these tags' identifiers, _idTag is replaced by a clone
     * carrying that tag's identifier and no separate id entry is added. For example, if id and
     * name share an identifier, the list starts with that identifier once. If id matches nothing,
     * its identifier goes last. This method reassigns manager._idTag, so it changes the instance
     * it is given.
     */
    private static GenericXmlItemHandler createItemHandler(final LocationDirectory manager) {
        // Becomes true at the first field tag that matches the id tag, so later matches leave
        // _idTag as it is.
        boolean idAssigned = false;
        final ArrayList<ValueIdentifier> identifiers = new ArrayList<>(10);
        if (manager._nameTag != null) {
            // name
            identifiers.add(manager._nameTag.identifier);
            // set the id tag to name
            if (manager._idTag != null
                    && manager._nameTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag.cloneWithNewIdentifier(manager._nameTag.identifier);
            }
        }
        if (manager._imageTag != null) {
            // image
            identifiers.add(manager._imageTag.identifier);
            // set the id tag to image
            if (!idAssigned && manager._idTag != null
                    && manager._imageTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag.cloneWithNewIdentifier(manager._imageTag.identifier);
            }
        }
        if (manager._subtitleTag != null) {
            // subtitle
            identifiers.add(manager._subtitleTag.identifier);
            // set the id tag to subtitle
            if (!idAssigned && manager._idTag != null
                    && manager._subtitleTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._subtitleTag.identifier);
            }
        }
        if (manager._descriptionTag != null) {
            // description
            identifiers.add(manager._descriptionTag.identifier);
            // set the id tag to description
            if (!idAssigned && manager._idTag != null
                    && manager._descriptionTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._descriptionTag.identifier);
            }
        }
        if (manager._addressTag != null) {
            // address
            identifiers.add(manager._addressTag.identifier);
            // set the id tag to address
            if (!idAssigned && manager._idTag != null
                    && manager._addressTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._addressTag.identifier);
            }
        }
        if (manager._latitudeTag != null) {
            // latitude
            identifiers.add(manager._latitudeTag.identifier);
            // set the id tag to latitude
            if (!idAssigned && manager._idTag != null
                    && manager._latitudeTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._latitudeTag.identifier);
            }
        }
        if (manager._longitudeTag != null) {
            // longitude
            identifiers.add(manager._longitudeTag.identifier);
            // set the id tag to longitude
            if (!idAssigned && manager._idTag != null
                    && manager._longitudeTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._longitudeTag.identifier);
            }
        }
        if (manager._phoneTag != null) {
            // phone
            identifiers.add(manager._phoneTag.identifier);
            // set the id tag to phone
            if (!idAssigned && manager._idTag != null
                    && manager._phoneTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag
                        .cloneWithNewIdentifier(manager._phoneTag.identifier);
            }
        }
        if (manager._linkTag != null) {
            // link
            identifiers.add(manager._linkTag.identifier);
            // set the id tag to link
            if (!idAssigned && manager._idTag != null
                    && manager._linkTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag.cloneWithNewIdentifier(manager._linkTag.identifier);
            }
        }
        if (manager._imageTag != null) {
            // image
            identifiers.add(manager._imageTag.identifier);
            // set the id tag to image
            if (!idAssigned && manager._idTag != null
                    && manager._imageTag.identifier.equals(manager._idTag.identifier)) {
                idAssigned = true;
                manager._idTag = manager._idTag.cloneWithNewIdentifier(manager._imageTag.identifier);
            }
        }
        if (!idAssigned && manager._idTag != null) {
            // id
            identifiers.add(manager._idTag.identifier);
        }
        return new GenericXmlItemHandler(manager._itemTagName, identifiers);
    }

    public final String _feed;
    public final String _latitudePlaceholder;
    public final String _longitudePlaceholder;
    public final String _defaultLocation;
    /**
     * Not final: it stays null until getDefaultLocation parses _defaultLocation, and then holds
     * the result.
     */
    public LatLng _defaultLocationLatLng;
    public final boolean _isMiles;
    public final int _maxDistance;
    public final String _titleText;
    public final String _titleImageLink;
    public final int _titleColor;
    public final int _titleBackgroundColor;
    public final int _pinColor;

    public final String _itemTagName;
    public XmlTagSettings _idTag;
    public final XmlTagSettings _nameTag;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _descriptionTag;
    public final XmlTagSettings _addressTag;
    public final XmlTagSettings _latitudeTag;
    public final XmlTagSettings _longitudeTag;
    public final XmlTagSettings _phoneTag;
    public final XmlTagSettings _linkTag;

    public LocationDirectory(int id, String name, DisplayType displayType, String displayGroup,
                             List<String> tags, String image, int requestCode,
                             DetailDisplayType detailDisplayType, int color, JsonObject settings) {
        super(id, name, FeatureType.LOCATION_DIRECTORY, displayType, displayGroup, tags, image,
                requestCode, detailDisplayType, color, settings);
        _feed = getSettingString("feed", _settings);
        _latitudePlaceholder = getSettingString("placeholder_location_lat", _settings);
        _longitudePlaceholder = getSettingString("placeholder_location_lng", _settings);
        // The value returned here is not stored.
        getSettingInt("requery_distance",_settings); // Not sure we need this
        _defaultLocation = getSettingString("default_location", _settings);
        _isMiles = getSettingBoolean("unit_miles", _settings, true);
        _maxDistance = getSettingInt("max_distance", _settings);
        _titleText = getSettingString("title_text", _settings);
        _titleImageLink = getSettingString("title_image", _settings);
        // Each colour passes its own fallback: black title text, a white title background and a
        // red pin.
        _titleColor = getSettingColor(Color.BLACK, "title_color");
        _titleBackgroundColor = getSettingColor(Color.WHITE, "title_background_color");
        _pinColor = getSettingColor(Color.RED, "pin_color");
        _itemTagName = getSettingString("item_name", _settings);

        // A missing settings object leaves its tag null. Every later reader checks a tag for null
        // before using its identifier.
        JsonObject temp = getSettingObject("id");
        _idTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("name");
        _nameTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("image");
        _imageTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("subtitle");
        _subtitleTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("description");
        _descriptionTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("address");
        _addressTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("lat_point");
        _latitudeTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("long_point");
        _longitudeTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("phone");
        _phoneTag = temp != null ? new XmlTagSettings(temp) : null;
        temp = getSettingObject("link");
        _linkTag = temp != null ? new XmlTagSettings(temp) : null;
    }

    public XmlTagSettings getAddressTag() {
        return _addressTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getDescriptionTag() {
        return _descriptionTag;
    }

    /**
     * Parses _defaultLocation on first use as "latitude,longitude". For example, "40.7, -74.0"
     * splits into "40.7" and " -74.0", which trim to LatLng(40.7, -74.0). Any other number of
     * comma-separated parts, or an unparsable number, leaves the result null. The parse is then
     * tried again on every call.
     */
    public LatLng getDefaultLocation() {
        if (_defaultLocationLatLng == null && !TextUtils.isEmpty(_defaultLocation)) {
            String[] locationStrings = _defaultLocation.split(",");
            if (locationStrings.length == 2) {
                try {
                    _defaultLocationLatLng = new LatLng(
                            Double.parseDouble(locationStrings[0].trim()),
                            Double.parseDouble(locationStrings[1].trim()));
                } catch (NumberFormatException e) {
                    Log.w("LocationDirectory", "Error parsing default location: " + e.getMessage(), e);
                }
            }
        }
        return _defaultLocationLatLng;
    }

    public int getTitleBackgroundColor() {
        return _titleBackgroundColor;
    }

    public int getTitleColor() {
        return _titleColor;
    }

    public String getTitleText() {
        return _titleText;
    }

    public String getTitleImageLink() {
        return _titleImageLink;
    }

    public boolean isMiles() {
        return _isMiles;
    }

    public int getMaxDistance() {
        return _maxDistance;
    }

    public int getPinColor() {
        return _pinColor;
    }

    public XmlTagSettings getNameTag() {
        return _nameTag;
    }

    public XmlTagSettings getLinkTag() {
        return _linkTag;
    }

    public XmlTagSettings getPhoneTag() {
        return _phoneTag;
    }

    /**
     * Returns null if nothing is cached for this feature's id. When checkExpired is false, the age
     * is not checked and a cached list of any age is returned.
     */
    public List<LocationItem> getCachedList(boolean checkExpired) {
        final int id = _id;
        synchronized (__cache) {
            if (checkExpired) {
                final Long time = __cacheAge.get(id);
                if (time == null) {
                    return null;
                }
                // cached lists expire after three minutes
                if (System.currentTimeMillis() - time > 180000L) {
                    __cacheAge.remove(id);
                    __cache.remove(id);
                    return null;
                }
            }
            final List<LocationItem> cached = __cache.get(id);
            // The LRU cache may have evicted the list while its timestamp stayed behind. Dropping
            // the orphaned timestamp keeps the two maps in step.
            if (cached == null) {
                __cacheAge.remove(id);
            }
            return cached;
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // With an EXTERNAL detail display type, nothing is shown and only an error is logged.
        if (_detailDisplayType != Feature.DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, LocationDirectoryFragment.newInstance(this));
        } else {
            Log.e("LocationDirectory", "Location Directory Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Returns null when the feed address needs coordinates, because the placeholders cannot be
     * filled without a location. Callers must handle the null or call the overload that takes a
     * location.
     */
    public Request<?> getRequest(Response.Listener<List<LocationItem>> listener,
                                 Response.ErrorListener errorListener) {
        if (requiresLocation()) { // Feed needs a location
            return null;
        }
        return new LocationDirectoryRequest(listener, errorListener);
    }

    /**
     * True only when both placeholders are non-empty. With only one set, the feed is fetched as a
     * plain address.
     */
    public boolean requiresLocation() {
        return !TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder);
    }

    /**
     * Decides through XmlTagSettings.useTag from the image tag, which may be null, and whether a
     * subtitle is shown.
     */
    public boolean useImage(boolean showingSubtitle) {
        return XmlTagSettings.useTag(_imageTag, showingSubtitle);
    }

    /**
     * Always builds a location-aware request. Its results are sorted and given distances, but they
     * are never cached.
     */
    public Request<?> getRequest(final LatLng location, Response.Listener<List<LocationItem>> listener,
                   Response.ErrorListener errorListener) {
        return new LocationDirectoryRequest(location, listener, errorListener);
    }

    /**
     * An inner class, so each request reads the feed address and tag settings of the
     * LocationDirectory that created it. Each request gets its own item handler, and building it
     * may reassign that directory's _idTag.
     */
    public class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

        public final LatLng _location;

        public LocationDirectoryRequest(final LatLng location,
                                         Response.Listener<List<LocationItem>> listener,
                                         Response.ErrorListener errorListener) {
            // String.replace swaps every occurrence of each placeholder. For a location of (40.7,
            // -74.0), the text "40.7" and "-74.0" from String.valueOf go into the address.
            super(Method.GET, _feed
                    .replace(_latitudePlaceholder, String.valueOf(location.latitude))
                    .replace(_longitudePlaceholder, String.valueOf(location.longitude)),
                    createItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = location;
        }

        public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener,
                                         Response.ErrorListener errorListener) {
            super(Method.GET, _feed, createItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = null;
        }

        @Override
        public final List<LocationItem> createFromXmlHandler(final XmlItemHandler handler) {
            final int itemCount = handler.size();
            final ArrayList<LocationItem> locationItems = new ArrayList<>(itemCount);
            for (int i = 0; i < itemCount; i++) {
                try {
                    String link = _linkTag != null  ? handler.getValueForIndex(i, _linkTag.identifier) : null;
                    if (link != null && Uri.parse(link).getScheme() == null) {
                        link = "http://"+link;
                    }
                    final LatLng latLng = new LatLng(
                            Double.parseDouble(handler.getValueForIndex(i, _latitudeTag.identifier)),
                            Double.parseDouble(handler.getValueForIndex(i, _longitudeTag.identifier)));
                    final LocationItem locationItem = new LocationItem(
                            _idTag != null ? handler.getValueForIndex(i, _idTag.identifier) : null,
                            _nameTag != null ? handler.getValueForIndex(i, _nameTag.identifier) : null,
                            link,
                            _subtitleTag != null ? handler.getValueForIndex(i, _subtitleTag.identifier) : null,
                            _descriptionTag != null ? handler.getValueForIndex(i, _descriptionTag.identifier) : null,
                            _addressTag != null ? handler.getValueForIndex(i, _addressTag.identifier) : null,
                            _phoneTag != null ? handler.getValueForIndex(i, _phoneTag.identifier) : null,
                            latLng,
                            _imageTag != null ? handler.getValueForIndex(i, _imageTag.identifier) : null);
                    if (_location != null) { // Device location available, set the distance
                        locationItem.setDistance(_location);
                    }
                    locationItems.add(locationItem);
                } catch (NumberFormatException e) {
                    Log.w("LocationDirectory", "NumberFormatException parsing location: " + e.getMessage(), e);
                }
            }
            if (_location != null) { // Device location available, sort the list by distance
                Collections.sort(locationItems);
            } else { // No device location, cache this feed
                final int id = _id;
                synchronized (__cache) {
                    __cache.put(id, locationItems);
                    __cacheAge.put(id, System.currentTimeMillis());
                }
            }
            return locationItems;
        }
    }

    /**
     * Size is counted in LocationItems rather than in lists, so the 1000 limit caps the total
     * number of items across all cached feeds. For example, with a 600-item list cached, adding a
     * 500-item list for another id brings the total to 1100. The least recently used list is
     * evicted until the total is back within 1000.
     */
    public static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {

        public LocationItemLruCache() {
            super(1000);
        }

        @Override
        public final int sizeOf(Integer key, List<LocationItem> value) {
            // A null list counts as zero items.
            return value != null ? value.size() : 0;
        }
    }
}
