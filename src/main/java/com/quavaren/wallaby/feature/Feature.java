/*
 * Builds app features from server JSON or from a Parcel and exposes their typed settings.
 * FeatureDeserializer reads JSON and CREATOR reads a Parcel; both gather the same eleven values
 * and pass them to instantiateFeature, which picks a concrete subclass by FeatureType or falls
 * back to UnknownFeature. writeToParcel must write fields in exactly the order createFromParcel
 * reads them, or every later value shifts. The settings JsonObject is the shared store that the
 * constructor and the getSetting* helpers read for flags, numbers, maps and colours, including
 * ColorStateList and StateListDrawable styling for buttons.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.util.StateSet;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for every feature. Instances sort ascending by display order through compareTo,
 * travel between components as Parcelables, and are equal only when every field except the
 * settings-derived colours and title flags matches.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

    /**
     * Reads values in the same order writeToParcel writes them; adding a field means changing both
     * methods in step.
     */
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            int id = source.readInt();
            String name = source.readString();
            // writeToParcel stores -1 for a null enum, and no declared constant of FeatureType,
            // DisplayType or DetailDisplayType has the value -1.
            FeatureType type = FeatureType.getForValue(source.readInt());
            DisplayType displayType = DisplayType.getForValue(source.readInt());
            String image = source.readString();
            // A list written as null by writeStringList comes back as null here, so isDeepLink
            // then falls back to matching the id.
            ArrayList<String> deepLinks = source.createStringArrayList();
            String userLevel = source.readString();
            int order = source.readInt();
            DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(source.readInt());

            int parentId = source.readInt();
            // Settings travel as Gson JSON text. Any null, unparsable or non-object text becomes
            // an empty object, so the constructor always gets an object to read.
            String rawJson = source.readString();
            JsonObject settings;
            if (rawJson != null) {
                try {
                    JsonElement element = JsonParser.parseString(rawJson);
                    if (element.isJsonObject()) {
                        settings = element.getAsJsonObject();
                    } else {
                        settings = new JsonObject();
                    }
                } catch (JsonSyntaxException e) {
                    settings = new JsonObject();
                }
            } else {
                settings = new JsonObject();
            }

            // Goes through the same factory as the JSON path, so a restored feature is rebuilt as
            // the subclass chosen by its type code.
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parentId, settings);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Turns one feature object from the server JSON into a Feature. Id, name, type, display type,
     * order and detail display type are required keys; image, deep links, user level, parent and
     * settings are optional and get defaults.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Feature deserialize(JsonElement json, Type itemType, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jObj = json.getAsJsonObject();
            // requireElement rejects only a missing key; a key that is present with JSON null
            // still reaches getAsInt.
            int id = requireElement(FIELD_ID, jObj).getAsInt();
            String name = requireElement(FIELD_NAME, jObj).getAsString();
            FeatureType featureType = FeatureType.getForValue(requireElement(FIELD_TYPE, jObj).getAsInt());

            // An unrecognised type code is logged but not rejected; instantiateFeature then builds
            // an UnknownFeature for it.
            if (featureType == null) {
                Log.w(TAG, "Uknown Feature Type " + requireElement(FIELD_TYPE, jObj).getAsInt() + ": " + name);
            }

            DisplayType displayType = DisplayType.getForValue(requireElement(FIELD_DISPLAY_TYPE, jObj).getAsInt());
            int order = requireElement(FIELD_ORDER, jObj).getAsInt();
            DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(requireElement(FIELD_DETAIL_DISPLAY_TYPE, jObj).getAsInt());

            JsonElement imageElem = jObj.get(FIELD_IMAGE);
            String image = null;
            if (imageElem != null && !imageElem.isJsonNull()) {
                image = imageElem.getAsString();
            }
            JsonElement deepLinkElem = jObj.get(FIELD_DEEP_LINKS);
            List<String> deepLinks;
            // Without a deep-link array the id alone becomes the single link. For example, id 42
            // gives ["42"], so isDeepLink("42") matches.
            if (deepLinkElem != null && !deepLinkElem.isJsonNull() && deepLinkElem.isJsonArray()) {
                // The anonymous TypeToken subclass keeps the generic List<String> type that plain
                // class literals would erase.
                deepLinks = context.deserialize(deepLinkElem, new TypeToken<List<String>>(){}.getType());
            } else {
                deepLinks = Collections.singletonList(String.valueOf(id));
            }
            JsonElement userLevelElem = jObj.get(FIELD_USER_LEVEL);
            String userLevel = null;
            if (userLevelElem != null && !userLevelElem.isJsonNull()) {
                userLevel = userLevelElem.getAsString();
            }
            JsonElement parentElem = jObj.get(FIELD_PARENT);
            // Parent stays 0 when the key is absent or JSON null.
            int parent = 0;
            if (parentElem != null && !parentElem.isJsonNull()) {
                parent = parentElem.getAsInt();
            }
            JsonElement settingsElem = jObj.get(FIELD_SETTINGS);
            JsonObject settings;
            // A settings value that is an array, a primitive or JSON null is replaced by an empty
            // object, so later lookups need no null check.
            if (settingsElem != null && settingsElem.isJsonObject()) {
                settings = settingsElem.getAsJsonObject();
            } else {
                settings = new JsonObject();
            }

            return instantiateFeature(id, name, featureType, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }

        @Override
        public Type getType() {
            return Feature.class;
        }

        /**
         * Returns the member or throws JsonParseException naming the missing key, which ends the
         * whole deserialization.
         */
        public static JsonElement requireElement(String member, JsonObject obj) throws JsonParseException {
            JsonElement data = obj.get(member);
            if (data == null)
                throw new JsonParseException("Missing " + member + " field in Feature");
            return data;
        }
    }

    /**
     * Maps each handled FeatureType to its subclass and passes every value through unchanged. Each
     * constructor case omits the type argument, and RSS_FEED goes through a static factory instead
     * of a constructor. A null type, and MENU_ITEM, which has no case, both reach UnknownFeature
     * at the end.
     */
    public static Feature instantiateFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
                                             List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                                             JsonObject settings) {
        Log.d(TAG, "instantiateFeature: " + id + ", " + name + ", " + (type != null ? type.name() : "null type"));

        // Switching on a null enum would throw NullPointerException, so a null type skips the
        // switch and falls through to UnknownFeature.
        if (type != null)
        switch (type) {
            case SCROLLING_CONTAINER: {
                return new ScrollingContainer(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case BUTTON_CONTAINER: {
                return new ButtonContainer(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case AUDIO_PLAYER: {
                return new AudioPlayer(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case BANNER_AD: {
                return new BannerAd(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case RSS_FEED: {
                return RssFeed.newRssFeed(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case XML_FEED: {
                return new XmlFeed(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case WEB_LINK: {
                return new WebLink(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case SPORTS_TICKER: {
                return new SportsTicker(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case TIME_FEED: {
                return new TimeFeed(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case FACEBOOK_POSTS: {
                return new FacebookPosts(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case TWITTER_POSTS: {
                return new TwitterPosts(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case INSTAGRAM: {
                return new Instagram(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case SOUNDCLOUD: {
                return new SoundCloud(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case ALARM: {
                return new Alarm(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case CALL_PHONE_NUMBER: {
                return new CallPhoneNumber(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case SEND_EMAIL: {
                return new SendEmail(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case SMS_PHONE_NUMBER: {
                return new SmsPhoneNumber(id, name, displayType, image, deepLinks, userLevel,
                    order, detailDisplayType, parent, settings);
            }
            case RECORD_AUDIO: {
                return new RecordAudio(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case QUIT: {
                return new Quit(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case RECENTLY_PLAYED: {
                return new RecentlyPlayed(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case APP_SETTINGS: {
                return new AppSettings(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case RECORD_MEDIA: {
                return new RecordMedia(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case STATIC_IMAGE: {
                return new StaticImage(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case REGISTRATION: {
                return new Registration(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case SLEEP_TIMER: {
                return new SleepTimer(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case LOCATION_DIRECTORY: {
                return new LocationDirectory(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            }
            case MENU_BUTTON: {
                return new MenuButton(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case HOME_BUTTON: {
                return new HomeButton(id, name, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
            }
            case TAB_CONTAINER: {
                return new TabContainer(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            }
            case FORM_TO_EMAIL: {
                return new FormToEmail(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            }
        }

        // Unlike the subclasses above, UnknownFeature receives the raw type, including null.
        return new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order,
            detailDisplayType, parent, settings);
    }

    public static final String TAG = "Feature";

    /**
     * Public final fields set once in the constructor. _colors, _showTitle and _titleAlignStart
     * are derived from _settings rather than passed in.
     */
    public final int _id;
    public final String _name;
    public final FeatureType _type;
    public final DisplayType _displayType;
    public final String _image;
    public final List<String> _deepLinks;
    public final String _userLevel;
    public final int _order;
    public final DetailDisplayType _detailDisplayType;
    public final int _parent;
    public final FeatureColors _colors;
    public final JsonObject _settings;

    /**
     * JSON keys read by FeatureDeserializer.
     */
    private static final String FIELD_ID = "feature_id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "feature_type";
    private static final String FIELD_DISPLAY_TYPE = "display_type";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_DEEP_LINKS = "deep_links";
    private static final String FIELD_USER_LEVEL = "user_level";
    private static final String FIELD_ORDER = "display_order";
    private static final String FIELD_DETAIL_DISPLAY_TYPE = "detail_display_type";
    private static final String FIELD_PARENT = "parent_id";
    private static final String FIELD_SETTINGS = "settings";
    /**
     * Fixed settings keys read only by getSettingStateListDrawable.
     */
    private static final String FILED_COLOR_DEFAULT = "button_normal";
    private static final String FILED_COLOR_PRESSED = "button_pressed";
    private static final String FILED_COLOR_SELECTED = "button_selected";
    private static final String FILED_COLOR_DISABLED = "button_disabled";

    public Feature(int id, String name, FeatureType type, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _image = image;
        _deepLinks = deepLinks;
        _userLevel = userLevel;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;
        // Replaces null with an empty object, so _settings is never null and the getSetting*
        // helpers can call get on it directly.
        if (settings == null) settings = new JsonObject();
        _settings = settings;
        // Built from the same settings object held in _settings.
        _colors = new FeatureColors(settings);
        // These calls read _settings through an instance method, so _settings must be assigned
        // first. An absent or JSON-null key gives false.
        _showTitle = getSettingBoolean("show_title");
        _titleAlignStart = getSettingBoolean("show_title_left");
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns 0 for an absent or JSON-null key, and also for a value Gson cannot read as a number,
     * such as "abc", after logging it. An explicit 0 therefore looks the same as a missing
     * setting.
     */
    public static int getSettingInt(String setting, JsonObject settings) {
        try {
            JsonElement element = settings.get(setting);
            return element != null && !element.isJsonNull() ? element.getAsInt() : 0;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid setting int: " + setting);
            return 0;
        }
    }

    /**
     * Returns null for an absent or JSON-null key. A numeric or boolean primitive comes back as
     * its text, for example 5 as "5".
     */
    public static String getSettingString(String setting, JsonObject settings) {
        JsonElement element = settings.get(setting);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    public final boolean getSettingBoolean(String setting) {
        return getSettingBoolean(setting, _settings);
    }

    public static boolean getSettingBoolean(String setting, JsonObject settings) {
        return getSettingBoolean(setting, settings, false);
    }

    /**
     * Gson reads a string primitive with Boolean.parseBoolean, so "true" in any case gives true
     * and other text such as "yes" gives false, not the default.
     */
    public static boolean getSettingBoolean(String setting, JsonObject settings, boolean default_) {
        JsonElement element = settings.get(setting);
        return element != null && !element.isJsonNull() ? element.getAsBoolean() : default_;
    }

    /**
     * Returns null when the key is absent or holds anything other than an array.
     */
    public final JsonArray getSettingArray(String setting) {
        JsonElement element = _settings.get(setting);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public final JsonObject getSettingObject(String setting) {
        JsonElement element = _settings.get(setting);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Unlike the instance helpers, this static version also accepts a null settings object and
     * returns null for it.
     */
    public static JsonObject getSettingsObject(String setting, JsonObject settings) {
        JsonElement element = settings != null ? settings.get(setting) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Flattens a nested settings object into key-to-string pairs. It returns null when the object
     * is absent and an empty map when the object has no keys. Values that getAsString rejects are
     * logged and left out, and the other entries are kept.
     */
    public static Map<String, String> getSettingsMap(String setting, JsonObject settings) {
        JsonObject settingsObj = getSettingsObject(setting, settings);
        if (settingsObj != null) {
            Set<String> keys = settingsObj.keySet();
            // Sized to the key count up front; ArrayMap is Android's compact map for small
            // collections.
            Map<String, String> map = new ArrayMap<>(keys.size());

            for (String key : keys) {
                try {
                    String value = settingsObj.get(key).getAsString();
                    map.put(key, value);
                } catch (Exception e) {
                    Log.d(TAG, "Error getting " + key + " as string for map", e);
                }
            }

            return map;
        } else {
            return null;
        }
    }

    /**
     * Placeholder for an absent or invalid colour in getSettingColorStateList. "80000000" parses to
     * this value too, so which colours are present is kept in the has* flags, not here.
     */
    protected static final int INVALID_VALUE = Integer.MIN_VALUE;

    /**
     * Prepends '#' and parses with Color.parseColor, which accepts RRGGBB or AARRGGBB hex. For
     * example, "FF0000" gives opaque red 0xFFFF0000. A missing or unparsable value returns the
     * caller's default.
     */
    public final int getSettingColor(int default_, String setting) {
        String colorStr = getSettingString(setting, _settings);
        if (colorStr != null) {
            try {
                default_ = Color.parseColor("#" + colorStr);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + colorStr);
            }
        }
        return default_;
    }

    /**
     * Builds a ColorStateList from the settings keys prefix+"normal", "disabled", "pressed" and
     * "selected". For example, prefix "text_" reads "text_normal". It returns null unless the
     * normal colour is present and valid. An invalid optional colour is logged and left out, and
     * does not fail the list.
     */
    public final ColorStateList getSettingColorStateList(String prefix) {
        String normal = getSettingString(prefix + "normal", _settings);
        if (normal == null) return null;
        final int normalColor;
        int disabledColor, pressedColor, selectedColor;
        boolean hasDisabled = false, hasPressed = false, hasSelected = false;
        try {
            normalColor = Color.parseColor("#" + normal);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid normal color: " + normal);
            return null;
        }
        // Counts the valid colours, with normal always one of them, so the arrays below are sized
        // exactly.
        int count = 1;  // normal
        String disabled = getSettingString(prefix + "disabled", _settings);
        if (disabled != null) {
            try {
                disabledColor = Color.parseColor("#" + disabled);
                count++;
                hasDisabled = true;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabled);
                disabledColor = INVALID_VALUE;
            }
        } else {
            disabledColor = INVALID_VALUE;
        }
        String pressed = getSettingString(prefix + "pressed", _settings);
        if (pressed != null) {
            try {
                pressedColor = Color.parseColor("#" + pressed);
                count++;
                hasPressed = true;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressed);
                pressedColor = INVALID_VALUE;
            }
        } else {
            pressedColor = INVALID_VALUE;
        }
        String selected = getSettingString(prefix + "selected", _settings);
        if (selected != null) {
            try {
                selectedColor = Color.parseColor("#" + selected);
                count++;
                hasSelected = true;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selected);
                selectedColor = INVALID_VALUE;
            }
        } else {
            selectedColor = INVALID_VALUE;
        }

        // Sizing is done, so count now serves as the write index.
        int[][] states = new int[count][];
        int[] colors = new int[count];
        count = 0;
        // ColorStateList uses the first entry whose states match, so the specific states go first.
        // For example, normal plus pressed gives count 2: states {{pressed},{}} with colours
        // {pressed, normal}.
        if (hasDisabled) {
            // A negated attribute matches when that state is absent, so this entry applies when
            // the view is disabled.
            states[count] = new int[] { -android.R.attr.state_enabled };
            colors[count] = disabledColor;
            count++;
        }
        if (hasPressed) {
            states[count] = new int[] { android.R.attr.state_pressed };
            colors[count] = pressedColor;
            count++;
        }
        if (hasSelected) {
            states[count] = new int[] { android.R.attr.state_selected };
            colors[count] = selectedColor;
            count++;
        }
        // An empty state set matches any state. It must come last, or it would hide every entry
        // after it.
        states[count] = new int[] { };
        colors[count] = normalColor;

        return new ColorStateList(states, colors);
    }

    public FeatureType getType() {
        return _type;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    /**
     * Returns the "show_before" setting only for INLINE_REPEATING features and 0 for every other
     * display type, or when that setting is missing.
     */
    public int getRepeatingCount() {
        if (_displayType == DisplayType.INLINE_REPEATING)
            return getSettingInt("show_before", _settings);
        else
            return 0;
    }

    /**
     * True only for INLINE_REPEATING features whose "show_once" setting reads as true.
     */
    public boolean isRepeatingOnce() {
        return _displayType == DisplayType.INLINE_REPEATING && getSettingBoolean("show_once");
    }

    public String getImage() {
        return _image;
    }

    public String getUserLevel() {
        return _userLevel;
    }

    /**
     * Returns true if this Feature matches the specified deep link.  Without a deep link list,
     * the Feature id is matched instead.
     */
    public boolean isDeepLink(String link) {
        // Exact, case-sensitive match against the list. A non-null but empty list matches nothing
        // and does not fall back to the id.
        if (_deepLinks != null) {
            return _deepLinks.contains(link);
        } else {
            return String.valueOf(_id).equals(link);
        }
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    public int getParent() {
        return _parent;
    }

    /**
     * Each subclass decides what happens when the feature is chosen.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface featureInterface);

    /**
     * The default returns null. Subclasses return a Fragment when they can be shown inside a
     * container.
     */
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureInterface, boolean isScrolling) {
        return null;
    }

    @Override
    public int compareTo(Feature another) {
        // Orders ascending by display order. Integer.compare avoids the overflow that subtracting
        // two extreme values would cause. Features with equal order compare as 0 even when equals
        // is false.
        return Integer.compare(_order, another._order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeInt(_type != null ? _type.getValue() : -1);
        dest.writeInt(_displayType != null ? _displayType.getValue() : -1);
        dest.writeString(_image);
        dest.writeStringList(_deepLinks);
        dest.writeString(_userLevel);
        dest.writeInt(_order);
        dest.writeInt(_detailDisplayType != null ? _detailDisplayType.getValue() : -1);
        dest.writeInt(_parent);
        Gson gson = new Gson();
        dest.writeString(gson.toJson(_settings));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Feature other = (Feature) obj;
        if (_detailDisplayType != other._detailDisplayType)
            return false;
        if (_displayType != other._displayType)
            return false;
        if (_id != other._id)
            return false;
        if (_image == null) {
            if (other._image != null)
                return false;
        } else if (!_image.equals(other._image))
            return false;
        if (_deepLinks == null) {
            if (other._deepLinks != null)
                return false;
        } else if (!_deepLinks.equals(other._deepLinks))
            return false;
        if (_userLevel == null) {
            if (other._userLevel != null)
                return false;
        } else if (!_userLevel.equals(other._userLevel))
            return false;
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;
        if (_order != other._order)
            return false;
        if (_parent != other._parent)
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        return _type == other._type;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_detailDisplayType == null) ? 0 : _detailDisplayType.hashCode());
        result = prime * result + ((_displayType == null) ? 0 : _displayType.hashCode());
        result = prime * result + _id;
        result = prime * result + ((_image == null) ? 0 : _image.hashCode());
        result = prime * result + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        result = prime * result + ((_userLevel == null) ? 0 : _userLevel.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + _order;
        result = prime * result + _parent;
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }

    /**
     * Numeric feature codes as they appear in the JSON "feature_type" and in parcels. The values
     * skip 23, 27 and 29, and MENU_ITEM at 10000 has no case in instantiateFeature.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        SCROLLING_CONTAINER(1),
        BUTTON_CONTAINER(2),
        AUDIO_PLAYER(3),
        BANNER_AD(4),
        RSS_FEED(5),
        XML_FEED(6),
        WEB_LINK(7),
        SPORTS_TICKER(8),
        TIME_FEED(9),
        FACEBOOK_POSTS(10),
        TWITTER_POSTS(11),
        INSTAGRAM(12),
        SOUNDCLOUD(13),
        ALARM(14),
        CALL_PHONE_NUMBER(15),
        SEND_EMAIL(16),
        SMS_PHONE_NUMBER(17),
        RECORD_AUDIO(18),
        QUIT(19),
        RECENTLY_PLAYED(20),
        APP_SETTINGS(21),
        RECORD_MEDIA(22),
        STATIC_IMAGE(24),
        REGISTRATION(25),
        SLEEP_TIMER(26),
        LOCATION_DIRECTORY(28),
        MENU_BUTTON(30),
        HOME_BUTTON(31),
        TAB_CONTAINER(32),
        FORM_TO_EMAIL(33),
        MENU_ITEM(10000);

        /**
         * Reverse lookup from numeric code to constant, used by getForValue for both JSON and
         * parcel input.
         */
        public static final ReverseEnumMap<FeatureType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(FeatureType.class);

        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        FeatureType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Numeric codes for the JSON "display_type". INLINE_REPEATING is the only value that turns on
     * getRepeatingCount and isRepeatingOnce.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8),
        INLINE_REPEATING(9),
        BOTTOM_NAV(10);

        public static final ReverseEnumMap<DisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DisplayType.class);

        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Numeric codes for the JSON "detail_display_type". NONE is 0, unlike the other two enums,
     * which start at 1.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NONE(0),
        NORMAL(1),
        FULLSCREEN(2),
        EXTERNAL(3);

        public static final ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DetailDisplayType.class);

        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DetailDisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Final and assigned in the constructor from "show_title" and "show_title_left". Both are
     * false when the key is absent.
     */
    public final boolean _showTitle;
    public final boolean _titleAlignStart;

    public boolean showTitle() { return _showTitle; }

    public boolean titleAlignStart() { return _titleAlignStart; }

    /**
     * Builds a button background from the fixed button_* colour keys. It returns null unless
     * "button_normal" is present and valid. An invalid disabled, pressed or selected colour is
     * logged and that state is left out. As with getSettingColorStateList, the first matching
     * state wins, so the default is added last.
     */
    public final StateListDrawable getSettingStateListDrawable() {
        StateListDrawable slDrawable = new StateListDrawable();
        String keyDefault = FILED_COLOR_DEFAULT;
        String key;

        final int pressedColor, defaultColor;
        String defColor = getSettingString(keyDefault, _settings);
        if (defColor == null) {
            return null;
        }
        try {
            defaultColor = Color.parseColor("#" + defColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid normal color: " + defColor);
            return null;
        }

        key = FILED_COLOR_DISABLED;
        String disabled = getSettingString(key, _settings);
        if (disabled != null) {
            try {
                // The negated enabled attribute makes this entry apply to disabled views.
                slDrawable.addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(Color.parseColor("#" + disabled)));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabled);
            }
        }

        key = FILED_COLOR_PRESSED;
        String pressed = getSettingString(key, _settings);
        if (pressed != null) {
            try {
                pressedColor = Color.parseColor("#" + pressed);
                slDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressed);
            }
        }

        key = FILED_COLOR_SELECTED;
        String selected = getSettingString(key, _settings);
        if (selected != null) {
            try {
                slDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#" + selected)));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selected);
            }
        }

        // WILD_CARD matches every state. Added last, it supplies the default colour wherever no
        // earlier state matched.
        slDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));

        return slDrawable;
    }
}
