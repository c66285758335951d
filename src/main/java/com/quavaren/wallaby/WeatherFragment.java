/*
 * Shows the current weather for the device's location. It checks a stored enable flag, device
 * location settings, Play Services and runtime permissions, then asks the fused location client
 * for a single fix. The coordinates go into a Volley JSON request, and the response is parsed into
 * Weather and drawn. onOpened posts _updateRunnable on a main-thread handler, which leads through
 * updateLocation, continueLocationUpdate, locationCallback, onLocationChanged and onResponse or
 * onErrorResponse into updateDisplay. updateDisplay posts the runnable again, so refreshes repeat
 * until onClosed removes it. The enable flag lives in the "settings" preferences and is broadcast
 * through AppSettingsCommon, and the host activity must implement VolleyProvider and
 * PlayServicesSupportProvider.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley listener interfaces so onLocationChanged can pass this fragment as both
 * the success and the error listener of each request.
 */
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Argument keys written by newInstance; APP_SETTING_CELSIUS only supplies the default unit
     * when no unit preference is stored.
     */
    private static final String APP_SETTING_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    private static final String TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String FULL_MENU = "com.quavaren.wallaby.FULL_MENU";

    /**
     * Preference keys in the "settings" file; a missing WEATHER_ENABLED reads as true everywhere
     * in this class.
     */
    private static final String WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    private static final String WEATHER_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";

    static final String IS_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";

    /**
     * Passed to the Play Services error dialog; onActivityResult matches it to retry after the
     * user resolves the problem.
     */
    private static final int PLAY_SERVICES_ACTIVITY_REQUEST = 20149;
    /**
     * Tags the runtime location permission request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int LOCATION_REQUEST_CODE = 246;

    public VolleyProvider _volleyProvider;
    public PlayServicesSupportProvider _playServicesSupportProvider;
    /**
     * Caches a successful Play Services check; once true it is never set back to false, so later
     * calls skip the check.
     */
    public boolean _isPlayServicesAvailable = false;
    public int _playServicesResultCode = 0;
    public boolean _isResolvingError = false;
    /**
     * Location permissions the manifest declares, computed in onAttach; null when neither is
     * declared, and continueLocationUpdate then returns without requesting anything.
     */
    public String[] _locationPermission;
    /**
     * Set when the user denies the permission prompt; the next onResume consumes it to disable
     * weather and offer the app settings screen.
     */
    public boolean _wasPermissionDenied;

    /**
     * Created in onActivityCreated, which runs before onStart, onStop and the location steps that
     * use it.
     */
    public FusedLocationProviderClient fusedLocationClient;

    /**
     * Wall-clock time in ms of the last updateDisplay call; 0 until the first one, which makes
     * onOpened refresh almost at once.
     */
    public long _lastLocationUpdate = 0;

    /**
     * Runs on the main looper, so the refresh and every view update it leads to happen on the UI
     * thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable, since both onOpened and updateDisplay
            // post it, so one run leaves no duplicate refresh behind.
            _handler.removeCallbacks(this);
            updateLocation();
        }
    };

    /**
     * The weather request in flight, kept so onClosed can cancel it and onLocationChanged can
     * replace it.
     */
    public JsonObjectRequest _request;

    // These are configured at attach.
    public String _endpointFormat;
    public String _apiKey;
    public String _imageLinkFormat;
    /**
     * updateDisplay picks one of these two formats in the compact layout according to
     * _isUnitCelsius.
     */
    public String _temperatureFormat;
    public String _temperatureFormatCelsius;
    /**
     * The unit used for display; read from preferences in onAttach and changed by WEATHER_UNIT
     * broadcasts, but never written back here.
     */
    public boolean _isUnitCelsius;

    // Views
    public View _progress;
    /**
     * showWeather makes this and _turnOnButton visible in turn, never both at once.
     */
    public View _content;
    public TextView _turnOnButton;
    public TextView _date;
    public NetworkImageView _image;
    public TextView _temperature;
    public TextView _status;
    /**
     * Only the compact layout styles this divider; the full menu layout uses weatherSymbol
     * instead.
     */
    public ImageView _divider;
    // Full Menu
    public TextView weatherSymbol;

    public SharedPreferences _sharedPreferences;
    // We catch changes to the setting we make so we don't notify ourselves. This avoids confusion
    // for the listener. However, other code might manually disable or enable the setting.
    public boolean _broadcastingSettingChange;
    /**
     * Read from the arguments in onAttach, before onCreateView picks the layout and updateDisplay
     * picks the text formatting.
     */
    public boolean fullMenu;
    /**
     * Last weather that parsed successfully; it is redrawn after a network or parse error and
     * after a unit change, so the view keeps its old data.
     */
    public Weather _lastResponse;

    /**
     * These static accessors use the same keys as the instance code, so they agree with it when
     * given the "settings" preferences file.
     */
    public static boolean isWeatherEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(WEATHER_ENABLED, true);
    }

    /**
     * Returns defaultValue when no unit has been stored.
     */
    public static boolean isWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean defaultValue) {
        return sharedPreferences.getBoolean(WEATHER_CELSIUS, defaultValue);
    }

    public static void setWeatherEnabled(SharedPreferences sharedPreferences, boolean isEnabled) {
        sharedPreferences.edit().putBoolean(WEATHER_ENABLED, isEnabled).apply();
    }

    public static void setWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean isCelcius) {
        sharedPreferences.edit().putBoolean(WEATHER_CELSIUS, isCelcius).apply();
    }

    /**
     * textColor tints the text views, isInitialUnitCelcius is the fallback unit when no unit
     * preference exists, and isFullMenu chooses the layout.
     */
    public static WeatherFragment newInstance(int textColor, boolean isInitialUnitCelcius, boolean isFullMenu) {
        Bundle args = new Bundle(3);
        args.putInt(TEXT_COLOR, textColor);
        args.putBoolean(APP_SETTING_CELSIUS, isInitialUnitCelcius);
        args.putBoolean(FULL_MENU, isFullMenu);

        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Play Services dialog result is handled. On RESULT_OK updateLocation runs the
        // availability check again, because _isPlayServicesAvailable is still false.
        switch (requestCode) {
            case PLAY_SERVICES_ACTIVITY_REQUEST:
                _isResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    updateLocation();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These casts throw ClassCastException when the host context does not implement both
        // interfaces.
        _volleyProvider = (VolleyProvider) context;
        _playServicesSupportProvider = (PlayServicesSupportProvider) context;

        _endpointFormat = getString(R.string.weather_endpoint);
        _apiKey = getString(R.string.weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_format);
        _temperatureFormat = getString(R.string.temperature_format);
        _temperatureFormatCelsius = getString(R.string.temperature_format_celsius);
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // A stored unit preference wins; the argument is used only when nothing is stored, and
        // missing arguments give false.
        _isUnitCelsius = isWeatherUnitCelcius(
                _sharedPreferences,
                getArguments() != null && getArguments().getBoolean(APP_SETTING_CELSIUS));

        boolean hasFine = false;
        boolean hasCoarse = false;
        String[] requestedPermissions = null;
        try {
            // GET_PERMISSIONS lists the permissions the manifest requests, not the ones granted;
            // the field is null when there are none, so it is replaced with an empty array.
            requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions == null) {
                requestedPermissions = new String[0];
            }
            for (String permission : requestedPermissions) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    hasFine = true;
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                    hasCoarse = true;
                }
            }
        } catch (Exception e) {
            Log.e("WeatherFragment", "Exception while checking for permissions: " + e.getMessage(), e);
        }
        // Builds the list to request from what was declared; for example, with only coarse
        // declared the result is [ACCESS_COARSE_LOCATION].
        if (hasFine) {
            if (hasCoarse) {
                _locationPermission = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                _locationPermission = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION};
            }
        } else {
            if (hasCoarse) {
                _locationPermission = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                _locationPermission = null;
            }
        }
        fullMenu = getArguments() != null && getArguments().getBoolean(FULL_MENU, false);
        Log.d("WeatherFragment", "location permission requested: " + Arrays.toString(_locationPermission));
    }

    /**
     * Stops the refresh loop and the in-flight request but not location updates, which onStop and
     * showWeather remove; onPause also calls it.
     */
    public void onClosed() {
        Log.d("WeatherFragment", "onClosed");
        _handler.removeCallbacks(_updateRunnable);
        if (_request != null) {
            _request.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the flag saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(IS_RESOLVING_ERROR);
        }

        View root = inflater.inflate(fullMenu ? R.layout.fragment_weather_full_menu : R.layout.fragment_weather, container, false);

        // Consumes every touch on the root so it does not reach views behind the weather panel.
        root.setOnTouchListener((v, event) -> true);
        _turnOnButton = root.findViewById(R.id.weather_setup);
        _content = root.findViewById(R.id.weather_content);

        _date = root.findViewById(R.id.weather_item_time);
        _progress = root.findViewById(R.id.weather_progress);
        _image = root.findViewById(R.id.weather_item_image);
        _temperature = root.findViewById(R.id.weather_item_temperature);
        _status = root.findViewById(R.id.weather_item_status);
        _divider = root.findViewById(R.id.weather_item_divider);

        // Black is used only when there are no arguments; getInt yields 0 when arguments exist
        // without TEXT_COLOR.
        @ColorInt int textColor = Color.BLACK;
        if (getArguments() != null) {
            textColor = getArguments().getInt(TEXT_COLOR);
        }
        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);
        // The full menu layout tints its weather_symbol text, while the compact layout builds a
        // divider drawable in the text colour.
        if (fullMenu) {
            weatherSymbol = root.findViewById(R.id.weather_symbol);
            weatherSymbol.setTextColor(textColor);
        } else {
            _divider.setImageDrawable(
                    FeatureColors.createDividerDrawable(
                            getResources(),
                            textColor,
                            FeatureColors.ImagePosition.NONE));
        }

        if (_turnOnButton != null) {
            _turnOnButton.setOnClickListener(v -> onTurnOnClick());
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Clears view references so the fragment holds nothing from the destroyed hierarchy.
        super.onDestroyView();
        _turnOnButton = null;
        _content = null;
        _date = null;
        _progress = null;
        _image = null;
        _temperature = null;
        _status = null;
        _divider = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Redrawing the last response also reschedules the next refresh; if there is no previous
        // response, only the rescheduling happens.
        Log.e("WeatherFragment", "Error loading weather data: " + error.getMessage(), error);
        updateDisplay(_lastResponse);
    }

    public final void disableWeather() {
        // The preference is written and _broadcastingSettingChange is set before broadcasting, so
        // our own receiver skips the echo of this change.
        _sharedPreferences.edit().putBoolean(WEATHER_ENABLED, false).apply();
        _broadcastingSettingChange = true;
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.WEATHER, false);

        showWeather(false);
    }
    public final void enableWeather() {
        // With device location off, this only offers the system location settings; the preference
        // may already be true, so a later updateLocation starts weather once location is on.
        if (!isLocationEnabled()) {
            AlertDialogFragment newFragment = AlertDialogFragment.newInstance(R.string.location_enable_confirm, true);
            newFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

                }
            });
            newFragment.show(getChildFragmentManager(), "alert");
        } else {
            // A failed check shows Google's resolution dialog, and its outcome returns through
            // onActivityResult with PLAY_SERVICES_ACTIVITY_REQUEST.
            if (!_isPlayServicesAvailable) {
                // Check for Google Play Services.
                _playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext());
                if (_playServicesResultCode != ConnectionResult.SUCCESS) {
                    _isPlayServicesAvailable = false;
                    GoogleApiAvailability.getInstance().showErrorDialogFragment(requireActivity(), _playServicesResultCode, PLAY_SERVICES_ACTIVITY_REQUEST);
                    return;
                }
                _isPlayServicesAvailable = true;
            }

            updateLocation();
        }
    }

    public final boolean isLocationEnabled() {
        // Reports false while detached, because there is no content resolver to read the settings
        // from.
        if (getActivity() == null) {
            return false;
        }

        // Look for the location mode first. Some devices don't report mode, however. Fallback
        // to the deprecated method if mode not found.
        try {
            int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Any mode other than off counts as enabled; a device without this setting throws
            // SettingNotFoundException and falls through to the providers string.
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            // Fall back to deprecated method.
        }

        // This is deprecated but works on older devices.
        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Any non-empty list of allowed providers counts as enabled.
        return !TextUtils.isEmpty(locationProviders);
    }

    @Override
    public void onPause() {
        Log.d("WeatherFragment", "onPause");
        super.onPause();
        // Pausing stops the refresh loop; onResume does not restart it, so onOpened is what
        // schedules it again.
        onClosed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            Log.d("WeatherFragment", "onRequestPermissionsResult");
            // One granted entry is enough, for example coarse granted and fine denied. An empty
            // result array, as when the prompt is cancelled, counts as a denial.
            if (Arrays.stream(grantResults).anyMatch(value -> value == PackageManager.PERMISSION_GRANTED)) {
                continueLocationUpdate();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("WeatherFragment", "onResume");
        super.onResume();
        // The denial is handled here rather than in the permission callback: weather is disabled,
        // then a snackbar offers this app's details screen in system settings.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();
            if (getContext() != null) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
                // NO_HISTORY, EXCLUDE_FROM_RECENTS and NEW_TASK open the settings screen in its
                // own task, with no entry in recents or the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                CharSequence message = getString(R.string.permission_rationale_message, getString(R.string.location));
                Snackbar.make(_turnOnButton, message, Snackbar.LENGTH_LONG)
                        .setAction(R.string.permission_denied_settings, v -> startActivity(intent)).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStart() {
        Log.d("WeatherFragment", "onStart");
        super.onStart();

        // Receive changes for app settings.
        AppSettingsCommon.registerSettingChangeReceiverForSettings(
                getContext(),
                _settingChangedReceiver,
                AppSettingsCommon.SettingType.WEATHER,
                AppSettingsCommon.SettingType.WEATHER_UNIT);
    }

    @Override
    public void onStop() {
        Log.d("WeatherFragment", "onStop");
        super.onStop();

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
        }

        // Also cancels any location fix still pending, so a result cannot arrive after the
        // fragment stops.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    public void onTurnOnClick() {
        // Same order as disableWeather: write the preference, mark the coming broadcast as our
        // own, broadcast, then start.
        _sharedPreferences.edit().putBoolean(WEATHER_ENABLED, true).apply();
        _broadcastingSettingChange = true;
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.WEATHER, true);
        enableWeather();
    }

    public void onOpened() {
        Log.d("WeatherFragment", "onOpened");
        if (!isWeatherEnabled(_sharedPreferences)) {
            showWeather(false);
        } else {
            // Delays the refresh so it falls 15 minutes after the last update, but at least 100
            // ms. For example, an update 10 minutes ago gives 900000 - 600000 = 300000 ms, and no
            // update ever gives 100 ms.
            long diff = System.currentTimeMillis() - _lastLocationUpdate;
            long millis = 1000 * 60 * 15;
            _handler.postDelayed(_updateRunnable, Math.max(100, millis - diff));
        }
    }

    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("WeatherFragment", "onReceive: " + intent.getAction() + " " + intent.getType() + (_broadcastingSettingChange ? " (from self)" : ""));
            // The flag is cleared by the first broadcast received after our own change. Otherwise
            // a WEATHER value takes priority, and a WEATHER_UNIT value only redraws the last data
            // without a new request.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
            } else {
                Boolean isWeatherEnabled = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER, intent);
                if (isWeatherEnabled != null) {
                    if (isWeatherEnabled) {
                        // The preference was already written by the sender, so enableWeather only
                        // checks location and Play Services and then updates.
                        enableWeather();
                    } else {
                        showWeather(false);
                    }
                } else {
                    Boolean isUnitChange = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER_UNIT, intent);
                    if (isUnitChange != null) {
                        _isUnitCelsius = isUnitChange;
                        if (_lastResponse != null) {
                            updateDisplay(_lastResponse);
                        }
                    }
                }
            }
        }
    };

    /**
     * Hiding also stops location updates; showing starts nothing, so callers request location
     * separately.
     */
    public final void showWeather(boolean show) {
        if (show) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);

            // Turn off location updates.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    public final void updateLocation() {
        // A missing enable preference reads as true, the same default as isWeatherEnabled.
        if (!_sharedPreferences.getBoolean(WEATHER_ENABLED, true) || !isLocationEnabled()) {
            // Turn Weather Off
            Log.d("WeatherFragment", "updateLocation weather off");
            showWeather(false);
        } else {
            if (!_isPlayServicesAvailable) {
                _playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext());
                if (_playServicesResultCode != ConnectionResult.SUCCESS) {
                    _isPlayServicesAvailable = false;
                    Log.d("WeatherFragment", "updateLocation weather off");
                    showWeather(false);
                    return;
                }
                _isPlayServicesAvailable = true;
            }

            Log.d("WeatherFragment", "updateLocation getting location");
            // "EEEE, LLLL d" gives the full weekday and stand-alone month name in the default
            // locale, such as "Monday, March 4"; the compact layout uppercases it to "MONDAY,
            // MARCH 4".
            if (fullMenu) {
                SimpleDateFormat format = new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault());
                _date.setText(format.format(new Date()));
                _status.setText(R.string.weather_location_request_message);
            } else {
                SimpleDateFormat format = new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault());
                _date.setText(format.format(new Date()).toUpperCase(Locale.getDefault()));
                _status.setText(R.string.weather_loading);
            }
            // The spinner stays visible until updateDisplay receives a non-null Weather.
            _progress.setVisibility(View.VISIBLE);
            showWeather(true);

            continueLocationUpdate();
        }
    }

    public final void continueLocationUpdate() {
        // Returns without scheduling anything when detached or when no location permission is
        // declared.
        if (getContext() == null || getActivity() == null || _locationPermission == null) {
            return;
        }

        // Either permission is enough, because the request below asks only for balanced-power
        // accuracy.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("WeatherFragment", "continueLocationUpdate has permission");
            // We have a permission we can use.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            // Asks for a single fix at balanced accuracy; setNumUpdates(1) ends the request after
            // one delivery, and the 500 ms intervals only make that first delivery come quickly.
            LocationRequest mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(500)
                    .setFastestInterval(500)
                    .setNumUpdates(1);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(getActivity());
            // Checks that the device settings can satisfy the request; the listener is bound to
            // the activity, so it is dropped if the activity stops first.
            client.checkLocationSettings(builder.build()).addOnCompleteListener(getActivity(), locationSettingsResponseTask -> {
                try {
                    // getResult(ApiException.class) rethrows a failed check as ApiException; on
                    // success updates are requested with a null looper, which uses this listener's
                    // main thread.
                    locationSettingsResponseTask.getResult(ApiException.class);
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
                } catch (ApiException ex) {
                    // Passing null leaves the views and spinner as they are and only sets the
                    // 15-minute retry.
                    Log.e("WeatherFragment", "continueLocationUpdate API error: " + ex, ex);
                    // Schedule the next attempt.
                    updateDisplay(null);
                }
            });

        } else {
            // If any declared permission calls for a rationale, a dialog explains it first, and
            // only its positive button requests; the negative button does nothing.
            for (String permission : _locationPermission) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    // We need one permission and we're blocked.
                    Log.d("WeatherFragment", "continueLocationUpdate no permission should show rationale");
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                            getString(R.string.permission_rationale_message, getString(R.string.location)), true);
                    newFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                        @Override
                        public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                            requestPermissions(_locationPermission, LOCATION_REQUEST_CODE);
                        }

                        @Override
                        public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

                        }
                    });
                    newFragment.show(getChildFragmentManager(), "permission rationale");
                    return;
                }
            }
            // We need one permission and can try.
            Log.d("WeatherFragment", "continueLocationUpdate no permission requesting");
            // Without a rationale the system prompt opens directly, and its answer comes back in
            // onRequestPermissionsResult under LOCATION_REQUEST_CODE.
            requestPermissions(_locationPermission, LOCATION_REQUEST_CODE);
        }
    }

    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d("WeatherFragment", "onLocationAvailability: " + locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d("WeatherFragment", "onLocationResult: " + locationResult);
            // A result without a location is ignored, and location updates stay registered until
            // the next fix arrives.
            if (locationResult.getLastLocation() == null) {
                return;
            }
            for(Location location : locationResult.getLocations()){
                Log.d("WeatherFragment", "onLocationResult location: " + location);
            }
            // Only the newest location in the batch is used; the loop above just logs them all.
            Location loc = locationResult.getLastLocation();
            onLocationChanged(loc);
        }
    };

    public final void onLocationChanged(final Location location) {
        Log.d("WeatherFragment", "Geolocation Result - " +
                "Accuracy: " + location.getAccuracy() + ", " +
                "Age: " + (System.currentTimeMillis() - location.getTime()));

        // Stops updates here as well, so no further fix can start a second weather request.
        fusedLocationClient.removeLocationUpdates(locationCallback);

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // The endpoint format receives latitude, longitude and the API key, in that order.
        final String endpoint = String.format(Locale.getDefault(), _endpointFormat, latitude, longitude, _apiKey);

        Log.d("WeatherFragment", "requestWeather: " + endpoint);

        // Cancelling the previous request means only the response for the latest location reaches
        // onResponse.
        if (_request != null) {
            _request.cancel();
        }
        _request = new JsonObjectRequest(endpoint, null, this, this);
        // Volley delivers onResponse or onErrorResponse on the main thread, where updating the
        // views is allowed.
        _volleyProvider.getRequestQueue().add(_request);
    }

    @Override
    public void onResponse(JSONObject response) {
        // A response that fails to parse falls back to the last good weather, so the display and
        // refresh schedule behave as for a network error.
        try {
            updateDisplay(new Weather(response));
        } catch (JSONException e) {
            Log.e("WeatherFragment", "JSONException parsing weather data: " + e.getMessage(), e);
            updateDisplay(_lastResponse);
        }
    }

    public final void updateDisplay(final Weather response) {
        // Every call, including one with null, stamps the time and posts the refresh 900000 ms (15
        // minutes) later; extra copies queued this way are cleared when the runnable runs.
        _lastLocationUpdate = System.currentTimeMillis();
        long millis = 1000 * 60 * 15;
        _handler.postDelayed(_updateRunnable, millis);

        if (response != null) {
            _lastResponse = response;
            if (fullMenu) {
                // The full menu shows the weather symbol text, the city and the temperature
                // through a string resource, choosing Celsius or the default value by
                // _isUnitCelsius.
                weatherSymbol.setText(response.getWeatherString());
                _status.setText(response.city);
                _temperature.setText(getString(R.string.weather_conditions_no_icons, _isUnitCelsius ? response.celsius : response.temperature));
            } else {
                // The compact layout builds the icon URL from _imageLinkFormat and response.icon,
                // and the Volley image loader fetches it.
                _image.setImageUrl(String.format(Locale.getDefault(), _imageLinkFormat, response.icon), _volleyProvider.getImageLoader());
                _image.setContentDescription(response.description);
                _status.setText(response.city.toUpperCase(Locale.getDefault()));
                if (_isUnitCelsius) {
                    _temperature.setText(String.format(Locale.getDefault(), _temperatureFormatCelsius, response.celsius));
                } else {
                    _temperature.setText(String.format(Locale.getDefault(), _temperatureFormat, response.temperature));
                }
            }

            // INVISIBLE hides the spinner but keeps its space, so the layout does not shift once
            // data arrives.
            _progress.setVisibility(View.INVISIBLE);
        }
    }
}
