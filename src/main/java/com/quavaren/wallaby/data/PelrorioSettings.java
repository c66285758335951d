/*
 * Reads the four string settings for a Pelrorio ad from a Gson object and carries a limit
 * alongside them.
 */
package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

public class PelrorioSettings {

    public final String siteId;
    public final String playerId;
    public final String region;
    public final String adType;
    public final int limit;

    public PelrorioSettings(@NonNull final JsonObject settings) {
        // Takes the limit from the same settings object. Preroll uses the other constructor
        // instead and passes its own top-level limit.
        this(settings, Feature.getSettingInt("limit", settings));
    }

    public PelrorioSettings(final JsonObject settings, final int limit) {
        this.siteId = Feature.getSettingString("siteID", settings);
        this.playerId = Feature.getSettingString("playerID", settings);
        this.region = Feature.getSettingString("region", settings);
        this.adType = Feature.getSettingString("adtype", settings);
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PelrorioSettings that = (PelrorioSettings) o;
        // limit is not compared, and hashCode leaves it out too, so two instances that differ only
        // in limit are equal.
        return Objects.equals(siteId, that.siteId) && Objects.equals(playerId, that.playerId) && Objects.equals(region, that.region) && Objects.equals(adType, that.adType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, playerId, region, adType);
    }

    @NonNull
    @Override
    public String toString() {
        return "PelrorioSettings{" +
                "siteId='" + siteId + '\'' +
                ", playerId='" + playerId + '\'' +
                ", region='" + region + '\'' +
                ", adType='" + adType + '\'' +
                ", limit=" + limit +
                '}';
    }
}
