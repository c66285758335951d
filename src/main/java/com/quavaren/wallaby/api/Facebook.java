/*
 * Holds the Facebook application id and secret read from the settings object, each null when its
 * key is absent, and exposes them through getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Facebook extends Api {
    public final String _applicationId;
    public final String _applicationSecret;

    public Facebook(final JsonObject settings) {
        super(ApiType.FACEBOOK, settings);
        _applicationId = getSettingString("application_id");
        _applicationSecret = getSettingString("secret");
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public String getApplicationSecret() {
        return _applicationSecret;
    }
}
