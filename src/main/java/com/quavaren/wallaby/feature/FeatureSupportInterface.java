/*
 * Features get this interface in onSelected and fragmentForContainer, and they call back through
 * it rather than through their activity. They use it to show fragments, find other features, for
 * example their children by parent id, and read host-wide state.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;

/**
 * What a host activity does for the features and their fragments: showing them, looking up the
 * configured features and APIs, and the menu, splash ad, push and registration state.
 */
public interface FeatureSupportInterface {

    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type);

    /**
     * AudioPlayer passes its own id here to find the features nested under it.
     */
    ArrayList<Feature> getFeaturesWithParent(int parentId);

    Api getApiOfType(ApiType apiType);

    /**
     * Used when a feature is selected. AudioPlayer, for example, passes a new AudioPlayerFragment.
     */
    void showFeatureFragment(Feature feature, Fragment featureFragment);

    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment);

    /**
     * sourceFragment is the fragment asking; a container it sits in may show the content itself.
     */
    void showFeatureContentFragment(Fragment sourceFragment, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment);

    void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment);

    void showHome();

    void showMenu();

    void showActionsDialog();

    void showWebsite(String url, int foregroundColor, int backgroundColor);

    void quit();

    /**
     * False while a splash ad shows; the runnable then runs once it is over.
     */
    boolean isSplashAdComplete(Runnable showNextSplashRunnable);

    RegistrationClient getRegistrationClient();

    int getContentAreaHeight();

    /**
     * Match each registration with unregisterMenuChangeListener when the listener's owner goes
     * away.
     */
    void registerMenuChangeListener(MenuChangeListener menuChangeListener);

    void unregisterMenuChangeListener(MenuChangeListener menuChangeListener);

    boolean isPushMessagingEnabled();

    boolean hasPushMessaging();

    void setPushMessagingEnabled(boolean enabled);

    boolean isDefaultWeatherUnitCelcius();

    String getAdvertisingId(boolean optimizeAdsForTracking);
}
