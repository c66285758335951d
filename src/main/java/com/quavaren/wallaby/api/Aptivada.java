/*
 * Reads the Aptivada registration settings once at construction and hands them to a new
 * AptivadaClient each time a registration client is requested.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.AptivadaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

import java.util.ArrayList;
import java.util.Locale;

public class Aptivada extends Api implements RegistrationApi {
    public final String apiKey;
    public final String accountId;
    public final String regAttributeKey;
    public final String regAttributeValue;
    public final ArrayList<String> domains;
    public final boolean showOnLaunch;

    public Aptivada(final JsonObject settings) {
        super(ApiType.APTIVADA, settings);
        apiKey = getSettingString("api_key");
        accountId = getSettingString("account_id");
        regAttributeKey = getSettingString("reg_attr_key");
        regAttributeValue = getSettingString("reg_attr_value");
        // show_on_launch defaults to true when absent.
        showOnLaunch = getSettingsBoolean("show_on_launch", true);

        String domainList = getSettingString("domains");
        if (domainList != null && !domainList.isEmpty()) {
            // Splits on a comma followed by at least one whitespace character, then trims and
            // lowercases each entry: "Foo.com, bar.COM" gives [foo.com, bar.com], while
            // "a.com,b.com" stays one entry.
            final String[] splitDomains = domainList.split(",\\s+");
            domains = new ArrayList<>(splitDomains.length);
            for (final String d : splitDomains) {
                domains.add(d.trim().toLowerCase(Locale.US));
            }
        } else {
            // A missing or empty domains setting leaves the list null rather than empty, and the
            // client receives that null.
            domains = null;
        }
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration) {
        return new AptivadaClient(activity, provider, registration, apiKey, accountId, regAttributeKey, regAttributeValue, domains, showOnLaunch);
    }
}
