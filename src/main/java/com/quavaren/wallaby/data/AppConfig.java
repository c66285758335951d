/*
 * Holds the app's downloaded configuration: a status code, display settings, a list of features
 * and a list of APIs. The nested AppConfigRequest parses it from JSON, and the class is passed
 * between Android components as a Parcelable. After a network parse, the request drops one
 * provider's banner ads and any unknown APIs, then sorts the features. filterFeatures then builds
 * a per-user subset, which most feature lookups prefer over the full list once it exists. Lookups
 * such as getHomeFeature, getMenuItems and getFeatureForLink scan that list in order and return
 * the first or all matches. The nested Settings class carries display and assistant options and
 * parcels itself field by field.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.UnknownApi;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.feature.VoiceMenuItem;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.Objects;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppConfig implements Parcelable {
    public int _status;
    public Settings _settings;
    public ArrayList<Feature> _features;
    /**
     * Subset of _features visible to the current user, built by filterFeatures. It is null until
     * then, and lookups fall back to _features. It is left out of equals, hashCode and parceling,
     * so it must be rebuilt after a config is unparcelled.
     */
    public ArrayList _filteredFeatures;
    public ArrayList<Api> _apis;

    /**
     * Rebuilds _filteredFeatures in place, reusing the existing list object, so anyone holding it
     * sees the new contents. With no client, only features with a null or empty user level pass.
     * With a client, the choice is left entirely to isFeatureAvailable, so even open features can
     * be excluded. Example: features A (no level) and B (level "gold") with a null client give
     * [A].
     */
    public void filterFeatures(RegistrationClient client) {
        if (_filteredFeatures == null) {
            _filteredFeatures = new ArrayList<>(_features.size());
        } else {
            _filteredFeatures.clear();
        }

        for (Feature feature : _features) {
            //Add features with no user levels (which everyone is allowed to view) and
            //all features that are explicitly allowed by the user if they are registered
            if ((client == null && TextUtils.isEmpty(feature.getUserLevel()))
                    || (client != null && client.isFeatureAvailable(feature))) {
                _filteredFeatures.add(feature);
            }
        }
    }

    /**
     * Returns the first API whose type is the same enum value. It returns null when none match or
     * the list is absent; the order in _apis decides between duplicates.
     */
    public Api getApiOfType(final ApiType type) {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api.getType() == type) {
                    return api;
                }
            }
        }

        return null;
    }

    public ArrayList<Api> getApis() {
        return _apis;
    }

    public AutoSettings getAutoSettings() {
        return _settings != null ? _settings.auto : null;
    }

    /**
     * Returns the first BOTTOM_NAV feature in the filtered list if one has been built, otherwise
     * in the full list, or null if there is none.
     */
    public Feature getBottomNavFeature() {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features != null) {
            for (Object item : features) {
                Feature feature = (Feature) item;
                if (feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) {
                    return feature;
                }
            }
        }

        return null;
    }

    public Facebook getFacebookApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Facebook) {
                    return (Facebook) api;
                }
            }
        }

        return null;
    }

    /**
     * Asks each feature in order whether it handles the link and returns the first that does. The
     * literal "home" falls back to the HOME_SCREEN feature only when no feature claims it, and
     * that fallback can itself be null.
     */
    public Feature getFeatureForLink(final String link) {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features != null) {
            for (Object item : features) {
                Feature feature = (Feature) item;
                if (feature.isDeepLink(link)) {
                    return feature;
                }
            }
        }

        return "home".equals(link) ? getHomeFeature() : null;
    }

    /**
     * Always returns a new list, empty rather than null when there are no features, so callers may
     * change it freely.
     */
    public ArrayList<Feature> getFeaturesOfType(final Feature.FeatureType type) {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features == null) {
            return new ArrayList<>(0);
        }

        ArrayList<Feature> results = new ArrayList<>(features.size());
        for (Object item : features) {
            Feature feature = (Feature) item;
            if (feature.getType() == type) {
                results.add(feature);
            }
        }

        return results;
    }

    /**
     * Works like getFeaturesOfType but matches the parent number. Example: parent 0 returns every
     * feature whose getParent() is 0, in list order.
     */
    public ArrayList<Feature> getFeaturesWithParent(final int parent) {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features == null) {
            return new ArrayList<>(0);
        }

        ArrayList<Feature> results = new ArrayList<>(features.size());
        for (Object item : features) {
            Feature feature = (Feature) item;
            if (feature.getParent() == parent) {
                results.add(feature);
            }
        }

        return results;
    }

    public Feature getHomeFeature() {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features != null) {
            for (Object item : features) {
                Feature feature = (Feature) item;
                if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    return feature;
                }
            }
        }

        return null;
    }

    /**
     * Builds the menu from MENU_ITEM and HOME_SCREEN features in list order, optionally adding one
     * voice entry. Example: features [menu M1, bottom-nav B, home H], isFeatureTop true, assistant
     * on with name "Ask" and location "top" give [Ask, M1, H]. Any other location, including null,
     * gives [M1, H, Ask], and isFeatureTop false gives [M1, H].
     */
    public ArrayList<Feature> getMenuItems(final boolean isFeatureTop) {
        List features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features == null) {
            //Without features, the menu holds only the google assistant item, if it is shown
            if (isFeatureTop && _settings.googleAssistant &&
                    _settings.googleAssistantName != null && !_settings.googleAssistantName.isEmpty()) {
                ArrayList<Feature> results = new ArrayList<>(1);
                results.add(new VoiceMenuItem(_settings.googleAssistantName));
                return results;
            } else {
                return new ArrayList<>(0);
            }
        }

        // The google assistant item is shown only if requested, enabled and named.
        // It goes first if its location is "top", otherwise last.
        boolean hasGoogle = isFeatureTop && _settings.googleAssistant && _settings.googleAssistantName != null &&
                !_settings.googleAssistantName.isEmpty();
        boolean googleFirst = hasGoogle && "top".equals(_settings.googleAssistantLocation);
        boolean googleLast = hasGoogle && !googleFirst;

        // The extra slot leaves room for the single voice entry.
        ArrayList<Feature> results = new ArrayList<>(features.size() + 1);
        if (googleFirst) {
            results.add(new VoiceMenuItem(_settings.googleAssistantName));
        }

        for (Object item : features) {
            Feature feature = (Feature) item;
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM ||
                    feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                results.add(feature);
            }
        }

        if (googleLast) {
            results.add(new VoiceMenuItem(_settings.googleAssistantName));
        }

        return results;
    }

    /**
     * Returns the first API that is a RegistrationApi instance, matched by class rather than by
     * ApiType.
     */
    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi) {
                    return (RegistrationApi) api;
                }
            }
        }

        return null;
    }

    /**
     * Scans _features rather than the filtered list, so the registration feature is found even
     * when the current user's filter would hide it.
     */
    public Registration getRegistrationFeature() {
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature instanceof Registration) {
                    return (Registration) feature;
                }
            }
        }

        return null;
    }

    public Settings getSettings() {
        return _settings;
    }

    public int getStatus() {
        return _status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares APIs, features, settings and status; _filteredFeatures is ignored, so configs
     * filtered for different users still compare equal. List equality relies on the element
     * classes' own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        AppConfig other = (AppConfig) o;
        if (_apis == null) {
            if (other._apis != null)
                return false;
        } else if (other._apis == null || _apis.size() != other._apis.size() || !_apis.equals(other._apis))
            return false;
        if (_features == null) {
            if (other._features != null)
                return false;
        } else if (other._features == null || _features.size() != other._features.size()
                || !_features.equals(other._features))
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        if (_status != other._status)
            return false;
        return true;
    }

    /**
     * Combines the same four fields as equals using the 31-multiplier scheme, so equal configs get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_apis == null) ? 0 : _apis.hashCode());
        result = prime * result + ((_features == null) ? 0 : _features.hashCode());
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + _status;
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: status, settings, features,
     * then APIs as a string. Changing one side without the other misreads every later field.
     * _filteredFeatures stays null after reading.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            AppConfig config = new AppConfig();
            config._status = in.readInt();
            config._settings = in.readParcelable(AppConfig.class.getClassLoader());
            config._features = in.createTypedArrayList(Feature.CREATOR);
            // APIs travel as JSON text through Api's converter rather than as Parcelables,
            // mirroring Api.toJsonString in writeToParcel.
            config._apis = Api.fromJsonString(in.readString());
            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    /**
     * True if any visible audio player stream has an Pelrorio preroll, or any audio RSS feed
     * has Pelrorio settings.
     */
    public boolean isPelrorioEnabled() {
        // Uses the filtered list when present, so features hidden from the user don't count. It
        // returns on the first hit, and a null stream list or a null preroll is skipped.
        List features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features != null) {
            for (Object item : features) {
                Feature f = (Feature) item;

                if (f instanceof AudioPlayer) {
                    List<Stream> streams = ((AudioPlayer) f).getStreams();
                    if (streams != null) {
                        for (Stream stream : streams) {
                            if (stream.getPreroll() != null && stream.getPreroll().isPelrorio()) {
                                return true;
                            }
                        }
                    }
                } else if (f instanceof AudioRssFeed) {
                    AudioRssFeed rss = (AudioRssFeed) f;

                    if (rss.getPelrorioSettings() != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Writes status, settings, the typed feature list and the API JSON in the order CREATOR reads
     * them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        dest.writeParcelable(_settings, flags);
        dest.writeTypedList(_features);
        dest.writeString(Api.toJsonString(_apis));
    }

    /**
     * GET request whose body Gson parses into an AppConfig. Two custom deserializers turn feature
     * and API entries into the matching Feature and Api subclasses.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {
        public AppConfigRequest(final String url, final AuthRequest.AuthInfo authInfo,
                                final Response.Listener<AppConfig> listener,
                                final Response.ErrorListener errorListener) {
            super(AppConfig.class, Arrays.asList(new GsonCustomDeserializer[]{new Feature.FeatureDeserializer(),
                    new Api.ApiGsonConverter()}), authInfo, Method.GET, url, null,
                    listener, errorListener);
        }

        /**
         * Rebuilds a 200 response from the Volley cache entry keyed by this request's URL and
         * parses it. It calls the superclass parser directly, so only sorting happens here;
         * banner-ad and unknown-API removal happen only in parseNetworkResponse. Returns null on a
         * cache miss or when parsing gives no result.
         */
        public AppConfig loadFromCache(final Cache cache) {
            final Cache.Entry entry = cache.get(getUrl());

            if (entry != null) {
                NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false,
                        0, entry.allResponseHeaders);
                AppConfig appConfig = super.parseNetworkResponse(response).result;
                if (appConfig != null) {
                    // Uses Feature's natural ordering, matching the order a network load produces.
                    Collections.sort(appConfig._features);
                    return appConfig;
                }
            }

            return null;
        }

        @Override
        public final Response<AppConfig> parseNetworkResponse(final NetworkResponse response) {
            Response<AppConfig> configResponse = super.parseNetworkResponse(response);

            if (configResponse.result != null && configResponse.result._features != null) {
                if (configResponse.result._features != null && !configResponse.result._features.isEmpty()) {
                    //Remove all OpenX banner ads
                    Iterator<Feature> iterator = configResponse.result._features.iterator();
                    while (iterator.hasNext()) {
                        Feature feature = iterator.next();
                        if (feature instanceof BannerAd && ((BannerAd) feature).getAdProvider() == BannerAd.AdProvider.OPEN_X) {
                            iterator.remove();
                        }
                    }
                }

                if (configResponse.result._apis != null && !configResponse.result._apis.isEmpty()) {
                    //Remove all unknown APIs
                    Iterator<Api> iterator = configResponse.result._apis.iterator();
                    while (iterator.hasNext()) {
                        Api api = iterator.next();
                        if (api instanceof UnknownApi) {
                            iterator.remove();
                        }
                    }
                }

                // Sorting comes after removal, so the order covers only kept features and uses
                // Feature's natural ordering.
                Collections.sort(configResponse.result._features);
            }

            return configResponse;
        }
    }

    /**
     * Display and behaviour options from the config. getMenuItems reads googleAssistant,
     * googleAssistantName and googleAssistantLocation, and equals and hashCode cover every field.
     */
    public static class Settings implements Parcelable {
        public boolean tallHeader;
        public String header;
        public String headerSecond;
        public boolean hideHeaderLine;
        public String logo;
        public String menuColor;
        public String menuText;
        public boolean menuLight;
        public String mainColor;
        public String mainText;
        public boolean mainLight;
        public boolean weather;
        public String storeUrl;
        public boolean celsius;
        public boolean sleepTimer;
        public AutoSettings auto;
        public SplashAdSettings splashAd;
        public boolean menuFullScreen;
        public boolean noTopMenu;
        public boolean googleAssistant;
        public String googleAssistantLocation;
        public String googleAssistantName;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Settings settings = (Settings) o;
            return menuLight == settings.menuLight &&
                    mainLight == settings.mainLight &&
                    weather == settings.weather &&
                    celsius == settings.celsius &&
                    sleepTimer == settings.sleepTimer &&
                    menuFullScreen == settings.menuFullScreen &&
                    noTopMenu == settings.noTopMenu &&
                    googleAssistant == settings.googleAssistant &&
                    tallHeader == settings.tallHeader &&
                    hideHeaderLine == settings.hideHeaderLine &&
                    Objects.equals(header, settings.header) &&
                    Objects.equals(headerSecond, settings.headerSecond) &&
                    Objects.equals(logo, settings.logo) &&
                    Objects.equals(menuColor, settings.menuColor) &&
                    Objects.equals(menuText, settings.menuText) &&
                    Objects.equals(mainColor, settings.mainColor) &&
                    Objects.equals(mainText, settings.mainText) &&
                    Objects.equals(storeUrl, settings.storeUrl) &&
                    Objects.equals(auto, settings.auto) &&
                    Objects.equals(splashAd, settings.splashAd) &&
                    Objects.equals(googleAssistantLocation, settings.googleAssistantLocation) &&
                    Objects.equals(googleAssistantName, settings.googleAssistantName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tallHeader, header, headerSecond, hideHeaderLine, logo, menuColor,
                    menuText, menuLight, mainColor, mainText, mainLight, weather, storeUrl, celsius,
                    sleepTimer, auto, splashAd, menuFullScreen, noTopMenu, googleAssistant,
                    googleAssistantLocation, googleAssistantName);
        }

        /**
         * Booleans are stored as one byte each, 1 for true and 0 for false. auto and splashAd are
         * nested Parcelables loaded with this app's class loader. Every field must be read in the
         * same order writeToParcel writes it.
         */
        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel in) {
                Settings settings = new Settings();
                settings.tallHeader = in.readByte() == 1;
                settings.header = in.readString();
                settings.headerSecond = in.readString();
                settings.hideHeaderLine = in.readByte() == 1;
                settings.logo = in.readString();
                settings.menuColor = in.readString();
                settings.menuText = in.readString();
                settings.menuLight = in.readByte() == 1;
                settings.mainColor = in.readString();
                settings.mainText = in.readString();
                settings.mainLight = in.readByte() == 1;
                settings.weather = in.readByte() == 1;
                settings.storeUrl = in.readString();
                settings.celsius = in.readByte() == 1;
                settings.sleepTimer = in.readByte() == 1;
                settings.auto = in.readParcelable(AppConfig.class.getClassLoader());
                settings.splashAd = in.readParcelable(AppConfig.class.getClassLoader());
                settings.menuFullScreen = in.readByte() == 1;
                settings.noTopMenu = in.readByte() == 1;
                settings.googleAssistant = in.readByte() == 1;
                settings.googleAssistantLocation = in.readString();
                settings.googleAssistantName = in.readString();
                return settings;
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match createFromParcel field for field; adding a field means
            // adding it at the same position on both sides.
            dest.writeByte((byte) (tallHeader ? 1 : 0));
            dest.writeString(header);
            dest.writeString(headerSecond);
            dest.writeByte((byte) (hideHeaderLine ? 1 : 0));
            dest.writeString(logo);
            dest.writeString(menuColor);
            dest.writeString(menuText);
            dest.writeByte((byte) (menuLight ? 1 : 0));
            dest.writeString(mainColor);
            dest.writeString(mainText);
            dest.writeByte((byte) (mainLight ? 1 : 0));
            dest.writeByte((byte) (weather ? 1 : 0));
            dest.writeString(storeUrl);
            dest.writeByte((byte) (celsius ? 1 : 0));
            dest.writeByte((byte) (sleepTimer ? 1 : 0));
            dest.writeParcelable(auto, flags);
            dest.writeParcelable(splashAd, flags);
            dest.writeByte((byte) (menuFullScreen ? 1 : 0));
            dest.writeByte((byte) (noTopMenu ? 1 : 0));
            dest.writeByte((byte) (googleAssistant ? 1 : 0));
            dest.writeString(googleAssistantLocation);
            dest.writeString(googleAssistantName);
        }
    }
}
