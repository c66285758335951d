/*
 * Wraps a settings object as an Api with its type fixed to LOCALYTICS.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Localytics analytics entry; its settings are kept as they came.
 */
public class Localytics extends Api {
    public Localytics(final JsonObject settings) {
        super(ApiType.LOCALYTICS, settings);
    }
}
