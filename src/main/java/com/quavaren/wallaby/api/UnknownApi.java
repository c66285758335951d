/*
 * Keeps the type and settings exactly as given, so an entry with an unrecognized type still parses
 * without error.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * An API type this app does not use; AppConfigRequest drops these after parsing.
 */
public class UnknownApi extends Api {
    public UnknownApi(final ApiType type, final JsonObject settings) {
        super(type, settings);
    }
}
