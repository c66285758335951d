/*
 * Contract for APIs that build a RegistrationClient from the host activity, a feature provider and
 * the Registration feature.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * An API that signs users in; the host gets one client from it for the registration feature.
 */
public interface RegistrationApi {
    RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration);
}
