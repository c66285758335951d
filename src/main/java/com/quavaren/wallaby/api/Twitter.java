/*
 * Holds the Twitter consumer key and secret read from the settings, each null if its key is
 * missing, behind simple getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Twitter extends Api {
    public final String _consumerKey;
    public final String _consumerSecret;

    public Twitter(final JsonObject settings) {
        super(ApiType.TWITTER, settings);
        _consumerKey = getSettingString("consumer_key");
        _consumerSecret = getSettingString("consumer_secret");
        getSettingString("callback_url");
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }
}
