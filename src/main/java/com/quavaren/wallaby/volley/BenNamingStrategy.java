/*
 * Gson field naming strategy for the config models: it applies Gson's lower-case-with-underscores
 * policy and then trims one leading underscore.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Maps Java field names to the config's JSON keys: the leading underscore is dropped and camel
 * case becomes snake case, e.g. _featureId and featureId both read "feature_id".
 */
public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field f) {
        String name = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(f);
        // Gson's policy keeps an underscore that is already at the start, for example _featureId
        // first becomes _feature_id, so exactly one leading underscore is removed here.
        return name.startsWith("_") ? name.substring(1) : name;
    }
}
