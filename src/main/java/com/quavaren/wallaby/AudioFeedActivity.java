/*
 * Shows an audio RSS feed as a player fragment above a horizontal scroller fragment. createIntent
 * parks the item list on the application object and puts only the feature and selected index in
 * the intent; onCreate takes the list back, clears that slot, checks the input, then sets up
 * analytics, registration, the toolbar and the background color. It then finds or adds both
 * fragments and links each to the other. Push, advertising-id and Volley calls are passed to the
 * application, and feature navigation opens FragmentContainerActivity, while several host
 * callbacks do nothing here.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider, ShareProvider, EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider {

    public Toolbar _toolbar;
    public AnalyticsUtil _analyticsUtil;
    public RequestQueue _requestQueue;
    public ImageLoader _imageLoader;
    public AppConfig _appConfig;
    public SharedPreferences _sharedPreferences;
    public ShareUtil _shareUtil;

    public RegistrationClient _registrationClient;

    private ArrayList<FeedItem> _items;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull AudioRssFeed feature, @NonNull ArrayList<FeedItem> items, int selectedIndex) {
        final WallabyCommonApplication application = (WallabyCommonApplication) context.getApplicationContext();
        application.setAudioRssFeedItems(items);
        Intent intent = new Intent(context, AudioFeedActivity.class);
        Bundle sourceData = new Bundle(2);
        sourceData.putParcelable("com.quavaren.wallaby.Feature", feature);
        sourceData.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
        intent.putExtra("com.quavaren.wallaby.Items", sourceData);
        return intent;
    }

    @Override
    public void shareItem(@NonNull Shareable shareable) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_feed);
        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        final Bundle extras = getIntent().getBundleExtra("com.quavaren.wallaby.Items");
        if (extras == null) {
            finish();
            return;
        }

        // The bundle's class loader is set before reading, so the parcelled feature can be rebuilt
        // from its own class.
        extras.setClassLoader(AudioRssFeed.class.getClassLoader());
        final AudioRssFeed feature = extras.getParcelable("com.quavaren.wallaby.Feature");

        extras.setClassLoader(FeedItem.class.getClassLoader());
        final WallabyCommonApplication application = ((WallabyCommonApplication) getApplication());
        // The list is taken and the application slot is cleared right away, so it is read only
        // once; on a configuration change recreate it is carried over as the retained instance.
        ArrayList<FeedItem> items = application.getAudioRssFeedItems();
        application.setAudioRssFeedItems(null);
        if (items == null) {
            items = (ArrayList<FeedItem>) getLastCustomNonConfigurationInstance();
        }
        _items = items;
        // A missing index falls back to 0, the first item.
        int selectedIndex = extras.getInt("com.quavaren.wallaby.SelectedIndex", 0);

        if (feature == null || items == null || items.size() == 0) {
            Toast.makeText(this, R.string.alert_weather_data_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An index past the end is moved to the last item; for example, with 3 items an index of 5
        // becomes 2.
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Volley must be set up before the toolbar is configured, because configureToolbar
        // receives _imageLoader.
        initializeVolley();
        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        // Analytics is created and initialized here so that onResume and logEvent have an instance
        // to call.
        _analyticsUtil.initialize(_sharedPreferences, false);

        // Without an app config there is no registration API, and the settings fallback branch
        // below configures the toolbar.
        RegistrationApi registrationApi = _appConfig != null ? _appConfig.getRegistrationApi() : null;
        if (registrationApi != null) {
            Registration registration = _appConfig.getRegistrationFeature();
            if (registration != null) {
                _registrationClient = registrationApi.getClient(this, this, registration);
            }
        }
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }

        View contentLayout = findViewById(R.id.audio_feed_content);
        // The feature's background color is applied to the content area, and getColorOrDefault
        // supplies white when the feature gives none.
        Integer background = feature.getColors().getBackground();
        contentLayout.setBackgroundColor(FeatureColors.getColorOrDefault(background, Color.WHITE));

        // get fragments from manager
        FragmentManager manager = getSupportFragmentManager();
        // After a recreate, the fragment manager restores both fragments, so these lookups find
        // them and only missing fragments are added, which prevents duplicates.
        AudioFeedPlayerFragment playerFragment = (AudioFeedPlayerFragment) manager.findFragmentById(R.id.audio_feed_player_fragment);
        AudioFeedScrollerFragment scrollerFragment = (AudioFeedScrollerFragment) manager.findFragmentById(R.id.audio_feed_scroller_fragment);

        // create if needed
        FragmentTransaction transaction = manager.beginTransaction();
        if (playerFragment == null) {
            playerFragment = AudioFeedPlayerFragment.newInstance(feature, items, selectedIndex, true, true);
            transaction.add(R.id.audio_feed_player_fragment, playerFragment);
        }
        if (scrollerFragment == null) {
            scrollerFragment = AudioFeedScrollerFragment.newInstance(feature.getColors());
            transaction.add(R.id.audio_feed_scroller_fragment, scrollerFragment);
        }
        // The commit runs later, but the links below use the instances directly, so they do not
        // wait for it.
        transaction.commit();

        // The cross-links are plain references that are not saved with fragment state, so they are
        // set again on every onCreate, including after a recreate.
        playerFragment.setScrollerFragment(scrollerFragment);
        scrollerFragment.setPlayerFragment(playerFragment);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return _items;
    }

    @Override
    public final void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);
    }

    @Override
    public final void onStop() {
        super.onStop();
        _analyticsUtil.onStop();
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // Returns false when the application does not implement PushManagerInterface.
        return getApplication() instanceof  PushManagerInterface && ((PushManagerInterface)getApplication()).isPushMessagingEnabled();
    }

    @Override
    public boolean hasPushMessaging() {
        return getApplication() instanceof  PushManagerInterface && ((PushManagerInterface)getApplication()).getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // When the application has no push manager, the call is ignored.
        if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface)getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public void logEvent(@NonNull EventType eventType, String... data) {
        // The null check covers calls made before analytics is set up, for example when onCreate
        // finished early.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, data);
        }
    }

    public final void initializeVolley() {
        // Each Volley object is fetched from the application only once, and the cast requires the
        // application to implement VolleyProvider.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider)getApplication()).getImageLoader();
        }
    }

    @Override
    @Nullable
    public String getStoreUrl() {
        // Without an app config there is no store URL, and null is returned.
        if (_appConfig == null) {
            return null;
        }
        return _appConfig.getSettings().storeUrl;
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        // Without an app config the default unit is not Celsius.
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @NonNull
    @Override
    public RequestQueue getRequestQueue() {
        // Sets up Volley on demand, so a fragment asking before onCreate reaches initializeVolley
        // still gets a queue.
        initializeVolley();
        return _requestQueue;
    }

    @NonNull
    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        return _appConfig.getFeaturesOfType(featureType);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int i) {
        return _appConfig.getFeaturesWithParent(i);
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment featureFragment) {
        // Feature fragments are not embedded here. Only the fragment's class name and arguments go
        // to FragmentContainerActivity, which builds its own instance, so this fragment object is
        // not shown.
        startActivity(FragmentContainerActivity.createIntent(this, featureFragment.getClass().getName(), featureFragment.getArguments()));
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment) {
        // Same route as showFeatureFragment: the fragment opens in a new container activity.
        startActivity(FragmentContainerActivity.createIntent(this, featureFragment.getClass().getName(), featureFragment.getArguments()));
    }

    @Override
    public void showFeatureContentFragment(Fragment sourceFragment, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment) {
        // The source fragment does not change the route; the content still opens in a new
        // container activity.
        startActivity(FragmentContainerActivity.createIntent(this, featureFragment.getClass().getName(), featureFragment.getArguments()));
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // The dialog is attached to this activity's fragment manager under the "dialog feature"
        // tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showHome() {
        // Navigates up to the parent activity declared for this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void quit() {
        finish();
    }

    @Override
    public void showActionsDialog() {

    }

    @Override
    public boolean isSplashAdComplete(Runnable showNextSplashRunnable) {
        // Always reports false.
        return false;
    }

    @Override
    public void showWebsite(String url, int title, int options) {
        // When a registration client exists, it may rewrite the URL through processWebLink;
        // otherwise the URL is passed on unchanged.
        RegistrationClient client = getRegistrationClient();
        final String processedUrl = client != null ? client.processWebLink(url) : url;

        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(), WebLinkFragment.createArguments(processedUrl, options, title)));
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public int getContentAreaHeight() {
        // Always reports 0.
        return 0;
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        // do nothing; no menu
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        // do nothing; no menu
    }

    @Override
    public void onUserLevelChanged() {
    }

    @Override
    public Api getApiOfType(ApiType apiType) {
        // The push manager is null when the application does not implement PushManagerInterface,
        // and ApiType.getApiOfType receives it that way.
        final PushManagerInterface pushManager = (getApplication() instanceof  PushManagerInterface) ? (PushManagerInterface) getApplication() : null;
        return ApiType.getApiOfType(apiType, _appConfig, pushManager);
    }

    @Override
    public void loginStarted() {
        // do nothing for now
    }

    @Override
    public void loginFinished(boolean b) {
        // do nothing for now
    }

    @Override
    public void onSessionStarted(boolean authenticated) {
        // do nothing for now
    }

    @Override
    public void onSessionError(String message) {
        // do nothing for now
    }

    @Override
    public void showMenu() {
        // do nothing for now
    }

    @Override
    public String getAdvertisingId(boolean optimizeAdsForTracking) {
        // Returns null when the application cannot supply an advertising id.
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface)getApplication()).getAdvertisingId(optimizeAdsForTracking);
        }
        return null;
    }
    
}
