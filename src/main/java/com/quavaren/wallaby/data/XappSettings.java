/*
 * Holds four settings strings read by name from a Gson JsonObject through
 * Feature.getSettingString, and gives value equality over them.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class XappSettings {

    public final String apiKey;
    public final String appKey;
    public final String dfpNetwork;
    public final String dfpAdUnit;

    public XappSettings(JsonObject json) {
        this.apiKey = Feature.getSettingString("api_key", json);
        this.appKey = Feature.getSettingString("app_key", json);
        this.dfpNetwork = Feature.getSettingString("dfp_network", json);
        this.dfpAdUnit = Feature.getSettingString("dfp_adunit", json);
    }

    /**
     * Equal only for the exact same class with all four strings equal, where two nulls count as
     * equal and null never equals a non-null value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XappSettings that = (XappSettings) o;
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null)
            return false;
        return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;
    }

    @Override
    public int hashCode() {
        int result = apiKey != null ? apiKey.hashCode() : 0;
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
        result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
        return result;
    }
}
