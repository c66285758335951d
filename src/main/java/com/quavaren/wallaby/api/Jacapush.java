/*
 * An Api of type JACAPUSH with no settings; the no-argument constructor passes an empty JsonObject
 * to the superclass.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Push API entry. ApiType.getApiOfType answers for it from the push manager, not the config, so
 * that instance has no settings.
 */
public class Jacapush extends Api {
    public Jacapush() {
        this(ApiType.JACAPUSH, new JsonObject());
    }

    public Jacapush(final ApiType type, final JsonObject settings) {
        super(type, settings);
    }
}
