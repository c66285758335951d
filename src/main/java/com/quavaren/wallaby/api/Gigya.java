/*
 * Reads Gigya registration settings into fields at construction and passes them to a GigyaClient
 * whenever getClient is called, so each call builds a new client from the same values.
 */
package com.quavaren.wallaby.api;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Gigya extends Api implements RegistrationApi {
    public final String _key;
    public final String _secret;
    public final String _dataCenter;
    public final String _redirect;
    public final boolean _showOnLaunch;

    public Gigya(final JsonObject settings) {
        super(ApiType.GIGYA, settings);
        _key = getSettingString("api_key");
        _secret = getSettingString("api_secret");
        String dataCenter = getSettingString("data_center");
        // Both a missing and an empty data_center fall back to us1, since TextUtils.isEmpty is
        // true for null and for "".
        if (TextUtils.isEmpty(dataCenter)) {
            dataCenter = "us1";
        }
        _dataCenter = dataCenter;
        // redirect has no default and may be null.
        _redirect = getSettingString("redirect");
        // Shows on launch unless the settings set show_on_launch to false.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration) {
        return new GigyaClient(
                activity,
                provider,
                registration,
                _key,
                _secret,
                _dataCenter,
                _redirect,
                _showOnLaunch);
    }
}
