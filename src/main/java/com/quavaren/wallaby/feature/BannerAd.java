/*
 * Holds the configuration of a banner ad: the constructor reads the provider code,
 * provider-specific settings, refresh rate and height once, and the getters derive per-provider
 * values from them. GOOGLE and OPEN_X are driven by an ad unit, and GOOGLE also by targeting
 * pairs. LIVE_247 instead uses a link template filled in by getLink. Selecting the feature or
 * placing it in a container shows a BannerAdFragment for it.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {

    /**
     * Numeric provider codes as stored in the provider setting.
     */
    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        GOOGLE(1), OPEN_X(2), LIVE_247(3);

        public static final ReverseEnumMap<AdProvider, Integer> REVERSEMAP =
                new ReverseEnumMap<>(AdProvider.class);

        private final int _value;

        AdProvider(int value) {
            _value = value;
        }

        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }
    public final DetailDisplayType _contentDisplayType;
    public final AdProvider _adProvider;
    public final JsonObject _providerSettings;
    public final int _refreshRate;
    public final int _height;

    public BannerAd(int id, String name, DisplayType displayType, String icon,
                    List<String> tags, String detailTitle, int rotateInterval,
                    DetailDisplayType detailDisplayType, int detailRotateInterval, JsonObject settings) {
        super (id, name, FeatureType.BANNER_AD, displayType, icon, tags, detailTitle, rotateInterval, detailDisplayType, detailRotateInterval, settings);

        // content_display_type is stored as a numeric code and mapped through DetailDisplayType.
        _contentDisplayType = DetailDisplayType.getForValue(Feature.getSettingInt("content_display_type", _settings));
        // This can be null for an unmapped code, and getAdUnit then returns null.
        _adProvider = AdProvider.getForValue(Feature.getSettingInt("provider", _settings));
        _providerSettings = getSettingObject("provider_settings");
        _refreshRate = Feature.getSettingInt("refresh_rate", _settings);
        _height = Feature.getSettingInt("height", _settings);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    /**
     * GOOGLE and OPEN_X both read ad_unit from provider_settings; LIVE_247 has no ad unit and gets
     * null.
     */
    public String getAdUnit() {
        if (_adProvider == null) {
            return null;
        }
        switch (_adProvider) {
            case GOOGLE:
                return Feature.getSettingString("ad_unit", _providerSettings);
            case OPEN_X:
                return Feature.getSettingString("ad_unit", _providerSettings);
            default:
                return null;
        }
    }

    public Map<String, String> getTargeting() {
        // Targeting pairs come from provider_settings.targets for GOOGLE only; every other
        // provider gets null.
        return (_adProvider == AdProvider.GOOGLE) ? Feature.getSettingsMap("targets", _providerSettings) : null;
    }

    public int getRefreshRate() {
        return _refreshRate;
    }

    /**
     * Treats the configured height as density-independent pixels: 50 at density 2.0 gives 100
     * pixels, and at 1.5 gives 75, with the cast dropping any fraction. Without display metrics,
     * the raw value is returned.
     */
    public int getHeight(DisplayMetrics displayMetrics) {
        return (displayMetrics != null) ? (int) (_height * displayMetrics.density) : _height;
    }

    /**
     * Only LIVE_247 has a link. Every occurrence of each placeholder in full_link is replaced, so
     * a template ending r=[randomNo]&p=[simpleplatform] with timeStamp 42 becomes r=42&p=Android.
     * Returns null when full_link is absent.
     */
    public String getLink(String timeStamp, String ipAddress) {
        if (_adProvider == AdProvider.LIVE_247) {
            String link = Feature.getSettingString("full_link", _providerSettings);
            if(link != null) {
                link = link.replace("[randomNo]", timeStamp);
                link = link.replace("[ipaddress]",ipAddress);
                link = link.replace("[simpleplatform]", "Android");
            }
            return link;
        }
        return null;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean forTile) {
        return BannerAdFragment.newInstance(this);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // The EXTERNAL detail display type is rejected with a log entry; otherwise the banner
        // fragment is shown through fsi.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("BannerAd", "Banner Ad Feature cannot be used with external detail display type.");
            return;
        }
        fsi.showFeatureFragment(this, BannerAdFragment.newInstance(this));
    }
}
