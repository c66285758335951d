/*
 * Shows the app settings screen as a list of setting rows. On/off switches, a weather unit toggle
 * and a playback quality dialog each write to the "settings" SharedPreferences and then broadcast
 * the change. onAttach reads the feature from the arguments and builds label tables, and
 * onCreateView styles the header from the feature colours. onViewCreated fills _settingValues from
 * stored preferences before binding SettingsAdapter, which reads that map to draw each row. A
 * receiver registered between onStart and onStop applies changes broadcast from elsewhere, and it
 * uses _lastBroadcastType to skip the echo of the change this fragment just sent.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.databinding.FragmentAppSettingsBinding;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.jacobsmedia.view.ListDialogFragment;

import java.util.Objects;

import java.util.HashMap;
import java.util.List;

/**
 * Common base class for {@link AppSettingsFragment}
 */
@SuppressWarnings("WeakerAccess")
abstract class AppSettingsCommonFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, ListDialogFragment.ListDialogFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, MaterialButtonToggleGroup.OnButtonCheckedListener {

    /**
     * Feature read from the fragment arguments in onAttach; supplies colours, title, version and
     * credits flags, and the list of setting types.
     */
    public AppSettings _feature;
    public FragmentAppSettingsBinding binding;
    public SettingsAdapter _adapter;
    public FeatureSupportInterface _featureSupport;
    /**
     * Type of the last change this fragment broadcast; the receiver drops one incoming broadcast
     * of that type as its own echo, and clears the field on every broadcast it handles.
     */
    public AppSettingsCommon.SettingType _lastBroadcastType;
    /**
     * Display state per row: "on" for an enabled switch and no entry when it is off, or the label
     * text for value rows such as playback quality, weather unit and push subscriptions.
     */
    public HashMap<AppSettingsCommon.SettingType, String> _settingValues;
    public SharedPreferences _sharedPreferences;
    /**
     * Dialog options in index order 0 default, 1 high, 2 low; onListItemSelected maps the chosen
     * index back by this order.
     */
    public String[] _playbackQualityOptions;
    /**
     * Row labels for each stream quality, looked up when the stored or broadcast quality changes.
     */
    public HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    /**
     * Index 0 is the Celsius label and index 1 the Fahrenheit label; onButtonChecked,
     * onViewCreated and getView all depend on this order.
     */
    public String[] _weatherUnits;

