/*
 * Shows a directory of locations on a Google map and in a list, flips between the two with
 * animations, and lets the user search near the device, at the map center, or at a geocoded
 * address. Data from the feature's cache or Volley request goes into updateLocations, which
 * filters by maximum distance and draws markers. It then goes into processSearchResults, which for
 * features that load everything at once sets each item's distance and sorts, hands the filtered
 * list to the list child and reframes the camera. checkLocationSettings and
 * continueCheckLocationSettings verify permission and device settings before fused updates flow
 * into locationCallback. Flags such as _useLocation, _updateOnMyLocationChange and _showSearchHere
 * carry state between lifecycle callbacks, map callbacks and button handlers.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.util.MapUtil;
import com.quavaren.wallaby.volley.GeocoderRequest;
import com.jacobsmedia.view.AlertDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the map callback, the Volley listener for the feature's location feed and the parent
 * that the list child reads its data and selection handling from, so one instance ties all three
 * together.
 */
public class LocationDirectoryFragment extends Fragment implements
		View.OnClickListener,
		OnMapReadyCallback,
		GoogleMap.OnCameraIdleListener,
		GoogleMap.OnInfoWindowClickListener,
		Response.Listener<List<LocationItem>>,
		Response.ErrorListener,
		LocationDirectoryListFragment.LocationDirectoryParent {
	private static final String LOG_TAG = "LocationDirectoryFragment";
	/**
	 * Bundle keys for the two flags that must survive recreation: whether a settings resolution
	 * dialog is already in flight, and which face (list or map) is showing.
	 */
	private static final String STATE_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
	private static final String STATE_LIST_SHOWN = "com.quavaren.wallaby.IS_LIST_SHOWN";
	private static final String ARGS_FEATURE = "com.quavaren.wallaby.feature";
	/**
	 * Child fragment tags, used in onActivityCreated to find existing children after recreation
	 * instead of adding duplicates.
	 */
	private static final String TAG_LIST_FRAGMENT = "list";
	private static final String TAG_MAP_FRAGMENT = "map";
	private static final String TAG_RATIONALE_FRAGMENT = "permission rationale";

	/**
	 * Request codes that route results back to onRequestPermissionsResult and onActivityResult
	 * respectively.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 247;
	private static final int REQUEST_LOCATION_SETTINGS = 20148;

	/**
	 * Together with MAP_TILE_SIZE these give the miles visible across the screen: circumference
	 * times width in dp, divided by 256 times 2 to the zoom, since at zoom 0 the whole world spans
	 * one 256 dp tile.
	 */
	private static final float EARTH_CIRCUMFERENCE_MILES = 24901.5f;
	private static final float MAP_TILE_SIZE = 256;
	private static final float METERS_PER_MILE = 1609.34f;
	private static final float METERS_PER_KM = 1000;

	/**
	 * Most recent fix from locationCallback; showNearMe uses it directly when present instead of
	 * waiting for the next update.
	 */
	public Location _lastLocation;

	public VolleyProvider _volleyProvider;

	public TextView _toggleButton;
	public EditText _searchField;
	public Button _searchHereButton;
	public ImageButton _nearMeButton;
	public ProgressBar _progress;

	public LatLng _searchLocation; // The position around which we searched, not the camera's LatLng.
	public List<LocationItem> _locations;
	/**
	 * Subset of _locations within the feature's maximum distance; this same instance is cleared
	 * and refilled on each update rather than replaced.
	 */
	public ArrayList _filteredLocations;
	public FusedLocationProviderClient fusedLocationClient;
	/**
	 * Receives fused location updates on the main looper once continueCheckLocationSettings has
	 * registered it.
	 */
	public final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			// Results without a location are ignored, leaving _lastLocation at its previous value.
			if (locationResult.getLastLocation() == null) return;

			Location loc = locationResult.getLastLocation();
			_lastLocation = loc;
			// Only the first fix after the flag is raised recenters and searches; later fixes just
			// refresh _lastLocation so the map does not jump while the user pans.
			if (_updateOnMyLocationChange) {
				_updateOnMyLocationChange = false;

				LatLng latLng = new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude());
				_googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				search(latLng);
			}
		}
	};
	/**
	 * Built once in continueCheckLocationSettings and reused for both the settings check and the
	 * update registration.
	 */
	public LocationRequest _locationRequest;

	public boolean _useLocation = true;   // Pretend that we have location permission until we discover otherwise.
	public boolean _wasPermissionDenied; // When we return from the permissions dialog we will immediately call onResume.
									// Use this flag to remember that we did not have permission.
	public boolean _didAskForLocation;
	/**
	 * Set when device settings can't be satisfied; showNearMe then uses the feature's default
	 * location instead of waiting for a fix.
	 */
	public boolean _wasLocationServicesDisabled;
	/**
	 * True means the next location fix should center the map and run a search; onCameraIdle also
	 * ignores camera moves while it is set.
	 */
	public boolean _updateOnMyLocationChange = true;

	public final Handler _handler = new Handler(Looper.getMainLooper());

	public LocationDirectory _feature;
	public GeocodingHandler _geocodingHandler;
	public Request<?> _locationsRequest;
	public FeatureSupportInterface _featureSupport;
	public PlayServicesSupportProvider _playServicesSupportProvider;

	public SupportMapFragment _mapFragment;
	public LocationDirectoryListFragment _listFragment;
	public GoogleMap _googleMap;
	public Animator _flipRightIn, _flipRightOut, _flipLeftIn, _flipLeftOut;
	public boolean _isListShown;
	public boolean _isResolvingError;
	/**
	 * Permission names declared in the manifest, or null when neither location permission is
	 * declared.
	 */
	public String[] _locationPermission;

	/**
	 * Whether the map view should show the search-here button; kept separately so the flip
	 * listeners and updateView can restore it after the list is hidden.
	 */
	public boolean _showSearchHere;
	/**
	 * Defaults stand in until onActivityCreated measures the display.
	 */
	public float _dpScale = 1, _screenWidthDp = 240;

	/**
	 * Arguments carry the feature so it survives recreation; onAttach reads it back, so the
	 * fragment must be created through this method.
	 */
	public static LocationDirectoryFragment newInstance(LocationDirectory feature){
		final LocationDirectoryFragment fragment = new LocationDirectoryFragment();
		Bundle bundle = new Bundle(1);
		bundle.putParcelable(ARGS_FEATURE, feature);
		fragment.setArguments(bundle);
		return fragment;
	}

	// Based on our lowest required level of permission, figure out which permission strings to use
	public static String[] getBestLocationPermission(@NonNull Context c){
		// Reads the app's own manifest rather than runtime grants, so the result says what can be
		// requested, not what is allowed.
		boolean hasFine = false, hasCoarse = false;
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permList = pInfo.requestedPermissions;
			if (permList != null) {
				for (String p : permList) {
					if ("android.permission.ACCESS_FINE_LOCATION".equals(p)) hasFine = true;
					else if ("android.permission.ACCESS_COARSE_LOCATION".equals(p)) hasCoarse = true;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and treated as no declared permission, which leads to a null
			// result.
			Log.e(LOG_TAG, "Exception while checking for permissions: "+e.getMessage(), e);
		}
		// Returns fine plus coarse, fine only, or coarse only, matching what the manifest
		// declares.
		if (hasFine) return hasCoarse ? (new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}) : (new String[]{"android.permission.ACCESS_FINE_LOCATION"});
		else if (hasCoarse) return new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
		return null;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host activity must implement all three interfaces; otherwise these casts throw
		// ClassCastException at attach time.
		_volleyProvider = (VolleyProvider)context;
		_featureSupport = (FeatureSupportInterface)context;
		_playServicesSupportProvider = (PlayServicesSupportProvider)context;
		_feature = getArguments().getParcelable(ARGS_FEATURE);
		_locationPermission = getBestLocationPermission(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restoring _isResolvingError keeps continueCheckLocationSettings from relaunching a
		// settings dialog that is still open after recreation.
		if (savedInstanceState != null) {
			_isResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR);
			_isListShown = savedInstanceState.getBoolean(STATE_LIST_SHOWN);
		}
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

		DisplayMetrics dm = new DisplayMetrics();
		requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		_dpScale = dm.density;
		// Screen width in dp feeds every zoom-to-miles calculation below; for example 1080 px at
		// density 3 gives 360 dp.
		_screenWidthDp = (dm.widthPixels / dm.density);

		final FragmentManager fm = getChildFragmentManager();
		final Fragment mapFragment = fm.findFragmentByTag(TAG_MAP_FRAGMENT);
		// After recreation the child manager already holds the map fragment, so it is reused and
		// only asked for its map again.
		if (mapFragment != null){
			_mapFragment = (SupportMapFragment)mapFragment;
			_mapFragment.getMapAsync(this);
		} else if (_mapFragment == null) {
			final GoogleMapOptions options = new GoogleMapOptions()
					.mapToolbarEnabled(false)
					.rotateGesturesEnabled(false)
					.tiltGesturesEnabled(false)
					.zoomControlsEnabled(false);

			final LatLng latLng = _feature.getDefaultLocation();
			if (latLng != null) {
				// Start at the zoom level that shows about two miles across the screen width (in dip units).
				options.camera(CameraPosition.fromLatLngZoom(
						latLng,
						(float) (Math.log(_screenWidthDp * EARTH_CIRCUMFERENCE_MILES / 2 / MAP_TILE_SIZE) / Math.log(2.0f))));
			}

			_mapFragment = SupportMapFragment.newInstance(options);
			_mapFragment.getMapAsync(this);
		}

		final Fragment listFragment = fm.findFragmentByTag(TAG_LIST_FRAGMENT);
		if (listFragment != null){
			_listFragment = (LocationDirectoryListFragment)listFragment;
		} else if (_listFragment == null) {
			_listFragment = new LocationDirectoryListFragment();
		}

		// Only children not yet attached are added; commitNow runs the transaction immediately
		// instead of scheduling it, so both children are attached before updateView runs.
		final FragmentTransaction transaction = fm.beginTransaction();
		if (!_listFragment.isAdded()) transaction.add(R.id.container, _listFragment, TAG_LIST_FRAGMENT);
		if (!_mapFragment.isAdded()) transaction.add(R.id.container, _mapFragment, TAG_MAP_FRAGMENT);
		transaction.commitNow();

		// Each animator carries a listener that switches view visibility at its start or end, so
		// updateView only has to pick targets and start them.
		_flipLeftIn = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_left_in);
		_flipLeftIn.addListener(new FlipLeftInListener(this));
		_flipLeftOut = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_left_out);
		_flipLeftOut.addListener(new FlipLeftOutListener(this));
		_flipRightIn = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_right_in);
		_flipRightIn.addListener(new FlipRightInListener(this));
		_flipRightOut = AnimatorInflater.loadAnimator(getContext(), R.animator.flip_right_out);
		_flipRightOut.addListener(new FlipRightOutListener(this));
		updateView(_isListShown, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_location_directory, container, false);

		final TextView titleView = view.findViewById(R.id.title);
		final NetworkImageView titleImage = view.findViewById(R.id.title_image);
		_searchField = view.findViewById(R.id.search_field);
		// The listener holds the fragment weakly; see SearchEditorActionListener for how a search
		// query becomes a geocoding request.
		_searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
		_toggleButton = view.findViewById(R.id.toggle_button);
		_toggleButton.setOnClickListener(this);
		_searchHereButton = view.findViewById(R.id.search_here_button);
		_searchHereButton.setOnClickListener(this);
		_nearMeButton = view.findViewById(R.id.near_me);
		_nearMeButton.setOnClickListener(this);
		_progress = view.findViewById(R.id.progress);

		// Colors come from the feature's configuration and are applied to every control, including
		// the indeterminate progress drawable.
		final FeatureColors colors = _feature.getColors();
		final int foreground = colors.getForeground();
		final ColorStateList buttonTextColors = colors.getButtonText();
		final ColorStateList buttonBackgroundColors = colors.getButtonBackground();
		view.setBackgroundColor(colors.getBackground());
		titleView.setBackgroundColor(_feature.getTitleBackgroundColor());
		titleView.setTextColor(_feature.getTitleColor());
		titleView.setText(_feature.getTitleText());
		titleView.setGravity(_feature.titleAlignStart() ? Gravity.CENTER_VERTICAL|Gravity.START : Gravity.CENTER);
		// The title image loads only when the feature supplies a link; otherwise the view keeps
		// its default content.
		if (!TextUtils.isEmpty(_feature.getTitleImageLink())) {
			titleImage.setImageUrl(_feature.getTitleImageLink(), _volleyProvider.getImageLoader());
		}
		FeatureColors.setButtonColor(_searchField, foreground, true);
		_searchField.setHintTextColor(FeatureColors.createHintColor(foreground));
		_toggleButton.setTextColor(buttonBackgroundColors);
		view.findViewById(R.id.searches).setBackgroundColor(foreground);
		_searchHereButton.setTextColor(buttonTextColors);
		ViewCompat.setBackgroundTintList(_searchHereButton, buttonBackgroundColors);
		_nearMeButton.setImageDrawable(FeatureColors.drawableWithColor(_nearMeButton.getDrawable(), buttonTextColors));
		ViewCompat.setBackgroundTintList(_nearMeButton, buttonBackgroundColors);
		_progress.getIndeterminateDrawable().setColorFilter(colors.getButtonNormal(), PorterDuff.Mode.SRC_IN);

		return view;
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume "+(_wasPermissionDenied ? "permission was denied" : ""));
		super.onResume();
		// Returning from a denied permission request lands here; location is turned off, the user
		// gets a snackbar linking to the app's settings page, and showNearMe falls back to the
		// default location.
		if (_wasPermissionDenied){
			_wasPermissionDenied = false;
			_didAskForLocation = true;
			_useLocation = false;
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+requireContext().getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Snackbar.make(_toggleButton, getString(R.string.wallaby_error_permission, getString(R.string.wallaby_feature_name_location_directory)), Snackbar.LENGTH_LONG)
					.setAction(R.string.action_settings, v -> startActivity(intent))
					.show();
			showNearMe();
		} else {
			// Does nothing until the map is ready; onMapReady calls it again once the map exists.
			checkLocationSettings();
		}

		// Features that don't need a search point load their full list once, from cache if
		// possible; when the cache is empty the request is sent and updateLocations returns at
		// once on the null list.
		if (_locations == null && !_feature.requiresLocation()) {
			List<LocationItem> locations = _feature.getCachedList(true);
			if (locations == null) {
				_locationsRequest = _feature.getRequest(this, this);
				_volleyProvider.getRequestQueue().add(_locationsRequest);
				_progress.setVisibility(View.VISIBLE);
			}
			updateLocations(locations);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// One grant is enough; for example coarse granted with fine denied still continues to
			// the settings check.
			if (Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_GRANTED)) {
				continueCheckLocationSettings();
			} else {
				// Handled by onResume, which runs right after the permission dialog closes.
				_wasPermissionDenied = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the settings resolution dialog; clearing _isResolvingError lets the next check
		// run, and declining turns location use off so showNearMe falls back.
		if (requestCode == REQUEST_LOCATION_SETTINGS) {
			_isResolvingError = false;
			if (resultCode != Activity.RESULT_OK) _useLocation = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending feed and geocoding requests are cancelled so their callbacks don't touch views
		// after the fragment stops; the progress bar is hidden to match.
		if (_locationsRequest != null) {
			_locationsRequest.cancel();
			_locationsRequest = null;
		}
		if (_geocodingHandler != null){
			_geocodingHandler.cancel();
			_geocodingHandler = null;
		}
		_progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
		// Updates stop while paused; continueCheckLocationSettings registers them again when the
		// check reruns.
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_RESOLVING_ERROR, _isResolvingError);
		outState.putBoolean(STATE_LIST_SHOWN, _isListShown);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is dismissed for every button so it doesn't cover the map or list.
		final InputMethodManager inputMethodManager = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		final int id = v.getId();
		if (id == R.id.toggle_button){
			updateView(!_isListShown, true);
		} else if (id == R.id.search_here_button){
			// Search here clears any typed address because the search now follows the camera
			// center, not the text.
			_searchField.setText(null);
			search(_googleMap.getCameraPosition().target);
		} else if (id == R.id.near_me){
			showNearMe();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map arrives asynchronously, so the location check and marker drawing that need it
		// run here as well.
		googleMap.setOnCameraIdleListener(this);
		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setIndoorEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

		_googleMap = googleMap;
		checkLocationSettings();
		// Draws markers for a list that may have arrived before the map; a null list is ignored.
		updateLocations(_locations); // Draw them if we've already got them
	}

	@Override
	public void onCameraIdle() {
		// While waiting for the first fix the button stays hidden; once shown it stays until
		// search() hides it.
		if (!_updateOnMyLocationChange && !_showSearchHere) {
			// Only show the search button if we are far enough away
			if (_searchLocation != null) {
				final CameraPosition newPos = _googleMap.getCameraPosition();
				final float[] results = new float[1];
				Location.distanceBetween(
						_searchLocation.latitude, _searchLocation.longitude,
						newPos.target.latitude, newPos.target.longitude,
						results);
				final float distanceMiles = results[0] / METERS_PER_MILE; // Distance camera has changed since last search
				final float zoom = newPos.zoom;
				// Ratio example: at about 2 miles across the screen the threshold is 3, so moving
				// 1 mile gives ratio 2 and shows the button, while moving 0.5 mile gives ratio 4
				// and returns; with no movement the ratio is infinite and also returns.
				final float miles = ((float)(EARTH_CIRCUMFERENCE_MILES*_screenWidthDp)) / (MAP_TILE_SIZE * (float)Math.pow(2, zoom)); // Miles on screen at current zoom level
				final float mileThreshold = (miles < 40) ? 3 : 8; // Ratio below which the search button is shown
				final float ratio = miles / distanceMiles; // The ratio of distance displayed on screen to distance the center has changed
				Log.d(LOG_TAG, "Camera Change dm = " + distanceMiles + ", sm = " + miles + ", ratio = " + ratio + ", zoom = " + zoom);
				if (!(ratio < mileThreshold)) return;
			}
		} else if (_updateOnMyLocationChange) {
			return;
		}

		_showSearchHere = true;
		_searchHereButton.setVisibility(View.VISIBLE);
	}

	@Override
	public LocationDirectory getFeature() {
		return _feature;
	}

	@Override
	public List<LocationItem> getLocations(){
		// The list child sees only the distance-filtered locations.
		return _filteredLocations;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Markers are tagged with their item in updateLocations, which is how a tapped info window
		// maps back to data.
		if (marker.getTag() instanceof LocationItem) {
			onLocationItemSelected((LocationItem)marker.getTag());
		}
	}

	@Override
	public void onLocationItemSelected(LocationItem item) {
		// Opens the detail view through the host, using the display type the feature asks for.
		_featureSupport.showFeatureContentFragment(this, _feature, _feature.getDetailDisplayType(), LocationDetailFragment.newInstance(_feature, item));
	}

	@Override
	public void refresh() {
		// Kick off a new search if we've got our old query location, otherwise report an empty list
		if (_searchLocation == null) {
			if (_listFragment != null) _listFragment.onLocationsUpdated(Collections.emptyList());
		} else {
			final LatLng oldSearchLocation = _searchLocation;
			// Clearing the stored point keeps search() from skipping the repeat as a duplicate.
			_searchLocation = null;
			search(oldSearchLocation);
		}
	}

	@Override
	public void onResponse(List<LocationItem> response) {
		// Clearing the pending request first means onStop won't try to cancel a completed one.
		_locationsRequest = null;
		updateLocations(response);
		processSearchResults();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		_locationsRequest = null;
		// A failed refresh that still has cached data is treated as a normal response.
		if (error instanceof VolleyErrorWithCachedResponse) {
			final VolleyErrorWithCachedResponse err = (VolleyErrorWithCachedResponse)error;
			try {
				onResponse((List<LocationItem>) err.response);
				return;
			} catch (ClassCastException e) {
				Log.e(LOG_TAG, "Cached data was not of correct type: "+e.getMessage(), e);
				// If the cached data can't be cast, the underlying cause becomes the logged error.
				error = (VolleyError) error.getCause();
			}
		}
		Log.e(LOG_TAG, "Error loading location feed: "+error.getMessage(), error);
		// Failure yields an empty list, which still runs processSearchResults and so the
		// empty-result snackbar.
		onResponse(Collections.emptyList());
	}

	public final void checkLocationSettings(){
		Log.d(LOG_TAG, "checkLocationSettings: map is " + (_googleMap == null ? "null" : ("set and my location is " + (_googleMap.isMyLocationEnabled() ? "enabled": "not enabled"))));
		// Runs only once the map exists and its my-location layer is off.
		if (_googleMap != null && !_googleMap.isMyLocationEnabled()) {
			// The permission list is resolved again here if attaching didn't produce one.
			if (_locationPermission == null) {
				_locationPermission = getBestLocationPermission(requireContext());
			}

			if (_locationPermission != null) {
				continueCheckLocationSettings();
			}
			else {
				// No location permission is declared at all, so the screen works from the default
				// location only.
				_useLocation = false;
			}
		}
	}

	public final void continueCheckLocationSettings(){
		// Either permission being granted is enough to proceed.
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
		) {
			_useLocation = true;
			// A settings dialog is still open; its result arrives in onActivityResult.
			if (_isResolvingError) return; // Let the resolution finish

			fusedLocationClient.removeLocationUpdates(locationCallback); // Stop any earlier updates before checking again

			if (_locationRequest == null) {
				// Updates every 10 seconds, no faster than every 5; high accuracy is asked for
				// only when fine location is declared, otherwise balanced power.
				_locationRequest = LocationRequest.create()
						.setInterval(10 * 1000)
						.setFastestInterval(5 * 1000)
						.setPriority(_locationPermission == null ||
								!Arrays.asList(_locationPermission).contains(Manifest.permission.ACCESS_FINE_LOCATION) ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY :
								LocationRequest.PRIORITY_HIGH_ACCURACY);
			}

			LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
					.addLocationRequest(_locationRequest)
					.build();
			SettingsClient settingsClient = LocationServices.getSettingsClient(requireActivity());
			// The completion listener is tied to the activity, so it is not delivered once the
			// activity stops.
			settingsClient.checkLocationSettings(settingsRequest)
					.addOnCompleteListener(requireActivity(), (task) -> {
						if (task.isSuccessful()) {
							// Settings are satisfied; fixes now flow to locationCallback on the
							// main looper.
							fusedLocationClient.requestLocationUpdates(_locationRequest, locationCallback, Looper.getMainLooper());
						} else if (task.getException() instanceof ResolvableApiException) {
							// Ask the user to change the location settings
							try {
								_isResolvingError = true;
								// The system dialog returns through onActivityResult with
								// REQUEST_LOCATION_SETTINGS.
								startIntentSenderForResult(((ResolvableApiException) task.getException()).getResolution().getIntentSender(),
										REQUEST_LOCATION_SETTINGS, null, 0, 0, 0, null);
							} catch (IntentSender.SendIntentException e) {
								_isResolvingError = false;
								_wasLocationServicesDisabled = true;
							}
						} else {
							// Settings can't be fixed from here, so showNearMe will use the
							// default location.
							_wasLocationServicesDisabled = true;
						}
					});
		} else {
			Log.d(LOG_TAG, "continueCheckLocationSettions " + (_useLocation ? "use location true" : "user location false"));
			// Once location has been turned off the user is not asked again from this path.
			if (_useLocation) {
				if (_locationPermission != null && _locationPermission.length != 0) {
					for (final String perm : _locationPermission) {
						// The rationale dialog is shown for the first permission that needs one,
						// and the request only follows its positive button; declining leaves
						// things as they are.
						if (shouldShowRequestPermissionRationale(perm)) {
							AlertDialogFragment fragment = AlertDialogFragment.newInstance(getString(R.string.wallaby_error_permission, getString(R.string.wallaby_feature_name_location_directory)), false);
							fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
								@Override
								public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
									requestPermissions(_locationPermission, REQUEST_LOCATION_PERMISSION);
								}

								@Override
								public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
								}
							});
							fragment.show(getChildFragmentManager(), TAG_RATIONALE_FRAGMENT);
							return;
						}
					}
				}
				// No rationale is needed, so the system permission dialog opens directly.
				requestPermissions(_locationPermission, REQUEST_LOCATION_PERMISSION);
			}
		}
	}

	/**
	 * Hides the search-here button even when the point repeats, since a search at this spot has
	 * already happened.
	 */
	public final void search(final LatLng searchLocation){
		_showSearchHere = false;
		_searchHereButton.setVisibility(View.GONE);
		if (_searchLocation != null && _searchLocation.equals(searchLocation)) return; // Already searched at this location

		_searchLocation = searchLocation;

		// Features that need a location fetch results per point, cancelling any earlier fetch;
		// others already hold every item and just re-sort for the new point.
		if (_feature.requiresLocation()) {
			if (_locationsRequest != null) _locationsRequest.cancel();
			_locationsRequest = _feature.getRequest(searchLocation, this, this);
			_volleyProvider.getRequestQueue().add(_locationsRequest);
			_progress.setVisibility(View.VISIBLE);
		} else {
			processSearchResults();
		}
	}

	public final void processSearchResults(){
		// Needs both a list and a search point; whichever arrives second triggers the real work.
		if (_locations == null || _searchLocation == null) return;

		_progress.setVisibility(View.INVISIBLE);

		if (!_feature.requiresLocation()) {
			for (LocationItem item : _locations) {
				// Each item's distance is set from the search point before sorting, so ordering
				// and the distance filter reflect the current search.
				item.setDistance(_searchLocation);
			}
			Collections.sort(_locations);
			updateLocations(_locations); // Sets _filteredLocations
		}

		if (_listFragment != null) {
			_listFragment.onLocationsUpdated(_filteredLocations);
		}
		// An empty filtered list only shows a snackbar; the camera is left alone.
		if (_filteredLocations == null || _filteredLocations.size() <= 0) {
			Snackbar.make(_toggleButton, R.string.wallaby_missing_location_directory_empty, Snackbar.LENGTH_LONG).show();
		} else {
			if (_googleMap == null) return;

			// The first filtered item sets the framing; its distance is converted from meters to
			// miles.
			final float distanceMiles = ((LocationItem)_filteredLocations.get(0)).getDistance() / METERS_PER_MILE;
			final float zoom = _googleMap.getCameraPosition().zoom;
			final float miles = ((float)(EARTH_CIRCUMFERENCE_MILES*_screenWidthDp)) / (MAP_TILE_SIZE * (float)Math.pow(2, zoom)); // Miles on screen at current zoom level
			final float mileThreshold = distanceMiles * 2; // If the distance is greater than half the screen width, adjust the map's bounds
			Log.d(LOG_TAG, "processSearchResults: distance = " + distanceMiles + ", miles = " + miles + ", zoom = " + zoom);

			// Reframes only when twice that distance exceeds the visible width; for example an
			// item 1.5 miles away on a 2-mile-wide screen gives 3 > 2, so the camera moves.
			if (mileThreshold > miles) {
				final LatLng door = ((LocationItem) _filteredLocations.get(0)).getLocation();
				final double radiusMeters = MapUtil.computeDistanceBetween(_searchLocation, door);
				final double heading = MapUtil.computeHeading(_searchLocation, door);

				// Frame the nearest location with the search point in the middle, or just zoom out if no opposite point is found.
				final LatLng center = MapUtil.computeOffsetOrigin(_searchLocation, radiusMeters, heading);
				// Two extra miles of margin; for the 1.5-mile example on a 360 dp screen, 5 miles
				// gives a zoom of about 12.8. This zoom is used only when no center point is
				// found.
				final float zoomMiles = mileThreshold + 2;
				final float newZoomLevel = (float)(Math.log(EARTH_CIRCUMFERENCE_MILES * (_screenWidthDp) / zoomMiles / MAP_TILE_SIZE) / Math.log(2));
				Log.d(LOG_TAG, "processSearchResults: new zoom = " + newZoomLevel + ", miles = " + zoomMiles);
				if (center == null){
					_googleMap.animateCamera(CameraUpdateFactory.zoomTo(newZoomLevel));
				} else {
					// Bounds around the item and its mirror point across the search location, with
					// 16 dp of padding.
					final int padding = (int)(16*_dpScale);
					_googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MapUtil.createLatLngBounds(door, center), padding));
				}
			}
		}
	}

	/**
	 * With animation the flip listeners switch visibility during the flip; without it visibility
	 * is set here at once, as on first layout after onActivityCreated.
	 */
	public final void updateView(final boolean showList, final boolean animate){
		_isListShown = showList;
		if (showList) {
			_toggleButton.setText(R.string.wallaby_button_location_directory_map);
			// The near-me and search-here buttons apply only to the map, so the list face hides
			// them.
			_nearMeButton.setVisibility(View.GONE);
			_searchHereButton.setVisibility(View.GONE);
			if (animate) {
				_flipRightOut.setTarget(_mapFragment.getView());
				_flipRightIn.setTarget(_listFragment.getView());
				_flipRightOut.start();
				_flipRightIn.start();
			} else {
				View view = _listFragment.getView();
				if (view != null) view.setVisibility(View.VISIBLE);
				view = _mapFragment.getView();
				if (view != null) view.setVisibility(View.INVISIBLE);
			}
		} else {
			_toggleButton.setText(R.string.wallaby_button_location_directory_list);
			if (animate) {
				_flipLeftOut.setTarget(_listFragment.getView());
				_flipLeftIn.setTarget(_mapFragment.getView());
				_flipLeftOut.start();
				_flipLeftIn.start();
			} else {
				_nearMeButton.setVisibility(View.VISIBLE);
				if (_showSearchHere) _searchHereButton.setVisibility(View.VISIBLE);
				View view = _listFragment.getView();
				if (view != null) view.setVisibility(View.INVISIBLE);
				view = _mapFragment.getView();
				if (view != null) view.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void showNearMe(){
		_searchField.setText(null);
		// Three cases: a known fix centers and searches now; permission and settings allowed but
		// no fix yet waits for locationCallback; otherwise the default location is used.
		if (_useLocation && !_wasLocationServicesDisabled) {
			if (_lastLocation != null) {
				final LatLng latLng = new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude());
				_googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				search(latLng);
			} else {
				_updateOnMyLocationChange = true; // when we get a location, we will set this to false and make our first search
			}
		} else {
			// Location is unavailable, so fall back to the default location
			_updateOnMyLocationChange = false;
			final LatLng latLng = _feature.getDefaultLocation();
			if (latLng != null) {
				_googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				search(latLng);
			}
			// The first fallback also retries the location check once, raising
			// _updateOnMyLocationChange so a fix that arrives later still recenters.
			if (!_didAskForLocation){
				_didAskForLocation = true;
				_useLocation = true;
				_wasLocationServicesDisabled = false;
				_updateOnMyLocationChange = true;
				checkLocationSettings();
			}
		}
	}

	public final void updateLocations(final List<LocationItem> response){
		// A null list is ignored, so onResume and onMapReady can pass one before any data exists.
		if (response == null) return;

		_locations = response;
		// Distances are in meters; for example a limit of 5 excludes an item 9000 m away, since
		// that is about 5.6 miles.
		int maxDistance = _feature.getMaxDistance(); // Limit of displayed locations in miles, 0 = no limit.
		if (_filteredLocations == null) _filteredLocations = new ArrayList<>(response.size());
		else _filteredLocations.clear();

		if (maxDistance == 0){
			_filteredLocations.addAll(response);
		} else {
			for (LocationItem item: response){
				if (item.getDistance()/METERS_PER_MILE <= maxDistance) _filteredLocations.add(item);
			}
		}

		// Everything below this point only deals with the map display, not the Array List
		if (_googleMap == null) return;

		// All markers are rebuilt from the filtered list on every update, so stale pins never
		// remain.
		_googleMap.clear();
		final float[] hsv = new float[3];
		// Only the hue of the feature's pin color is used, since default markers take a hue.
		Color.colorToHSV(_feature.getPinColor(), hsv);

		final Locale locale = Locale.getDefault();
		final String subtitleFormat = getString(R.string.wallaby_format_location_directory_subtitle);
		final String distanceFormat;
		final float distanceDivisor;
		if (_feature.isMiles()) {
			distanceFormat = getString(R.string.wallaby_format_location_directory_miles);
			distanceDivisor = METERS_PER_MILE;
		} else {
			distanceFormat = getString(R.string.wallaby_format_location_directory_km);
			distanceDivisor = METERS_PER_KM;
		}
		String subtitle;
		for (LocationItem item : (ArrayList<LocationItem>) _filteredLocations) {
			subtitle = item.getSubtitle();
			// Items without their own subtitle show distance; for example 3218.68 m in miles gives
			// 2.0 passed to the distance format.
			if (TextUtils.isEmpty(subtitle)) {
				subtitle = String.format(locale,
						subtitleFormat,
						String.format(
								locale,
								distanceFormat,
								item.getDistance()/distanceDivisor));
			}
			final MarkerOptions markerOptions = new MarkerOptions()
					.position(item.getLocation())
					.title(item.getName())
					.snippet(subtitle)
					.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));

			final Marker marker = _googleMap.addMarker(markerOptions);
			// The tag links the marker back to its item for onInfoWindowClick.
			if (marker != null) marker.setTag(item);
		}
	}

	/**
	 * Each instance sends its geocoding request as soon as it is constructed; the fragment keeps
	 * at most one in _geocodingHandler so onStop and a new query can cancel it.
	 */
	public class GeocodingHandler implements Response.Listener<GeocoderRequest.GeocodeResult>, Response.ErrorListener {
		public final GeocoderRequest _request;

		public GeocodingHandler(String address){
			_request = new GeocoderRequest(address, this, this);
			_volleyProvider.getRequestQueue().add(_request);
			_progress.setVisibility(View.VISIBLE);
		}

		public void cancel(){
			_request.cancel();
		}

		@Override
		public void onResponse(GeocoderRequest.GeocodeResult geocodeResult) {
			// Drops the fragment's reference first, so a later query starts a new handler instead
			// of cancelling this finished one.
			_geocodingHandler = null;
			if (geocodeResult != null){
				// The field shows the resolved name with the cursor at its end, then the map moves
				// and searches at the result.
				_searchField.setText(geocodeResult.getName());
				_searchField.setSelection(_searchField.length());
				final LatLng latLng = geocodeResult.getLocation();
				_googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				search(geocodeResult.getLocation());
			} else {
				// A null result means the address was not found, distinct from the network error
				// below.
				_progress.setVisibility(View.INVISIBLE);
				Snackbar.make(_searchField, R.string.wallaby_missing_location_directory_not_found, Snackbar.LENGTH_LONG).show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			_geocodingHandler = null;
			_progress.setVisibility(View.INVISIBLE);
			Log.w(LOG_TAG, "Error geocoding location: " + error.getMessage(), error);
			Snackbar.make(_searchField, R.string.wallaby_missing_location_directory_error, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * At the start of the flip back to the map, the list is hidden and the map shown. Like the
	 * other listeners it holds the fragment weakly and does nothing once the fragment is gone.
	 */
	private static class FlipLeftInListener extends AnimatorListenerAdapter {
		private final WeakReference<LocationDirectoryFragment> _fragment;

		FlipLeftInListener(LocationDirectoryFragment fragment) {
			_fragment = new WeakReference<>(fragment);
		}

		@Override
		public void onAnimationStart(@NonNull Animator animation) {
			LocationDirectoryFragment fragment = _fragment.get();
			if (fragment != null) {
				View view = fragment._listFragment.getView();
				if (view != null) view.setVisibility(View.INVISIBLE);
				view = fragment._mapFragment.getView();
				if (view != null) view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Map buttons reappear as the list flips out, including search-here only if it was pending.
	 */
	private static class FlipLeftOutListener extends AnimatorListenerAdapter {
		private final WeakReference<LocationDirectoryFragment> _fragment;

		FlipLeftOutListener(LocationDirectoryFragment fragment) {
			_fragment = new WeakReference<>(fragment);
		}

		@Override
		public void onAnimationStart(@NonNull Animator animation) {
			final LocationDirectoryFragment fragment = _fragment.get();
			if (fragment != null) {
				fragment._nearMeButton.setVisibility(View.VISIBLE);
				if (fragment._showSearchHere) fragment._searchHereButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The list becomes visible as it flips in, and search-here is hidden alongside it.
	 */
	private static class FlipRightInListener extends AnimatorListenerAdapter {
		private final WeakReference<LocationDirectoryFragment> _fragment;

		FlipRightInListener(LocationDirectoryFragment fragment) {
			_fragment = new WeakReference<>(fragment);
		}

		@Override
		public void onAnimationStart(@NonNull Animator animation) {
			final LocationDirectoryFragment fragment = _fragment.get();
			if (fragment != null) {
				View listView = fragment._listFragment.getView();
				if (listView != null) listView.setVisibility(View.VISIBLE);
				if (fragment._showSearchHere) fragment._searchHereButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Near-me and the map are hidden only after the map has finished flipping out, so they stay
	 * visible during the animation.
	 */
	private static class FlipRightOutListener extends AnimatorListenerAdapter {
		private final WeakReference<LocationDirectoryFragment> _fragment;

		FlipRightOutListener(LocationDirectoryFragment fragment) {
			_fragment = new WeakReference<>(fragment);
		}

		@Override
		public void onAnimationEnd(@NonNull Animator animation) {
			final LocationDirectoryFragment fragment = _fragment.get();
			if (fragment != null) {
				fragment._nearMeButton.setVisibility(View.GONE);
				View view = fragment._mapFragment.getView();
				if (view != null) view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Turns the keyboard's search action into a geocoding request for the typed text.
	 */
	private static class SearchEditorActionListener implements EditText.OnEditorActionListener {
		private final WeakReference<LocationDirectoryFragment> _fragment;

		SearchEditorActionListener(LocationDirectoryFragment fragment) {
			_fragment = new WeakReference<>(fragment);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			final LocationDirectoryFragment fragment = _fragment.get();
			// Only the search action is handled; other actions return false so the default
			// handling applies.
			if (fragment != null && actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager inputMethodManager = (InputMethodManager)fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				String query = v.getText().toString();
				// An empty query is consumed without a search; a new query cancels any geocode
				// still in flight before starting its own.
				if (!TextUtils.isEmpty(query)) {
					if (fragment._geocodingHandler != null) {
						fragment._geocodingHandler.cancel();
						fragment._geocodingHandler = null;
					}
					if (fragment._geocodingHandler == null) {
						fragment._geocodingHandler = fragment.new GeocodingHandler(query);
					}
				}
				return true;
			}
			return false;
		}
	}
}
