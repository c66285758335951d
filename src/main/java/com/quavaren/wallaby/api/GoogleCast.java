/*
 * Marks Google Cast as configured, keeping only the type and raw settings.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {
    public GoogleCast(final JsonObject settings) {
        super(ApiType.GOOGLE_CAST, settings);
        getSettingString("application_id");
    }
}
