/*
 * Pairs a JsonDeserializer with its target Type, so deserializers can be registered in a generic
 * way, for example with registerTypeAdapter.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

/**
 * A Gson deserializer that names the type it is registered for.
 */
public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {
    Type getType();
}
