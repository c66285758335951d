/*
 * Turns one station entry from a Gson JsonObject into an immutable record of playback URLs,
 * display text, artwork, nested settings and location options. The constructor reads each key on
 * its own and substitutes a default when the key is absent, using the two static helpers for some
 * strings. Nested "preroll" and "triton_values" objects are parsed into Preroll and TritonValues,
 * then replaced by null unless they pass their checks, so callers must test those getters for
 * null. The "location_pass" value decides which of the latitude and longitude strings are kept and
 * whether location is enabled.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Stream {

    public final int _id;
    public final String _name;
    public final String _categoryName;
    /**
     * The four stream URLs are never empty strings: a missing key and "" both become null, so a
     * null check alone tells whether a variant exists.
     */
    public final String _url;
    public final String _urlLowBandwidth;
    public final String _aacUrl;
    public final String _aacUrlLowBandwidth;

    public final String _imageLink;
    public final boolean _isImageScaleFill;
    public final boolean _hasAlbumArt;
    public final String _playingDisplayText;
    public final String _stoppedDisplayText;
    public final String _metadataDelimiter;
    public final boolean _isArtistFirst;
    public final String _alternateShareLink;
    public final String _tuneGenieLink;
    public final boolean _excludeFromAuto;
    public final Preroll _preroll;
    public final TritonValues _tritonValues;
    /**
     * These four fields are decided together at the end of the constructor from "location_pass";
     * latParam and lonParam hold the strings found under "location_latitude" and
     * "location_longitude".
     */
    public final boolean promptForLocation;
    public final String latParam;
    public final String lonParam;
    public final boolean isLocationEnabled;

    /**
     * Only a missing key triggers a default; a key present with JSON null or the wrong shape makes
     * the Gson accessor throw, so one malformed value fails the whole constructor.
     */
    public Stream(JsonObject json) {
        JsonElement id = json.get("id");
        _id = (id == null) ? 0 : id.getAsInt();
        JsonElement name = json.get("name");
        _name = name == null ? "" : name.getAsString();
        _categoryName = getJsonString(json, "category", null);
        JsonElement image = json.get("image");
        _imageLink = image == null ? null : image.getAsString();
        JsonElement imageScale = json.get("image_scale");
        // The comparison is exact and case-sensitive: only "fill" gives true, while "Fill", any
        // other value or no key gives false.
        _isImageScaleFill = "fill".equals(imageScale == null ? null : imageScale.getAsString());
        _url = getJsonStringEmptyIsNull(json, "stream_hq");
        _urlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_lq");
        _aacUrl = getJsonStringEmptyIsNull(json, "stream_aac_hq");
        _aacUrlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_aac_lq");
        JsonElement pullArt = json.get("pull_art");
        _hasAlbumArt = pullArt != null && pullArt.getAsBoolean();
        JsonElement playDisplay = json.get("play_display");
        _playingDisplayText = playDisplay == null ? "" : playDisplay.getAsString();
        JsonElement stopDisplay = json.get("stop_display");
        _stoppedDisplayText = stopDisplay == null ? "" : stopDisplay.getAsString();
        JsonElement metadataDelimiter = json.get("meta_delimiter");
        _metadataDelimiter = metadataDelimiter == null ? "" : metadataDelimiter.getAsString();
        JsonElement metadataOrder = json.get("meta_order");
        // Artist-first is the default: a missing key or the number 1 gives true, and any other
        // number, e.g. 2 or 0, gives false.
        _isArtistFirst = metadataOrder == null || 1 == metadataOrder.getAsInt();
        JsonElement alternateShareLink = json.get("share_link");
        _alternateShareLink = alternateShareLink == null ? null : alternateShareLink.getAsString();
        JsonElement tuneGenie = json.get("tune_genie");
        _tuneGenieLink = tuneGenie == null ? null : tuneGenie.getAsString();
        JsonElement excludeFromAuto = json.get("exclude_from_auto");
        _excludeFromAuto = excludeFromAuto != null && excludeFromAuto.getAsBoolean();
        JsonElement prerollJson = json.get("preroll");
        JsonObject prerollObject = prerollJson == null ? null : prerollJson.getAsJsonObject();
        Preroll preroll = (prerollObject == null ? null : new Preroll(prerollObject));
        // A preroll survives only when both its _id and _type are non-zero; e.g. an object with
        // _type 0 leaves _preroll null, the same as having no "preroll" key.
        _preroll = (preroll == null || (preroll._id == 0 || preroll._type == 0))
                ? null : preroll;
        JsonElement tablixValuesJson = json.get("triton_values");
        JsonObject tritonObject = tablixValuesJson == null ? null : tablixValuesJson.getAsJsonObject();
        TritonValues tritonValues = tritonObject == null ? null : new TritonValues(tritonObject);
        // Likewise TritonValues is kept only when isValid passes, so isTritonStream is true
        // exactly when station id, broadcaster id and call sign were all present.
        _tritonValues = (tritonValues != null && tritonValues.isValid()) ? tritonValues : null;
        JsonElement locationPassJson = json.get("location_pass");
        String locationPass = locationPassJson == null ? null : locationPassJson.getAsString();

        // "prompt" and "passive" both read the two location keys and differ only in
        // promptForLocation; any other value, or no key, clears everything. Location is enabled
        // only when both strings were found, e.g. "passive" with only "location_latitude" leaves
        // latParam set but isLocationEnabled false.
        if (locationPass != null) {
            if ("prompt".equals(locationPass)) {
                promptForLocation = true;
                JsonElement latParamJson = json.get("location_latitude");
                this.latParam = latParamJson == null ? null : latParamJson.getAsString();
                JsonElement lonParamJson = json.get("location_longitude");
                this.lonParam = lonParamJson == null ? null : lonParamJson.getAsString();
            } else if ("passive".equals(locationPass)) {
                promptForLocation = false;
                JsonElement latParamJson = json.get("location_latitude");
                this.latParam = latParamJson == null ? null : latParamJson.getAsString();
                JsonElement lonParamJson = json.get("location_longitude");
                this.lonParam = lonParamJson == null ? null : lonParamJson.getAsString();
            } else {
                promptForLocation = false;
                this.latParam = null;
                this.lonParam = null;
            }

            isLocationEnabled = (this.latParam != null && this.lonParam != null);
        } else {
            promptForLocation = false;
            this.latParam = null;
            this.lonParam = null;
            isLocationEnabled = false;
        }
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public int getId() {
        return _id;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLatParam() {
        return latParam;
    }

    public String getLonParam() {
        return lonParam;
    }

    public String getCategoryName() {
        return _categoryName;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public String getName() {
        return _name;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled;
    }

    public boolean isPromptForLocation() {
        return promptForLocation;
    }

    /**
     * True only when a valid TritonValues was parsed, because the constructor replaces an invalid
     * one with null.
     */
    public boolean isTritonStream() {
        return _tritonValues != null;
    }

    /**
     * Returns defaultValue only when the key is missing; an empty string comes back as "", unlike
     * getJsonStringEmptyIsNull.
     */
    public static String getJsonString(JsonObject json, String key, String defaultValue) {
        JsonElement element = json.get(key);
        return element == null ? defaultValue : element.getAsString();
    }

    /**
     * Same lookup, but maps both a missing key and "" to null, e.g. "stream_lq": "" yields null.
     */
    public static String getJsonStringEmptyIsNull(JsonObject json, String key) {
        JsonElement element = json.get(key);
        String value = element == null ? null : element.getAsString();
        if (value != null && value.isEmpty()) {
            value = null;
        }
        return value;
    }

    /**
     * Identifiers read from the "triton_values" object; each field is null when its key is
     * missing, and Stream discards the whole object unless isValid holds.
     */
    public static class TritonValues {

        public final String stationId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final String syncSize;

        public TritonValues(JsonObject json) {
            JsonElement stationId = json.get("station_id_key");
            this.stationId = stationId == null ? null : stationId.getAsString();
            getJsonString(json, "app_id_key", "none");
            JsonElement broadcasterId = json.get("broadcaster_id_key");
            this.broadcasterId = broadcasterId == null ? null : broadcasterId.getAsString();
            JsonElement callSign = json.get("call_sign_key");
            this.callSign = callSign == null ? null : callSign.getAsString();
            JsonElement tapId = json.get("tap_id");
            this.tapId = tapId == null ? null : tapId.getAsString();
            JsonElement cmodDomain = json.get("cmod_domain");
            this.cmodDomain = cmodDomain == null ? null : cmodDomain.getAsString();
            JsonElement adSync = json.get("ad_sync");
            if (adSync != null) adSync.getAsBoolean();
            JsonElement syncSize = json.get("sync_size");
            this.syncSize = syncSize == null ? null : syncSize.getAsString();
        }

        /**
         * A syncSize of "both" makes this and isRectangleSize true together; null or any unlisted
         * value makes both false.
         */
        public boolean isBannerSize() {
            return "banner".equals(syncSize) || "both".equals(syncSize);
        }

        public boolean isRectangleSize() {
            return "rectangle".equals(syncSize) || "both".equals(syncSize);
        }

        /**
         * tapId, cmodDomain and syncSize are not required; only these three fields decide
         * validity.
         */
        public boolean isValid() {
            return stationId != null && broadcasterId != null && callSign != null;
        }
    }
}
