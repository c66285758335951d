/*
 * Reads Triton loyalty registration settings at construction and passes them to a new TritonClient
 * from getClient.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyalty extends Api implements RegistrationApi {
    public final String _partnerName;
    public final String _secret;
    public final String _siteId;
    public final boolean _showOnLaunch;

    public TritonLoyalty(final JsonObject settings) {
        super(ApiType.TRITON_LOYALTY, settings);
        // Each string setting is null when its key is absent.
        _partnerName = getSettingString("partner_name");
        _secret = getSettingString("secret");
        _siteId = getSettingString("site_id");
        // show_on_launch defaults to true when the key is absent.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration) {
        // Argument order differs from field order: the site id goes before the secret here.
        return new TritonClient(
                activity,
                provider,
                registration,
                _partnerName,
                _siteId,
                _secret,
                _showOnLaunch);
    }
}
