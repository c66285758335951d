/*
 * Immutable body describing one device for registration, serialized with Moshi; @Json maps the
 * camelCase fields to snake_case keys such as app_id and device_id. toString lists every field for
 * logging.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class DeviceRegistration {

    /**
     * Final and initialized here, so every instance reports "android" as its platform.
     */
    public final String platform = "android";

    @Json(name = "app_id")
    public final String appId;
    @Json(name = "app_version")
    public final String appVersion;
    public final String token;
    @Json(name = "device_id")
    public final String deviceId;
    @Json(name = "device_type")
    public final String deviceType;

    public DeviceRegistration( String appId, String appVersion, String token, String deviceId, String deviceType) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "DeviceRegistration{" +
                "platform='" + platform + '\'' +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", token='" + token + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }

}
