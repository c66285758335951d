/*
 * Runs the home screen from the app config. onCreate either restores from a config the application
 * still holds or requests a new one. onResponse, also reached from onErrorResponse with a cached
 * config, builds the views, shows home, handles the launch intent and runs the splash ad. When the
 * ad ends, onSplashAdComplete starts the registration session once, guarded by _started.
 * showFeatureFragment puts features in the content area and clears the back stack;
 * showFeatureContentFragment stacks content so Back can remove it. Most methods read _appConfig
 * and the views, so they expect setupViews to have run.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.api.ResolvableApiException;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.quavaren.wallaby.databinding.ActivityMainBinding;
import com.quavaren.wallaby.databinding.ActivityMainFullMenuBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ActionsExtractor;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

/**
 * The app's home screen. It loads the app config, builds the menu (a drawer, or a full-screen
 * menu), shows the home feature, runs the splash ad, starts the registration session, and hosts
 * every feature fragment in its content area.
 */
public abstract class MainCommonActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider, BackButtonInterceptorInterface,
        PlayServicesSupportProvider, Response.Listener<AppConfig>, Response.ErrorListener {
    private static final String TAG = "MainCommonActivity";

    /**
     * Null until onResponse or the restore path in onCreate sets it.
     */
    public AppConfig _appConfig;
    /**
     * Kept so onErrorResponse can read the cached copy of this same request.
     */
    public AppConfig.AppConfigRequest _appConfigRequest;
    public SharedPreferences _sharedPreferences;
    public AnalyticsUtil _analyticsUtil;
    public ShareUtil _shareUtil;
    /**
     * Null when the config has no registration API or no registration feature; callers check it
     * first.
     */
    public RegistrationClient _registrationClient;
    public SplashAdManager _splashAdManager;
    public DrawerLayout _drawerLayout;
    public View _menuView;
    public MenuItemAdapter _menuAdapter;
    /**
     * Set by showFeatureFragment; onBackPressed compares it by reference with the home feature.
     */
    public Feature _currentFeature;
    /**
     * True once the session start has run, and set at once on restore, so onSplashAdComplete acts
     * at most once per instance.
     */
    public boolean _started;
    public final ArrayList<MenuChangeListener> _menuChangeListeners = new ArrayList<>();
    /**
     * Used as a stack: only the last added interceptor gets Back.
     */
    public final ArrayList<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayList<>();

    /**
     * Handles links and push messages that reach this activity.
     */
    public abstract void onCheckIntent(Intent intent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        // Saved fragments need the config and the content views, so without a config the start
        // begins anew.
        super.onCreate(appConfig != null ? savedInstanceState : null);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _splashAdManager = new SplashAdManager(this);
        // Restoring with a live config: setupViews(true) rebuilds the views without adding
        // fragments again, and _started is set so the session is not started again. Neither the
        // splash ad nor the launch intent runs a second time.
        if (appConfig != null && savedInstanceState != null) {
            _appConfig = appConfig;
            _started = true;
            setupViews(true);
        } else {
            // A fresh start, or saved state with no config left: everything waits for onResponse.
            loadAppConfig();
        }
    }

    /**
     * Signs the request as the Android Auto service does; a copy of the config is kept in Volley's
     * cache for when the server can't be reached.
     */
    public final void loadAppConfig() {
        // Only versionName, versionCode and packageName are used. If the lookup of the app's own
        // package fails, the checked exception is rethrown unchecked.
        final PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.settings_config_client_key),
                getString(R.string.settings_config_client_secret), Installation.getIdentifier(this),
                getString(R.string.app_name), packageInfo.versionName,
                getString(R.string.settings_library_name), getString(R.string.settings_library_version));
        // The format gets the server, app id, package name and versionCode, in that order.
        String url = getString(R.string.settings_config_url_format, getString(R.string.settings_config_server),
                getString(R.string.settings_config_app_id), packageInfo.packageName, packageInfo.versionCode);
        _appConfigRequest = new AppConfig.AppConfigRequest(url, authInfo, this, this);
        // The tag lets onDestroy cancel this request with cancelAll(this).
        _appConfigRequest.setTag(this);
        getRequestQueue().add(_appConfigRequest);
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        // The order matters. The config goes to the application first so a later restore and
        // FragmentContainerActivity can read it. The views exist before showHome puts a fragment
        // in them. The intent is checked after home so a linked feature replaces home. The splash
        // ad comes last, over the content.
        _appConfig = appConfig;
        ((WallabyCommonApplication) getApplication()).setAppConfig(appConfig);
        setupViews(false);
        showHome();
        checkIntent(getIntent());
        showSplashAd();
    }

    /**
     * Without a fresh config the cached one is used: the request hands it over for a network
     * failure, and it is read from the cache for any other.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppConfig cached = error instanceof VolleyErrorWithCachedResponse
                ? (AppConfig) ((VolleyErrorWithCachedResponse) error).response
                : _appConfigRequest.loadFromCache(getRequestQueue().getCache());
        // A cached config goes through onResponse exactly as a fresh one would.
        if (cached != null) {
            onResponse(cached);
            return;
        }
        // With no config at all the views are never built, and _started stays false.
        Log.e(TAG, "Unable to load the app config", error);
        AlertDialogFragment.newInstance(R.string.error_loading_content, false).show(getSupportFragmentManager(), "alert");
    }

    /**
     * Builds everything from _appConfig, so it must not run before the config is set.
     */
    public final void setupViews(boolean restoring) {
        AppConfig.Settings settings = _appConfig.getSettings();
        RegistrationApi registrationApi = _appConfig.getRegistrationApi();
        Registration registration = _appConfig.getRegistrationFeature();
        // The client exists only when both parts are configured; filterFeatures gets it even when
        // it is null.
        if (registrationApi != null && registration != null) {
            _registrationClient = registrationApi.getClient(this, this, registration);
        }
        _appConfig.filterFeatures(_registrationClient);
        // Created only here, so logEvent, onResume and onStop skip analytics until the config has
        // been applied.
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // Both layouts hold the same views; only the full-screen menu has the drawer as its root.
        if (settings.menuFullScreen) {
            ActivityMainFullMenuBinding binding = ActivityMainFullMenuBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            _drawerLayout = binding.drawerLayout;
        } else {
            ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            _drawerLayout = binding.drawerLayout;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarConfigurator.configureToolbar(this, toolbar, getImageLoader(), settings);
        // Without a top menu the menu opens from a menu button feature instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!settings.noTopMenu);
        // Other screens build their header from these when the config is not at hand.
        int header = parseColor(settings.header, Color.BLACK);
        // The keys are stored under these exact names, including header_secont. The second header
        // color falls back to the header color, so without headerSecond the two match.
        _sharedPreferences.edit()
                .putInt("main_text", parseColor(settings.mainText, Color.WHITE))
                .putInt("header", header)
                .putInt("header_secont", parseColor(settings.headerSecond, header))
                .putString("logo", settings.logo)
                .putBoolean("tall_header", settings.tallHeader)
                .apply();

        // The menu text color is also passed to the weather fragment below.
        int menuText = parseColor(settings.menuText, Color.WHITE);
        _menuView = findViewById(R.id.left_drawer_container);
        _menuView.setBackgroundColor(parseColor(settings.menuColor, Color.BLACK));
        _menuAdapter = new MenuItemAdapter(this, menuText, settings.menuFullScreen);
        // onUserLevelChanged calls getMenuItems(true) again after the features are filtered again.
        _menuAdapter.setData(_appConfig.getMenuItems(true));
        ListView menuList = findViewById(R.id.left_drawer);
        menuList.setAdapter(_menuAdapter);
        // Each menu item handles its own selection; this activity serves as both the context and
        // the feature support.
        menuList.setOnItemClickListener((parent, view, position, id) -> _menuAdapter.getItem(position).onSelected(this, this));
        // The weather fragment hears when the drawer opens and closes; an empty container or
        // another fragment type is ignored.
        _drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                Fragment weather = getSupportFragmentManager().findFragmentById(R.id.menu_weather_container);
                if (weather instanceof WeatherFragment) {
                    ((WeatherFragment) weather).onOpened();
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                Fragment weather = getSupportFragmentManager().findFragmentById(R.id.menu_weather_container);
                if (weather instanceof WeatherFragment) {
                    ((WeatherFragment) weather).onClosed();
                }
            }
        });
        // The now-playing panel stays hidden until _nowPlayingReceiver gets a broadcast.
        findViewById(R.id.menu_player_container).setVisibility(View.GONE);

        Feature bottomNav = _appConfig.getBottomNavFeature();
        findViewById(R.id.menu_weather_container).setVisibility(settings.weather ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_bottom_nav).setVisibility(bottomNav != null ? View.VISIBLE : View.GONE);
        // A restored fragment manager brings these back itself.
        if (!restoring) {
            FragmentManager manager = getSupportFragmentManager();
            if (settings.weather) {
                manager.beginTransaction().replace(R.id.menu_weather_container,
                        WeatherFragment.newInstance(menuText, settings.celsius, settings.menuFullScreen)).commit();
            }
            if (bottomNav != null) {
                manager.beginTransaction().replace(R.id.main_bottom_nav, bottomNav.fragmentForContainer(this, this, false)).commit();
            }
        }
    }

    /**
     * The color comes without '#'. Example: "FF0000" parses to opaque red. null becomes "#null",
     * Color.parseColor throws IllegalArgumentException (a NumberFormatException is one too), and
     * defaultColor is returned.
     */
    public static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor('#' + color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /**
     * The start goes on when the ad is over, or at once without one.
     */
    public final void showSplashAd() {
        SplashAdSettings splashAd = _appConfig.getSettings().splashAd;
        if (splashAd == null || splashAd._type == null) {
            onSplashAdComplete();
            return;
        }
        // Set before loading, so that meanwhile isSplashAdComplete queues other splash screens
        // instead of letting them show.
        _splashAdManager.active = true;
        switch (splashAd._type) {
            case SplashAdSettings.TYPE_APP_OPEN:
                AppOpenAd.load(this, splashAd._adUnit, new AdManagerAdRequest.Builder().build(),
                        new AppOpenLoadCallback(_splashAdManager));
                break;
            case SplashAdSettings.TYPE_INTERSTITIAL:
                InterstitialAd.load(this, splashAd._adUnit, new AdManagerAdRequest.Builder().build(),
                        new InterstitialLoadCallback(_splashAdManager));
                break;
            case SplashAdSettings.TYPE_IMAGE:
            case SplashAdSettings.TYPE_WEB:
                // The preroll colors come from the home feature: white background and black
                // foreground when the feature or its colors are missing.
                FeatureColors colors = _appConfig.getHomeFeature() != null ? _appConfig.getHomeFeature().getColors() : null;
                PrerollDialogFragment dialog = PrerollDialogFragment.newInstance(splashAd._link,
                        SplashAdSettings.TYPE_IMAGE.equals(splashAd._type),
                        FeatureColors.getColorOrDefault(colors != null ? colors.getBackground() : null, Color.WHITE),
                        FeatureColors.getColorOrDefault(colors != null ? colors.getForeground() : null, Color.BLACK));
                dialog.setListener(_splashAdManager);
                _splashAdManager.prerollDialogFragment = dialog;
                _splashAdManager.webLink = splashAd._webLink;
                dialog.show(getSupportFragmentManager(), "splash");
                // A positive duration in seconds closes the dialog by itself: 5 gives a delay of
                // 5000 ms, multiplied as a long. Zero or less posts no timer.
                if (splashAd._duration > 0) {
                    _splashAdManager.handler.postDelayed(_splashAdManager.dismissRunnable, splashAd._duration * 1000L);
                }
                break;
            default:
                // An unknown type clears active again, so later isSplashAdComplete calls return
                // true, and the start goes on at once.
                _splashAdManager.active = false;
                onSplashAdComplete();
        }
    }

    /**
     * May be reported more than once for one ad; the session starts only on the first.
     */
    public void onSplashAdComplete() {
        if (_started) {
            return;
        }
        _started = true;
        if (_registrationClient != null) {
            // The session is given the content area's id.
            _registrationClient.startSession(R.id.main_fullscreen_content);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Until the config is loaded the newest intent waits for onResponse.
        if (_appConfig == null) {
            return;
        }
        // The home intent (the header logo) carries nothing else.
        if (intent.getData() == null && intent.getExtras() == null) {
            showHome();
        } else {
            checkIntent(intent);
        }
    }

    public final void checkIntent(Intent intent) {
        // The registration client sees the intent first. If it takes the intent, neither the
        // feature link nor onCheckIntent runs.
        if (_registrationClient != null && _registrationClient.handleIntent(intent)) {
            return;
        }
        Uri uri = intent.getData();
        // Example: a link with scheme "jav4-app" and host "news" opens the feature that lists
        // "news" among its links. A scheme that does not start with "jav4-" skips this step.
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("jav4-")) {
            showFeatureFromLink(uri.getHost());
        }
        // Runs for every intent the client did not take, even after a feature link was opened.
        onCheckIntent(intent);
    }

    /**
     * Opens the feature that has the link among its deep links ("home" opens the home feature).
     */
    public void showFeatureFromLink(String link) {
        // getFeatureForLink gives null for an unknown link, and then the link is only logged.
        Feature feature = _appConfig.getFeatureForLink(link);
        if (feature != null) {
            feature.onSelected(this, this);
        } else {
            Log.w(TAG, "No feature for link " + link);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the activity is visible; onStop removes the same receiver.
        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NowPlayingBroadcast.unregisterNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the config request tagged in loadAppConfig, so its response is not delivered to
        // a destroyed activity.
        getRequestQueue().cancelAll(this);
        if (_registrationClient != null) {
            _registrationClient.endSession();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_registrationClient != null) {
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The menu shows what is playing; tapping it opens the screen that plays it.
     */
    public final NowPlayingBroadcast.NowPlayingBroadcastReceiver _nowPlayingReceiver = new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {
        @Override
        public void onReceive(NowPlayingBroadcast broadcast) {
            // Before setupViews there is no content view, so broadcasts that arrive then are
            // ignored.
            View player = findViewById(R.id.menu_player_container);
            if (player == null) {
                return;
            }
            player.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.now_playing_title)).setText(broadcast.getFeature() != null ? broadcast.getFeature().getName() : null);
            ((TextView) findViewById(R.id.now_playing_description)).setText(broadcast.getPlayingText());
            ((NetworkImageView) findViewById(R.id.now_playing_image)).setImageUrl(broadcast.getImageUrl(), getImageLoader());
            // A click shows the playing feature, with the fragment the broadcast builds, through
            // showFeatureFragment, which clears the back stack.
            player.setOnClickListener(v -> showFeatureFragment(broadcast.getFeature(), broadcast.createFragment()));
        }
    };

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up button opens or closes the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (_drawerLayout.isDrawerOpen(_menuView)) {
                _drawerLayout.closeDrawer(_menuView);
            } else {
                showMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the most recently added interceptor is called, and Back stops there. Example: with
        // the drawer open and one interceptor registered, the interceptor gets the press and the
        // drawer stays open.
        if (!_backButtonInterceptors.isEmpty()) {
            _backButtonInterceptors.get(_backButtonInterceptors.size() - 1).onBackButtonIntercepted();
            return;
        }
        if (_drawerLayout != null && _drawerLayout.isDrawerOpen(_menuView)) {
            _drawerLayout.closeDrawer(_menuView);
            return;
        }
        // The registration client may take Back before any feature does.
        if (_registrationClient != null && _registrationClient.onBackPressed()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment content = manager.findFragmentById(R.id.main_fullscreen_content);
        // A feature with its own navigation goes back inside itself for as long as it can.
        if (content instanceof FeatureWithNav && ((FeatureWithNav) content).goBack()) {
            return;
        }
        // Back from another feature goes home first; back from home leaves the app.
        Feature home = _appConfig != null ? _appConfig.getHomeFeature() : null;
        // Applies only when no content is stacked. With one back stack entry, the default handling
        // pops that entry instead.
        if (manager.getBackStackEntryCount() == 0 && home != null && _currentFeature != home) {
            showHome();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.add(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        // ArrayList.remove drops only the first equal entry, so an interceptor added twice stays
        // registered once.
        _backButtonInterceptors.remove(interceptor);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode) throws IntentSender.SendIntentException {
        // Started from the fragment so that it gets the result.
        fragment.startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }

    //region FeatureSupportInterface
    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        return _appConfig.getFeaturesOfType(type);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public Api getApiOfType(ApiType apiType) {
        // pushManager is null when the application does not implement PushManagerInterface.
        final PushManagerInterface pushManager = getApplication() instanceof PushManagerInterface ? (PushManagerInterface) getApplication() : null;
        return ApiType.getApiOfType(apiType, _appConfig, pushManager);
    }

    /**
     * Replaces what the content area shows, dropping the content opened over it.
     */
    @Override
    public void showFeatureFragment(Feature feature, Fragment featureFragment) {
        FragmentManager manager = getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // As primary navigation fragment, its child fragments are reached first by the fragment
        // manager's back handling.
        manager.beginTransaction()
                .replace(R.id.main_fullscreen_content, featureFragment)
                .setPrimaryNavigationFragment(featureFragment)
                .commit();
        _currentFeature = feature;
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawer(_menuView);
        }
        // Iterates over a copy, so a listener may register or unregister during the call.
        for (MenuChangeListener listener : new ArrayList<>(_menuChangeListeners)) {
            listener.onMenuChange(feature);
        }
    }

    /**
     * External content opens in its own screen; the rest covers the content area until Back.
     */
    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment) {
        if (featureFragment == null) {
            return;
        }
        if (detailDisplayType == Feature.DetailDisplayType.EXTERNAL) {
            // Only the class name and the arguments reach the new activity, which builds a new
            // instance from them; any other state on this instance is lost.
            startActivity(FragmentContainerActivity.createIntent(this, featureFragment.getClass().getName(), featureFragment.getArguments()));
        } else {
            // addToBackStack raises the back stack count above zero, so onBackPressed lets the
            // default handling pop this first.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fullscreen_content, featureFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Content opened from inside a container stays in place, in that container.
     */
    @Override
    public void showFeatureContentFragment(Fragment sourceFragment, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment featureFragment) {
        Fragment container = sourceFragment;
        // Walks up the parents: a source two levels inside a FeatureContainerFragment still finds
        // it, and reaching the top gives null.
        while (container != null && !(container instanceof FeatureContainerFragment)) {
            container = container.getParentFragment();
        }
        if (container != null && featureFragment != null && detailDisplayType != Feature.DetailDisplayType.EXTERNAL) {
            ((FeatureContainerFragment) container).showFeatureContentFragment(featureFragment, detailDisplayType);
        } else {
            // With no container, no fragment, or external content, this falls back to the
            // activity-wide method.
            showFeatureContentFragment(feature, detailDisplayType, featureFragment);
        }
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // Every feature dialog uses the same tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showHome() {
        // Without a home feature nothing changes.
        Feature home = _appConfig.getHomeFeature();
        if (home != null) {
            home.onSelected(this, this);
        }
    }

    @Override
    public void showMenu() {
        _drawerLayout.openDrawer(_menuView);
    }

    /**
     * Lists what the Google Assistant can open in this app.
     */
    @Override
    public void showActionsDialog() {
        // One action per line, in the order ActionsExtractor lists them.
        String actions = TextUtils.join("\n", new ActionsExtractor(this).getActions());
        AlertDialogFragment.newInstance(_appConfig.getSettings().googleAssistantName, actions, false)
                .show(getSupportFragmentManager(), "actions");
    }

    /**
     * Opens the page in the app; the registration client may add the user to the link.
     */
    @Override
    public void showWebsite(String url, int foregroundColor, int backgroundColor) {
        final String processedUrl = _registrationClient != null ? _registrationClient.processWebLink(url) : url;
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(processedUrl, backgroundColor, foregroundColor)));
    }

    @Override
    public void quit() {
        finish();
    }

    @Override
    public boolean isSplashAdComplete(Runnable showNextSplashRunnable) {
        // While the splash ad runs, the caller's runnable goes into onCompleteRunnables and false
        // tells the caller to wait. Otherwise the result is true and the runnable is not kept.
        if (_splashAdManager.active) {
            _splashAdManager.onCompleteRunnables.add(showNextSplashRunnable);
            return false;
        }
        return true;
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public int getContentAreaHeight() {
        View content = findViewById(R.id.main_fullscreen_content);
        // 0 before the views exist or before they are laid out.
        return content != null ? content.getHeight() : 0;
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.add(menuChangeListener);
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.remove(menuChangeListener);
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // This check and the two below give false, or do nothing, when the application does not
        // implement PushManagerInterface.
        return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public boolean hasPushMessaging() {
        return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        // False until a config is loaded.
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public String getAdvertisingId(boolean optimizeAdsForTracking) {
        // Null when the application does not implement AdvertisingIdInterface.
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(optimizeAdsForTracking);
        }
        return null;
    }
    //endregion

    //region RegistrationFeatureProvider
    @Override
    public void onUserLevelChanged() {
        // Filters the features again with the current client, then rebuilds the menu from the
        // result.
        _appConfig.filterFeatures(_registrationClient);
        // A client that restores a kept login reports it while it is made, before the menu exists.
        if (_menuAdapter != null) {
            _menuAdapter.setData(_appConfig.getMenuItems(true));
        }
    }

    @Override
    public void loginStarted() {
        // the login screen covers the content by itself
    }

    @Override
    public void loginFinished(boolean loggedIn) {
        // the client removes its login screen and reports the new user level
    }

    /**
     * The client asks for its welcome screen when the user has to be offered the sign in.
     */
    @Override
    public void onSessionStarted(boolean showWelcome) {
        if (showWelcome) {
            _registrationClient.showWelcome(R.id.main_fullscreen_content);
        }
    }

    @Override
    public void onSessionError(String message) {
        AlertDialogFragment.newInstance(message, false).show(getSupportFragmentManager(), "alert");
    }
    //endregion

    @Override
    public void logEvent(@NonNull EventType eventType, String... data) {
        // Events logged before setupViews are dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, data);
        }
    }

    @Override
    public void shareItem(@NonNull Shareable shareable) {
        // Created on the first share and reused after that.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public String getStoreUrl() {
        // Null until a config is loaded.
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    @NonNull
    @Override
    public RequestQueue getRequestQueue() {
        // The application must implement VolleyProvider; otherwise this cast throws, as does the
        // one in getImageLoader.
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @NonNull
    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }
}
