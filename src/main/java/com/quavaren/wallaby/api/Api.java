/*
 * Models one configured third-party service as a numeric type code plus a JSON settings object.
 * Each known type has a subclass that reads its own fields from the settings in its constructor.
 * ApiGsonConverter turns each JSON entry of the form {"type": n, "settings": {...}} into the
 * matching subclass and writes instances back in that same shape. fromJsonString and toJsonString
 * build a Gson with that converter registered, so a whole list is processed element by element.
 */
package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class Api {

    /**
     * Registered for Api.class so Gson hands every list element to it; getType reports the same
     * class.
     */
    public static class ApiGsonConverter implements GsonCustomDeserializer<Api>, JsonSerializer<Api> {
        @Override
        public Type getType() {
            return Api.class;
        }

        @Override
        public Api deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

            final JsonObject obj = json.getAsJsonObject();
            // The type field is required; a missing one throws, and fromJsonString then drops the
            // whole list rather than the single entry.
            final JsonElement typeElement = obj.get("type");
            if (typeElement == null) {
                throw new JsonParseException("Missing type field in Api");
            }
            // getForValue maps codes with no enum constant, such as 4, to UNKNOWN, so those
            // entries end at UnknownApi below.
            final ApiType type = ApiType.getForValue(typeElement.getAsInt());
            JsonObject settings = null;

            final JsonElement settingsElement = obj.get("settings");
            // Missing or non-object settings, such as an array or a string, become an empty
            // object, so subclass constructors never see null here and their getters fall back to
            // defaults.
            if (settingsElement != null && settingsElement.isJsonObject()) {
                settings = settingsElement.getAsJsonObject();
            } else {
                settings = new JsonObject();
            }

            if (type != null) {
                switch (type) {
                    case FACEBOOK:
                        return new Facebook(settings);
                    case TWITTER:
                        return new Twitter(settings);
                    case LOCALYTICS:
                        return new Localytics(settings);
                    case GOOGLE_ANALYTICS:
                        return new GoogleAnalytics(settings);
                    case TRITON_LOYALTY:
                        return new TritonLoyalty(settings);
                    case GOOGLE_CAST:
                        return new GoogleCast(settings);
                    case GIGYA:
                        return new Gigya(settings);
                    case JACAPUSH:
                        return new Jacapush(ApiType.JACAPUSH, settings);
                    case APTIVADA:
                        return new Aptivada(settings);
                    case OAUTH:
                        return new OAuth(settings);
                }
            }

            // Reached for UNKNOWN, which no case handles; the settings are passed along too.
            return new UnknownApi(type, settings);
        }

        @Override
        public JsonElement serialize(Api src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject obj = new JsonObject();

            // Writes the numeric code, so GOOGLE_ANALYTICS becomes 5, which getForValue maps back
            // when the list is read again.
            obj.addProperty("type", src._type.getValue());
            obj.add("settings", src._settings);

            return obj;
        }
    }

    /**
     * A JSON syntax error or a non-object element makes this return an empty list instead of
     * throwing.
     */
    public static ArrayList<Api> fromJsonString(final String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Api.class, new ApiGsonConverter())
                .create();

        // The anonymous TypeToken subclass keeps the ArrayList<Api> element type at runtime, which
        // Gson needs to apply the converter to each element.
        Type t = new TypeToken<ArrayList<Api>>(){}.getType();
        try {
            return gson.fromJson(json, t);
        } catch (JsonParseException | IllegalStateException e) {
            return new ArrayList<Api>(0);
        }
    }

    public static String toJsonString(final List<Api> apis) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Api.class, new ApiGsonConverter())
                .create();

        Type t = new TypeToken<List<Api>>(){}.getType();
        return gson.toJson(apis, t);
    }

    public final ApiType _type;
    public final JsonObject _settings;

    public Api(final ApiType type, final JsonObject settings) {
        // A null type is stored as UNKNOWN, so getType and serialize always have a code to use.
        _type = (type == null ? ApiType.UNKNOWN : type);
        _settings = settings;
    }

    @Override
    public boolean equals(Object o) {
        // Short circuit the obvious places...
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same class, so a subclass instance never equals an instance of
        // another subclass.
        if (getClass() != o.getClass()) return false;

        final Api other = (Api) o;
        if (_settings == null) {
            if (other._settings != null) return false;
        } else if (!_settings.equals(other._settings)) return false;
        if (_type != other._type) return false;

        return true;
    }

    public final boolean getSettingsBoolean(final String name, final boolean defaultValue) {
        final JsonElement ele = _settings.get(name);
        // An absent key returns defaultValue; a present one is converted by Gson, so
        // {"show_on_launch": false} yields false.
        return ele != null ? ele.getAsBoolean() : defaultValue;
    }

    public final String getSettingString(final String name) {
        final JsonElement ele = _settings.get(name);
        // An absent key yields null rather than an empty string.
        return ele != null ? ele.getAsString() : null;
    }

    public ApiType getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Hashes the same two fields that equals compares, so equal objects get equal hashes.
        result = 31 * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = 31 * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }
}
