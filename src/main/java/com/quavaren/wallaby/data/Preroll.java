/*
 * Parses one preroll entry from a Gson object and exposes it through type checks and getters. The
 * top-level keys give the id, the numeric type, the Wi-Fi-only flag and the limit. The optional
 * "settings" object is read according to the type: only the fields for that type are set, and the
 * rest stay null or false. Types 1, 4, 5 and 8 each have their own settings, every other type
 * reads a single "link", and a second constructor builds a type 1 preroll directly from values.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * A preroll object.
 * It should not be modified.
 */
public class Preroll {
    public final int _id;
    /**
     * The is… methods map this number as follows: 1 isQuavaren, 2 isVast, 3 isAbacast, 4 isXapp, 5
     * isQuavarenXml, 6 isDfp, 7 isTriton, 8 isPelrorio.
     */
    public final int _type;
    public final boolean _isWifiOnly;
    /**
     * Read from the top level. For type 8 it is also passed into PelrorioSettings, which then
     * ignores any "limit" inside the settings object.
     */
    public final int _limit;

    public final String _imageLink;
    public final String _webLink;
    public final String _webLinkText;
    public final boolean _isWebLinkExternal;
    public final String _videoLink;
    public final String _audioLink;
    /**
     * Every type other than 1, 4, 5 and 8 uses this field, and getVastLink and getDfpLink both
     * return it.
     */
    public final String _vastLink;
    public final XappSettings _xappSettings;
    public final PrerollXmlFeed _xmlFeed;
    public final PelrorioSettings _pelrorioSettings;

    public Preroll(final JsonObject object) {
        _id = Feature.getSettingInt("id", object);
        _type = Feature.getSettingInt("type", object);
        _isWifiOnly = Feature.getSettingBoolean("wifionly", object);
        _limit = Feature.getSettingInt("limit", object);

        final JsonElement settingsElement = object.get("settings");
        // With no settings object, every per-type field is empty, whatever the type.
        if (settingsElement == null) {
            _audioLink = null;
            _videoLink = null;
            _webLink = null;
            _webLinkText = null;
            _isWebLinkExternal = false;
            _imageLink = null;
            _vastLink = null;
            _xappSettings = null;
            _xmlFeed = null;
            _pelrorioSettings = null;

        } else {
            // Gson's getAsJsonObject throws IllegalStateException if "settings" is present but is
            // not an object.
            final JsonObject settings = settingsElement.getAsJsonObject();
            // Java requires each final field to be assigned exactly once on every path, so each
            // branch sets all ten per-type fields.
            if (_type == 1) {
                // QuavaRen
                _audioLink = Feature.getSettingString("audio_link", settings);
                _videoLink = Feature.getSettingString("video_link", settings);
                _webLink = Feature.getSettingString("web_link", settings);
                _webLinkText = Feature.getSettingString("web_link_text", settings);
                _isWebLinkExternal = Feature.getSettingBoolean("web_link_external", settings);
                _imageLink = Feature.getSettingString("image_link", settings);
                _vastLink = null;
                _xappSettings = null;
                _xmlFeed = null;
                _pelrorioSettings = null;

            } else if (_type == 4) {
                // Xapp
                _xappSettings = new XappSettings(settings);
                // Xapp reads all of its settings through XappSettings, and the flat link fields
                // stay unset.
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;
                _xmlFeed = null;
                _pelrorioSettings = null;

            } else if (_type == 5) {
                // XML Feed
                _xmlFeed = new PrerollXmlFeed(settings);
                // The XML feed's settings live entirely in PrerollXmlFeed.
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;
                _xappSettings = null;
                _pelrorioSettings = null;

            } else if (_type == 8) {
                // Pelrorio
                _pelrorioSettings = new PelrorioSettings(settings, _limit);
                _xappSettings = null;
                _xmlFeed = null;
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;

            } else {
                // Link-based types (VAST, Abacast, DFP, Triton)
                _vastLink = Feature.getSettingString("link", settings);
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _xappSettings = null;
                _xmlFeed = null;
                _pelrorioSettings = null;
            }
        }
    }

    public Preroll(final int id,
                   final boolean wifiOnly,
                   final int limit,
                   final String audioLink,
                   final String videoLink,
                   final String webLink,
                   final String webLinkText,
                   boolean isWebLinkExternal,
                   final String imageLink) {
        _id = id;
        // Fixed to type 1, so only the QuavaRen fields are filled and isQuavaren returns true.
        _type = 1;
        _isWifiOnly = wifiOnly;
        _limit = limit;
        _audioLink = audioLink;
        _videoLink = videoLink;
        _webLink = webLink;
        _webLinkText = webLinkText;
        _isWebLinkExternal = isWebLinkExternal;
        _imageLink = imageLink;
        _vastLink = null;
        _xappSettings = null;
        _xmlFeed = null;
        _pelrorioSettings = null;
    }

    public int getId() {
        return _id;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    public int getLimit() {
        return _limit;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getWebLinkText() {
        return _webLinkText;
    }

    public boolean isWebLinkExternal() {
        return _isWebLinkExternal;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public String getAudioLink() {
        return _audioLink;
    }

    public String getCompanionLink() {
        // Returns the image link when one is set, otherwise the web link; an empty image link with
        // a web link of "x" gives "x".
        return isCompanionImage() ? _imageLink : _webLink;
    }

    public boolean isCompanionImage() {
        return !TextUtils.isEmpty(_imageLink);
    }

    public boolean isAudioOnly() {
        // && binds tighter than ||, so this reads as type 1 with audio and no video, or any type 8
        // preroll.
        return _type == 1 && !TextUtils.isEmpty(_audioLink) && TextUtils.isEmpty(_videoLink)
                || _type == 8;
    }

    public String getDfpLink() {
        return _vastLink;
    }

    public String getVastLink() {
        return _vastLink;
    }

    public XappSettings getXappSettings() {
        return _xappSettings;
    }

    public PrerollXmlFeed getXmlFeed() {
        return _xmlFeed;
    }

    public PelrorioSettings getPelrorioSettings() {
        return _pelrorioSettings;
    }

    public boolean isQuavaren() {
        return _type == 1;
    }

    public boolean isXapp() {
        return _type == 4;
    }

    public boolean isQuavarenXml() {
        return _type == 5;
    }

    public boolean isVast() {
        return _type == 2;
    }

    public boolean isDfp() {
        return _type == 6;
    }

    public boolean isTriton() {
        return _type == 7;
    }

    public boolean isPelrorio() {
        return _type == 8;
    }

    public boolean isAbacast() {
        return _type == 3;
    }

}