    /**
     * Created as a field initializer because registerForActivityResult must be called before the
     * fragment is created.
     */
    public final ActivityResultLauncher<String> requestNotificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                // No action needed
            });

    /**
     * Called from onViewCreated before _adapter is built, so on the first view creation _adapter
     * is still null inside this method.
     */
    public abstract void initializePush();
    /**
     * Decides whether turning push on, here or by broadcast, may reinsert the subscriptions row.
     */
    public abstract boolean canShowPushSubscriptions();
    /**
     * Runs when a push subscriptions row is clicked.
     */
    public abstract void showPushSubscriptions();
    /**
     * Hook called from getView for every normal setting row; the base does nothing, and rows
     * without a status pass null so an override can tell that a reused view no longer shows one.
     */
    public void connectStatusViewForSettingType(TextView statusView, AppSettingsCommon.SettingType type) {}

    /**
     * Formats the version label from the app name, versionName, versionCode and build type;
     * returns null when detached or when the package isn't found, and callers then hide the
     * version or send "x.x".
     */
    @Nullable
    public final String getVersionString() {
        if (getContext() != null) {
            try {
                PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                return getString(R.string.version_string, getString(R.string.app_name), pi.versionName, pi.versionCode,
                        getString(R.string.app_build_type, getString(R.string.wallaby)));
            } catch (PackageManager.NameNotFoundException ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement FeatureSupportInterface; the rethrown exception
            // names the offending context.
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface");
        }

        // The feature to show must come in the arguments under "com.quavaren.wallaby.FEATURE".
        if (getArguments() == null)
            throw new IllegalArgumentException("missing arguments");

        //noinspection ConstantConditions
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");

        // Every preference setter and getter in this class is given this same "settings" file.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Built here rather than in a constructor because getString needs an attached context.
        _playbackQualityValues = new HashMap<>(3);
        //noinspection ConstantConditions
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low));

        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_option);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_option);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_option);

        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.weather_unit_celsius);
        _weatherUnits[1] = getString(R.string.weather_unit_farenheit);

    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, @IdRes int checkedId, boolean isChecked) {
        Log.d("AppSettings", "on button checked listener: " + (checkedId == R.id.weather_unit_celsius ? "celsius" : "farenheit") + " checked = " + isChecked);
        // Only the newly checked button is acted on, since the group also reports the button that
        // was unchecked, with isChecked false.
        if (isChecked) {
            boolean isCelsius = checkedId == R.id.weather_unit_celsius;
            WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, isCelsius);
            _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, _weatherUnits[isCelsius ? 0 : 1]);
            _adapter.notifyDataSetChanged();
            // Set before broadcasting so the receiver skips this fragment's own change.
            _lastBroadcastType = AppSettingsCommon.SettingType.WEATHER_UNIT;
            AppSettingsCommon.broadcastSettingChange(getContext(), _lastBroadcastType, isCelsius);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only switches that getView tagged with a SettingType are handled; any other button is
        // ignored.
        if (buttonView.getTag() instanceof AppSettingsCommon.SettingType) {
            AppSettingsCommon.SettingType type = (AppSettingsCommon.SettingType) buttonView.getTag();
            // A switch row's value is "on" or absent, matching the null check getView uses to set
            // the switch.
            if (isChecked) {
                _settingValues.put(type, "on");
            } else {
                _settingValues.remove(type);
            }
            switch (type) {
                case AUTOPLAY_VIDEO:
                    VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOPLAY_AUDIO:
                    AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case REMEMBER_LAST_STREAM:
                    AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOSTART:
                    AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                    break;
                case GOOGLE_PRIVACY:
                    GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                    break;
                case WEATHER:
                    WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                    break;
                // Turning push on asks for the notification permission on Android 13 and later if
                // it isn't granted, and shows the subscriptions row when the subclass allows it;
                // turning it off removes that row.
                case PUSH_NOTIFICATIONS:
                    _featureSupport.setPushMessagingEnabled(isChecked);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }

                        if (canShowPushSubscriptions()) {
                            _adapter.showPushSubscriptions();
                        }
                    } else {
                        _adapter.hidePushSubscriptions();
                    }
                    break;
            }

            // Set before the broadcast so the receiver treats the matching broadcast as an echo
            // and ignores it.
            _lastBroadcastType = type;
            AppSettingsCommon.broadcastSettingChange(getContext(), _lastBroadcastType, isChecked);
        }
    }

    @SuppressWarnings("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        binding = FragmentAppSettingsBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        // Consume touches so they don't reach views underneath
        root.setOnTouchListener((v, event) -> true);

        FeatureColors colors = _feature.getColors();
        root.setBackgroundColor(colors.getTitleBackground());

        if (_feature.showTitle()) {
            binding.appSettingsTitle.setTextColor(colors.getTitleText());
            binding.appSettingsTitle.setText(_feature.getName());
            binding.appSettingsTitle.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.appSettingsTitle.setVisibility(View.GONE);
        }
        String version = getVersionString();
        // The version row and the divider are hidden when the feature disables the version or no
        // version string could be built.
        if (_feature.hasVersion() && !TextUtils.isEmpty(version)) {
            binding.appSettingsVersion.setTextColor(colors.getTitleText());
            binding.appSettingsVersion.setText(version);
        } else {
            binding.appSettingsVersion.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        }
        // Hiding the credits also hides the logo and divider, so the divider shows only when both
        // version and credits show.
        if (_feature.hasCredits()) {
            binding.appSettingsCreatedBy.setTextColor(colors.getTitleText());
        } else {
            binding.appSettingsCreatedBy.setVisibility(View.GONE);
            binding.appSettingsLogo.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        }
        binding.appSettingsList.setOnItemClickListener(this);
        binding.appSettingsList.setBackgroundColor(colors.getBackground());
        binding.appSettingsDivider.setBackgroundColor(FeatureColors.createDividerColor(colors.getTitleText()));

        final Resources r = getResources();
        int dividerColor;
        // When the list and title backgrounds are the same colour, the divider is derived from the
        // foreground so it stays visible; otherwise the title background colour is used as the
        // divider.
        if (Objects.equals(colors.getBackground(), colors.getTitleBackground())) {
            dividerColor = FeatureColors.createDividerColor(colors.getForeground().intValue());
        } else {
            dividerColor = colors.getTitleBackground();
        }
        ColorDrawable cd = new ColorDrawable(dividerColor);
        binding.appSettingsList.setDivider(cd);
        binding.appSettingsList.setDividerHeight(r.getDimensionPixelSize(R.dimen.list_divider_height));

        binding.appSettingsCreatedBy.setOnClickListener(v -> onCreditsClick());
        binding.appSettingsLogo.setOnClickListener(v -> onCreditsClick());

        return root;
    }
    /**
     * Opens a chooser for a support email whose subject names the app and whose body lists the
     * version, Android release, model and build ID; a missing version is sent as "x.x".
     */
    public void onCreditsClick() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.mailto_support)));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.device_info_subject, getString(R.string.app_name)));
        String versionString = getVersionString();
        //noinspection ConstantConditions
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.device_info_text, versionString == null ? "x.x" : versionString,
                Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        startActivityForResult(Intent.createChooser(emailIntent,
                getString(R.string.chooser_title)), 7374);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the destroyed view hierarchy isn't held while the fragment instance
        // lives on.
        binding = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the playback quality and push subscriptions rows react to clicks; switch rows
        // change through their toggles and the weather unit through its buttons.
        AppSettingsCommon.SettingType type = _adapter.getItem(position);
        //noinspection ConstantConditions
        switch (type) {
            case PLAYBACK_QUALITY:
                // The option array order must match the index mapping in onListItemSelected.
                ListDialogFragment df = ListDialogFragment.newInstance(R.string.playback_quality_tag, _playbackQualityOptions, true);
                df.setListDialogFragmentListener(this);
                df.show(getChildFragmentManager(), "list");
                break;
            case PUSH_SUBSCRIPTIONS:
            case PUSH_SUBSCRIPTIONS_WITH_STATUS:
                showPushSubscriptions();
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        AudioPlayer.StreamQuality quality;
        // Any index outside 0 to 2 falls through the default label placed on case 0 to DEFAULT;
        // for example, which = 2 stores LOW and sets the row to the LOW label.
        switch (which) {
            default:
            case 0: // DEFAULT
                quality = AudioPlayer.StreamQuality.DEFAULT;
                break;
            case 1: // HIGH
                quality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2: // LOW
                quality = AudioPlayer.StreamQuality.LOW;
                break;
        }
        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
        _adapter.notifyDataSetChanged();

        _lastBroadcastType = AppSettingsCommon.SettingType.PLAYBACK_QUALITY;
        // The quality is sent as its enum name, which the receiver converts back with valueOf.
        AppSettingsCommon.broadcastSettingChange(getContext(), _lastBroadcastType, quality.name());


    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts are applied only while the
        // fragment is started; with a null setting argument, onReceive sorts broadcasts by type
        // itself.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must mirror the registration in onStart, or the receiver would stay registered after the
        // fragment stops.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializePush();
        // A new adapter and value map are built each time the view is created, so the rows always
        // reflect the stored preferences at that moment.
        _adapter = new SettingsAdapter();
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        _settingValues = new HashMap<>(_adapter.getCount());
        for (int i = 0; i < _adapter.getCount(); i++) {
            AppSettingsCommon.SettingType type = _adapter.getItem(i);
            //noinspection ConstantConditions
            switch (type) {
                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
                    }
                    break;
                // The value is stored under the type the adapter will insert when it reshows the
                // row, WITH_STATUS for AppSettingsFragment, so getView finds it under that key.
                case PUSH_SUBSCRIPTIONS:
                    _settingValues.put(this instanceof AppSettingsFragment
                            ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS
                            : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS, getString(R.string.push_subscriptions_value));
                    break;
                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.WEATHER, "on");
                    }
                    break;
                case WEATHER_UNIT:
                    // Stores the label rather than a flag, and getView compares it with
                    // _weatherUnits[0] to pick the checked button; the support's default unit
                    // applies when none is saved.
                    _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT,
                            _weatherUnits[WeatherFragment.isWeatherUnitCelcius(_sharedPreferences,
                                    _featureSupport.isDefaultWeatherUnitCelcius()) ? 0 : 1]);
                    break;
                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOSTART, "on");
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;
                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;
                case PLAYBACK_QUALITY:
                    // Row text comes from the label table, keyed by the stored stream quality.
                    _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY,
                            _playbackQualityValues.get(AudioPlayer.getStreamQuality(_sharedPreferences)));
                    break;
                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;
                default:
                    break;
            }
        }
        // The subscriptions row always starts hidden, and its position is remembered so
        // showPushSubscriptions can put it back in the same place.
        _adapter.hidePushSubscriptions();
        binding.appSettingsList.setAdapter(_adapter);
        // When push is already enabled but the notification permission is missing on Android 13
        // and later, the permission is requested again.
        if (_featureSupport.hasPushMessaging() && _featureSupport.isPushMessagingEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a recognisable setting type are ignored and leave the marker
            // unchanged.
            AppSettingsCommon.SettingType type = AppSettingsCommon.getSettingTypeFromBroadcast(intent);
            if (type == null) return;
            // A broadcast of the type this fragment last sent is its own echo, so it is dropped
            // and the marker cleared; for example, toggling WEATHER sets the marker, the matching
            // broadcast is skipped, and the next WEATHER broadcast is applied.
            if (type == _lastBroadcastType) {
                _lastBroadcastType = null;
                return;
            }
            // Any other type also clears the marker, so only the very next broadcast can be
            // treated as an echo.
            _lastBroadcastType = null;

            Boolean boolValue;
            String value;
            AudioPlayer.StreamQuality streamQuality;
            switch (type) {
                case PUSH_NOTIFICATIONS:
                    // Mirrors the push branch of onCheckedChanged, but only updates the display
                    // and the subscriptions row, without writing the setting or asking for
                    // permission.
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    if (_settingValues != null && boolValue != null) {
                        if (boolValue) {
                            _settingValues.put(type, "on");
                            if (_adapter != null) {
                                if (canShowPushSubscriptions()) {
                                    _adapter.showPushSubscriptions();
                                }
                            }
                        }
                        else {
                            _settingValues.remove(type);
                            if (_adapter != null) {
                                _adapter.hidePushSubscriptions();
                            }
                        }
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                case AUTOPLAY_AUDIO:
                case AUTOPLAY_VIDEO:
                case AUTOSTART:
                case GOOGLE_PRIVACY:
                case WEATHER:
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    // Boolean settings only update the display map here; the guards skip the
                    // update when the map isn't built or the broadcast carries no value.
                    if (_settingValues != null && boolValue != null) {
                        if (boolValue) _settingValues.put(type, "on");
                        else _settingValues.remove(type);
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PLAYBACK_QUALITY:
                    value = AppSettingsCommon.getStringValueFromBroadcast(intent);
                    if (_settingValues != null && _playbackQualityValues != null && value != null) {
                        // An unknown enum name makes valueOf throw; the name is logged and the row
                        // keeps its old label.
                        try {
                            streamQuality = AudioPlayer.StreamQuality.valueOf(value);
                            _settingValues.put(type, _playbackQualityValues.get(streamQuality));
                            if (_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } catch (IllegalArgumentException ex) {
                            Log.e("AppSettingsFragment", "Bad Playback Quality Type: " + value, ex);
                        }
                    }
                    break;
                // A push subscriptions broadcast needs no display update.
                case PUSH_SUBSCRIPTIONS:
                    break;
            }
        }
    };

    /**
     * Caches a setting row's views in the row's tag so lookups and colour styling run once per
     * inflated view.
     */
    public static class Holder {
        public TextView name,
                description,
                status,
                value;
        public SwitchMaterial toggle;
        public ImageView arrow;

        /**
         * Returns the cached holder when the view already has one; otherwise it finds the views,
         * styles them, wires the switch to listener and stores itself in the tag.
         */
        public static Holder get(View view,
                          AppSettings feature,
                          CompoundButton.OnCheckedChangeListener listener) {
            if (view.getTag() instanceof Holder) return (Holder) view.getTag();
            final Holder holder = new Holder();
            holder.name = view.findViewById(R.id.setting_name);
            holder.description = view.findViewById(R.id.setting_description);
            holder.status = view.findViewById(R.id.setting_status);
            holder.toggle = view.findViewById(R.id.setting_switch);
            holder.value = view.findViewById(R.id.setting_value);
            holder.arrow = view.findViewById(R.id.setting_arrow);

            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();
            holder.name.setTextColor(foreground);
            holder.description.setTextColor(foreground);
            holder.status.setTextColor(foreground);
            holder.value.setTextColor(colors.getHighlight());
            holder.arrow.setImageTintList(ColorStateList.valueOf(foreground));

            FeatureColors.applyToSwitch(view.getContext(), holder.toggle, colors);
            holder.toggle.setOnCheckedChangeListener(listener);
            // A focusable child in a ListView row would take clicks away from onItemClick, so the
            // switch is made non-focusable.
            holder.toggle.setFocusable(false);
            holder.toggle.setFocusableInTouchMode(false);

            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Lists setting types using two layouts, the weather unit toggle group and the shared setting
     * row, and can hide and reinsert the push subscriptions row.
     */
    public class SettingsAdapter extends ArrayAdapter<AppSettingsCommon.SettingType> {

        /**
         * Negative while the subscriptions row is in the list or wasn't found; otherwise the
         * position the row was removed from.
         */
        public int _pushSubscriptionIndex = -1;
        public final LayoutInflater _inflater;
        /**
         * Chooses which subscriptions type is hidden and reinserted, matching the key
         * onViewCreated stores its value under.
         */
        public final boolean pushSubscriptionsWithStatus = AppSettingsCommonFragment.this instanceof AppSettingsFragment;

        public SettingsAdapter() {
            // The resource id is 0 because getView inflates its own layouts.
            super(AppSettingsCommonFragment.this.requireContext(),0);
            _inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with getViewTypeCount so the ListView gives a recycled weather view only
            // to the weather row.
            return getItem(position) == AppSettingsCommon.SettingType.WEATHER_UNIT ? 1 : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            AppSettingsCommon.SettingType type = getItem(position);
            // Colours and the checked listener are applied only when the view is inflated; a
            // recycled view just has its checked button reset from _settingValues.
            if (type == AppSettingsCommon.SettingType.WEATHER_UNIT) {
                MaterialButtonToggleGroup group;
                if (convertView == null) {
                    convertView = _inflater.inflate(R.layout.setting_weather_unit, parent, false);

                    FeatureColors colors = _feature.getColors();
                    int foreground = colors.getForeground();
                    int highlight = colors.getHighlight();

                    TextView heading = convertView.findViewById(R.id.setting_name);
                    heading.setTextColor(foreground);

                    TextView subheading = convertView.findViewById(R.id.setting_description);
                    subheading.setTextColor(foreground);

                    ColorStateList strokeList = FeatureColors.createToggleStroke(foreground, highlight);
                    ColorStateList backgroundList = FeatureColors.createToggleBackground(highlight);

                    MaterialButton button = convertView.findViewById(R.id.weather_unit_celsius);
                    button.setStrokeColor(strokeList);
                    button.setBackgroundTintList(backgroundList);
                    button.setTextColor(highlight);

                    button = convertView.findViewById(R.id.weather_unit_farenheit);
                    button.setStrokeColor(strokeList);
                    button.setBackgroundTintList(backgroundList);
                    button.setTextColor(highlight);

                    group = convertView.findViewById(R.id.weather_unit_toggle_group);
                    group.addOnButtonCheckedListener(AppSettingsCommonFragment.this);
                } else {
                    group = convertView.findViewById(R.id.weather_unit_toggle_group);
                }
                // Celsius is checked only when the stored label equals _weatherUnits[0]; any other
                // or missing value checks Fahrenheit.
                group.check(_weatherUnits[0].equals(_settingValues.get(type)) ? R.id.weather_unit_celsius : R.id.weather_unit_farenheit);

            } else {
                if (convertView == null) {
                    convertView = _inflater.inflate(R.layout.list_item_setting, parent, false);
                }
                final Holder holder = Holder.get(convertView, _feature, AppSettingsCommonFragment.this);
                // For a null item, the row is returned with its views styled but its texts left
                // unchanged.
                if (type == null) return convertView;

                holder.name.setText(type.getNameId());
                holder.description.setText(type.getDescriptionId());
                if (type.isOnOff()) {
                    holder.arrow.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.toggle.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked, so if setChecked fires onCheckedChanged on
                    // a recycled switch, the callback sees this row's type.
                    holder.toggle.setTag(type);
                    holder.toggle.setChecked(_settingValues.get(type) != null);
                } else {
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.toggle.setVisibility(View.GONE);
                    // Value rows show their label from _settingValues, with an arrow in place of
                    // the switch.
                    holder.value.setText(_settingValues.get(type));
                }
                if (type.hasStatus()) {
                    holder.status.setVisibility(View.VISIBLE);
                    connectStatusViewForSettingType(holder.status, type);
                } else {
                    holder.status.setVisibility(View.GONE);
                    connectStatusViewForSettingType(holder.status, null);
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Replaces all items; null data leaves the list empty.
         */
        public void setData(List<AppSettingsCommon.SettingType> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        /**
         * Does nothing unless hidePushSubscriptions removed the row; with [PUSH_NOTIFICATIONS,
         * PUSH_SUBSCRIPTIONS, WEATHER], hide saves 1 and removes the row, and show inserts it at 1
         * again and resets the index to -1.
         */
        public void showPushSubscriptions() {
            if (_pushSubscriptionIndex < 0) return;

            insert(pushSubscriptionsWithStatus ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
            _pushSubscriptionIndex = -1;
        }

        public void hidePushSubscriptions() {
            // Returns early when the row is already hidden; getPosition gives -1 when the type
            // isn't listed, so nothing is removed and the index stays -1.
            if (_pushSubscriptionIndex >= 0) return;
            AppSettingsCommon.SettingType type = pushSubscriptionsWithStatus ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
            _pushSubscriptionIndex = getPosition(type);
            if (_pushSubscriptionIndex >= 0) {
                remove(type);
            }
        }
    }
}
