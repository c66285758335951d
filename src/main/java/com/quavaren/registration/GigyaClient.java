/*
 * Drives Gigya account sign-in, registration and password reset over Volley, and keeps the
 * signed-in UID and display text in shared preferences. Each action shows the shared loading
 * dialog, builds a method URL with createBuilder, and sends it through call with a
 * GigyaResponseListener subclass, whose onResponse routes each answer to onLoadComplete or
 * onLoadError by its errorCode. Every successful login ends in onLoginComplete, which stores the
 * user, updates the loyalty fragment and the base class, and closes the login screen. Social
 * sign-in chains several calls: the page's redirect leads to getAccountInfo or
 * finalizeRegistration, and a missing-data error from the latter fetches the profile and opens the
 * social signup form. startSocialLogin needs the login or the loyalty fragment to be present,
 * because the page is started from it.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * Registration client for Gigya accounts. It calls the accounts REST methods under the configured
 * base URL and the site's data center; answers are JSON with an errorCode, 0 for success. Social
 * sign-in runs in a web page whose redirect hands back the account's UID, or a regToken while the
 * registration still needs details. A UID kept in the "GigyaPrefs" preferences counts as logged in.
 */
public class GigyaClient extends RegistrationClient {

	/**
	 * Request code that the social sign-in page is started with from the fragment on screen.
	 */
	private static final int SOCIAL_LOGIN_REQUEST = 7474;
	/**
	 * Extra key under which the web page returns the redirect URL it stopped at;
	 * onSocialLoginResult reads the same key.
	 */
	private static final String SOCIAL_REDIRECT_KEY = "com.quavaren.registration.GIGYA_REDIRECT";

	public final String _key;
	public final String _secret;
	public final String _redirect;
	public final boolean _shouldShowOnLaunch;
	public final String _baseUrl;
	public final SharedPreferences _sharedPreferences;
	public final ProgressDialogFragment _loading;
	/**
	 * The login screen currently added, or null; closeLogin clears it, and the social registration
	 * listener either reuses it or creates and adds a new one.
	 */
	public GigyaLoginFragment _loginFragment;
	public GigyaLoyaltyFragment _loyaltyFragment;
	public int _loginFragmentContainerId;
	/**
	 * Provider code recorded by startSocialLogin; the social listeners forward it to
	 * onLoginComplete.
	 */
	public int _socialType;
	public String _uid;
	public String _displayEmail;
	public boolean _didStartSession;

	public GigyaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
			String key, String secret, String dataCenter, String redirect, boolean showOnLaunch) {
		super(activity, provider, feature);
		_key = key;
		_secret = secret;
		_redirect = redirect;
		_shouldShowOnLaunch = showOnLaunch;
		// Base URL, then data center, then a slash, so for data center "dc" a later
		// createBuilder("accounts.login") yields the base URL followed by dc/accounts.login.
		_baseUrl = activity.getString(R.string.settings_gigya_base_url) + dataCenter + "/";
		_sharedPreferences = activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE);
		// Login state is restored at construction, so after onLoginComplete stored a UID,
		// isLoggedIn is already true on a later launch.
		_uid = _sharedPreferences.getString("UID", null);
		_displayEmail = _sharedPreferences.getString("Email", null);

		// One non-cancelable loading dialog serves every request and listener; showLoading and the
		// listeners check isAdded before showing it, so the same fragment is never added twice.
		_loading = ProgressDialogFragment.newInstance(R.string.loading);
		_loading.setIndeterminate(true);
		_loading.setCancelable(false);
	}

	/**
	 * Every Gigya call carries the API key and the secret as query parameters; callers append
	 * their method's own parameters to the returned builder.
	 */
	public Uri.Builder createBuilder(String gigyaMethod) {
		return Uri.parse(_baseUrl + gigyaMethod).buildUpon()
				.appendQueryParameter("apiKey", _key)
				.appendQueryParameter("secret", _secret);
	}

	public void call(Uri uri, GigyaResponseListener listener) {
		// The listener supplies the HTTP method and acts as both the success and the error
		// callback; with a null body, all parameters travel in the URL.
		JsonObjectRequest request = new JsonObjectRequest(listener._method, uri.toString(), null, listener, listener);
		// Tagged so that endSession cancels whatever is still running.
		request.setTag(this);
		provider.getRequestQueue().add(request);
	}

	/**
	 * Single exit for every successful login. It sets the fields and persists them, updates the
	 * loyalty fragment, lets the base class react through onUserLevelChanged, and then removes the
	 * login screen. Email logins pass the typed address; the social listeners pass an empty email,
	 * so the name is shown.
	 */
	void onLoginComplete(String uid, String name, String email, int socialType) {
		_uid = uid;
		// A social account may come without an email; its name is shown instead.
		_displayEmail = TextUtils.isEmpty(email) ? name : email;
		// apply writes in the background; the fields are set first, so isLoggedIn reflects the
		// login at once.
		_sharedPreferences.edit().putString("UID", uid).putString("Email", _displayEmail).apply();
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedIn(_displayEmail);
		}
		onUserLevelChanged();
		closeLogin();
	}

	@Override
	public void startSession(int welcomeScreen) {
		// The container id is stored on every call, because the social registration form is later
		// added to it.
		_loginFragmentContainerId = welcomeScreen;
		// Only the first startSession of this client can ask for the welcome screen; every later
		// call reports false.
		if (!_didStartSession) {
			_didStartSession = true;
			boolean showWelcome = false;
			// Until a remind or skip time has passed, the login screen isn't asked for on launch.
			if (!isLoggedIn() && _shouldShowOnLaunch) {
				Calendar remindMe = Calendar.getInstance();
				// With no reminder stored the value is 0, the epoch, which lies before today's
				// noon, so a user who never chose remind or skip is shown the welcome screen.
				remindMe.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0));
				Calendar twelve = Calendar.getInstance();
				twelve.set(Calendar.HOUR_OF_DAY, 12);
				twelve.set(Calendar.MINUTE, 0);
				twelve.set(Calendar.SECOND, 0);
				twelve.set(Calendar.MILLISECOND, 0);
				// Compared with today's noon, not with now. remindIn(30) on day 1 stores noon of
				// day 31; on day 31 the two are equal and before is false, so the welcome screen
				// is asked for again from day 32, at any hour.
				showWelcome = remindMe.before(twelve);
			}
			provider.onSessionStarted(showWelcome);
		} else {
			provider.onSessionStarted(false);
		}
	}

	@Override
	public void endSession() {
		// Cancels every request that call tagged with this client, so no listener fires after the
		// session ends.
		provider.getRequestQueue().cancelAll(this);
	}

	@Override
	public boolean isLoggedIn() {
		// Being logged in means only that a UID is held; logout sets it back to null.
		return _uid != null;
	}

	@Override
	public void showWelcome(int welcomeScreen) {
		// The welcome variant of the login fragment; while it shows, onBackPressed leaves the back
		// press unconsumed instead of closing it.
		_loginFragment = GigyaLoginFragment.newWelcomeInstance();
		_loginFragment.setGigyaClient(this);
		// commitAllowingStateLoss does not throw after the activity has saved its state, but a
		// fragment added then can be lost when the activity is restored.
		activity.getSupportFragmentManager().beginTransaction().add(welcomeScreen, _loginFragment).commitAllowingStateLoss();
		// Paired with the loginFinished call that closeLogin makes.
		provider.loginStarted();
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Each call creates a new loyalty fragment and makes it the tracked one; login and logout
		// updates go only to that newest instance.
		_loyaltyFragment = new GigyaLoyaltyFragment();
		_loyaltyFragment.setGigyaClient(this);
		return _loyaltyFragment;
	}

	public void onLoyaltyFragmentClosed(GigyaLoyaltyFragment fragment) {
		// Identity check, so that an older fragment closing after a newer one was created does not
		// clear the newer reference.
		if (_loyaltyFragment == fragment) {
			_loyaltyFragment = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// The fragment first gets to handle back itself; failing that, a welcome screen lets the
		// press through, and any other login screen is closed and the press consumed.
		if (_loginFragment != null) {
			if (_loginFragment.onBackPressed()) {
				return true;
			} else if (_loginFragment.isWelcomeInstance()) {
				return false;
			} else {
				closeLogin();
				return true;
			}
		}
		return false;
	}

	public void closeLogin() {
		if (_loginFragment != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(_loginFragment).commitAllowingStateLoss();
			_loginFragment = null;
		}
		// loginFinished is reported even when no login fragment was showing, with the current
		// login state.
		provider.loginFinished(isLoggedIn());
	}

	public void remindLater() {
		// Remind-later hides the launch welcome for 30 days and skipping hides it for 60; both
		// close the login screen.
		remindIn(30);
	}

	public void skipLogin() {
		remindIn(60);
	}

	/**
	 * Keeps the login screen from showing on launch for the given number of days.
	 */
	private void remindIn(int days) {
		Calendar remindAt = Calendar.getInstance();
		remindAt.set(Calendar.HOUR_OF_DAY, 12);
		remindAt.set(Calendar.MINUTE, 0);
		remindAt.set(Calendar.SECOND, 0);
		remindAt.set(Calendar.MILLISECOND, 0);
		// Noon today plus the given number of days, at whatever hour this runs; adding to
		// DAY_OF_MONTH rolls over into later months and years.
		remindAt.add(Calendar.DAY_OF_MONTH, days);
		_sharedPreferences.edit().putLong("RemindMe", remindAt.getTimeInMillis()).apply();
		closeLogin();
	}

	/**
	 * Uses accounts.login with the address as loginID; AccountListener then signs the user in,
	 * with the typed address as the display text.
	 */
	public void verifyMemberCridentials(String email, String password) {
		showLoading();
		Uri.Builder builder = createBuilder("accounts.login");
		builder.appendQueryParameter("loginID", email).appendQueryParameter("password", password);
		call(builder.build(), new AccountListener(email));
	}

	public void createMember(String email, String password, String firstName, String lastName, boolean female, String zip, String birthday) {
		showLoading();
		Uri.Builder builder = createBuilder("accounts.register");
		// finalizeRegistration=true registers and finalizes in one call, whereas the social path
		// finalizes with a separate request.
		builder.appendQueryParameter("email", email).appendQueryParameter("password", password)
				.appendQueryParameter("profile", profile(email, firstName, lastName, female, zip, birthday))
				.appendQueryParameter("finalizeRegistration", "true");
		call(builder.build(), new AccountListener(email));
	}

	/**
	 * Completes a social registration with the details its form asked for.
	 */
	public void createSocialMember(final String regToken, String email, String firstName, String lastName, boolean female, String zip, String birthday) {
		showLoading();
		// Two steps. setAccountInfo stores the form's profile against the regToken, and only when
		// it succeeds does accounts.finalizeRegistration run with the same token. If the first
		// step fails, an alert is shown and the flow stops.
		Uri.Builder builder = createBuilder("accounts.setAccountInfo");
		builder.appendQueryParameter("regToken", regToken)
				.appendQueryParameter("profile", profile(email, firstName, lastName, female, zip, birthday));
		call(builder.build(), new GigyaResponseListener(Request.Method.GET) {
			@Override
			public void onLoadComplete(JSONObject response) {
				Uri.Builder finalize = createBuilder("accounts.finalizeRegistration");
				finalize.appendQueryParameter("regToken", regToken);
				// Finalize errors go through FinalizeRegistrationListener, so a 206001 here
				// fetches the account again and shows the form again.
				call(finalize.build(), new FinalizeRegistrationListener(GigyaClient.this, regToken));
			}

			@Override
			public void onLoadError(int code, String message, JSONObject response) {
				showError(message);
			}
		});
	}

	/**
	 * The profile as Gigya takes it; the birthday comes as yyyy-MM-dd.
	 */
	private static String profile(String email, String firstName, String lastName, boolean female, String zip, String birthday) {
		// Expects exactly yyyy-MM-dd: "1990-04-07" splits into 1990, 4 and 7. Fewer than three
		// parts throw ArrayIndexOutOfBoundsException and non-digit parts throw
		// NumberFormatException, and neither is caught here.
		String[] date = birthday.split("-");
		try {
			return new JSONObject().put("email", email).put("firstName", firstName).put("lastName", lastName)
					.put("gender", female ? "f" : "m").put("zip", zip).put("birthYear", Integer.parseInt(date[0]))
					.put("birthMonth", Integer.parseInt(date[1])).put("birthDay", Integer.parseInt(date[2])).toString();
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked, so callers need no handler.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Opens the provider's sign-in page (1 Facebook, 2 Twitter, 3 Google); the page ends at the
	 * redirect URL, which comes back through onSocialLoginResult.
	 */
	public void startSocialLogin(int provider) {
		// Stored so that the listeners which complete the login can pass it to onLoginComplete.
		_socialType = provider;
		Uri.Builder builder = createBuilder("socialize.login");
		// Any value other than 1 or 2 selects google.
		builder.appendQueryParameter("x_provider", provider == 1 ? "facebook" : provider == 2 ? "twitter" : "google")
				.appendQueryParameter("redirect_uri", _redirect);
		FeatureColors colors = feature.getColors();
		Intent intent = FragmentContainerActivity.createIntent(activity, WebLinkFragment.class.getName(),
				WebLinkFragment.createArguments(builder.build().toString(), colors.getBackground(), colors.getForeground(), _redirect, SOCIAL_REDIRECT_KEY));
		// Started from the fragment on screen, which hands the result back.
		Fragment fragment = _loginFragment != null ? _loginFragment : _loyaltyFragment;
		fragment.startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
	}

	public void onSocialLoginResult(int resultCode, Intent data) {
		// A cancelled page or missing data ends the flow silently; no loading dialog has been
		// shown yet at this point.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Uri redirect = Uri.parse(data.getStringExtra(SOCIAL_REDIRECT_KEY));
		// A UID in the redirect means an existing account; without one, the redirect is read for a
		// regToken instead.
		String uid = redirect.getQueryParameter("UID");
		showLoading();
		if (uid != null) {
			Uri.Builder builder = createBuilder("accounts.getAccountInfo");
			builder.appendQueryParameter("UID", uid);
			call(builder.build(), new SocialLoginInfoListener(this));
		} else {
			// A new account: its registration is finalized, or its form is shown when details are missing.
			String regToken = redirect.getQueryParameter("regToken");
			Uri.Builder builder = createBuilder("accounts.finalizeRegistration");
			builder.appendQueryParameter("regToken", regToken);
			call(builder.build(), new FinalizeRegistrationListener(this, regToken));
		}
	}

	public void showRecoverPassword(EditText emailField) {
		// The dialog gets the form's email field, so it can prefill from it and write the accepted
		// address back into it.
		new RecoverPasswordDialog(this, emailField).show(activity.getSupportFragmentManager(), "gigya recover");
	}

	public void logout() {
		// Clears the same fields and preferences that onLoginComplete sets; no login screen is
		// shown here.
		_uid = null;
		_displayEmail = null;
		_sharedPreferences.edit().remove("UID").remove("Email").apply();
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedOut();
		}
		onUserLevelChanged();
	}

	public void showWebsite(String url) {
		FeatureColors colors = feature.getColors();
		// Colors come from the registration feature.
		provider.showWebsite(url, colors.getForeground(), colors.getBackground());
	}

	public String getDisplayEmail() {
		return _displayEmail;
	}

	public Registration getFeature() {
		return feature;
	}

	private void showLoading() {
		// isAdded keeps the same dialog instance from being shown twice while a request is still
		// running.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "gigya loading");
		}
	}

	private void showError(String message) {
		// Every error that goes through showError hides the loading dialog first; an empty message
		// falls back to the generic login-failed text.
		_loading.dismissAllowingStateLoss();
		if (TextUtils.isEmpty(message)) {
			message = activity.getString(R.string.registration_login_failed);
		}
		activity.getSupportFragmentManager().beginTransaction().add(AlertDialogFragment.newInstance(message, false), "alert").commitAllowingStateLoss();
	}

	/**
	 * Signs in with the account that a login or an email registration answers with.
	 */
	private class AccountListener extends GigyaResponseListener {
		private final String _email;

		AccountListener(String email) {
			super(Request.Method.GET);
			_email = email;
		}

		@Override
		public void onLoadComplete(JSONObject response) {
			_loading.dismissAllowingStateLoss();
			JSONObject profile = response.optJSONObject("profile");
			// Without a profile the name is empty, and missing name parts read as empty strings
			// through optString.
			String name = profile != null ? profile.optString("firstName") + " " + profile.optString("lastName") : "";
			// Social type 0 marks an email account; because the typed address is passed, the name
			// is shown only when that address is empty.
			onLoginComplete(response.optString("UID"), name, _email, 0);
		}

		@Override
		public void onLoadError(int code, String message, JSONObject response) {
			showError(message);
		}
	}

	/**
	 * Gigya answers failures in the body: onLoadError gets its errorCode and errorMessage, or -1
	 * when the request itself failed.
	 */
	public abstract static class GigyaResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
		// The Volley request method of the call
		public final int _method;

		/**
		 * call reads this when it builds the Volley request; the social listeners pass 0, which is
		 * Volley's GET.
		 */
		public GigyaResponseListener(int method) {
			_method = method;
		}

		public abstract void onLoadComplete(JSONObject response);

		public abstract void onLoadError(int code, String message, JSONObject response);

		@Override
		public void onResponse(JSONObject response) {
			// optInt reads a missing errorCode as 0, so an answer without one counts as success.
			int errorCode = response.optInt("errorCode");
			if (errorCode == 0) {
				onLoadComplete(response);
			} else {
				onLoadError(errorCode, response.optString("errorMessage"), response);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A failed request has no body, so the response is null; handlers have to allow for
			// that, as FinalizeRegistrationListener does.
			onLoadError(-1, error.getMessage(), null);
		}
	}

	/**
	 * Handles the account-info response for a social registration that still needs user details.
	 */
	static class IncompleteRegistrationInfoListener extends GigyaClient.GigyaResponseListener {
		public final GigyaClient client;
		public final String regToken;

		public IncompleteRegistrationInfoListener(GigyaClient client, String regToken) {
			super(0);
			this.client = client;
			this.regToken = regToken;
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadComplete(JSONObject response) {
			this.client._loading.dismissAllowingStateLoss();
			try {
				JSONObject profile = response.getJSONObject("profile");
				String birthday = null;
				// Birthday is only built when all three parts exist, as yyyy-MM-dd (year 1990, month 4,
				// day 7 gives "1990-04-07"). Otherwise it stays null.
				if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
					birthday = String.format(Locale.US, "%04d-%02d-%02d", profile.optInt("birthYear"), profile.optInt("birthMonth"), profile.optInt("birthDay"));
				}
				// An existing login fragment is reused so a second one is not added to the container.
				if (this.client._loginFragment != null) {
					// Gender is passed as the raw profile text, for example "f" as profile()
					// writes it, and missing fields arrive as empty strings.
					this.client._loginFragment.showSocialSignup(this.regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
					return;
				}
				GigyaClient gigyaClient = this.client;
				gigyaClient._loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(this.regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
				gigyaClient._loginFragment.setGigyaClient(gigyaClient);
				FragmentTransaction transaction = gigyaClient.activity.getSupportFragmentManager().beginTransaction();
				transaction.add(gigyaClient._loginFragmentContainerId, gigyaClient._loginFragment);
				// This uses commit rather than commitAllowingStateLoss, so it throws
				// IllegalStateException if the activity has already saved its state.
				transaction.commit();
			} catch (JSONException e) {
				Log.e("GigyaClient", "JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
				// A missing "profile" object is reported as error code -13, which here only logs and
				// hides the loading dialog.
				onLoadError(-13, null, response);
			}
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadError(int code, String message, JSONObject response) {
			Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + code + " " + message);
			this.client._loading.dismissAllowingStateLoss();
		}
	}

	/**
	 * Handles the finalize-registration response for a social sign-up.
	 */
	static class FinalizeRegistrationListener extends GigyaClient.GigyaResponseListener {
		public final GigyaClient client;
		public final String regToken;

		public FinalizeRegistrationListener(GigyaClient client, String regToken) {
			super(0);
			this.client = client;
			this.regToken = regToken;
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadComplete(JSONObject response) {
			// The loading dialog is dismissed before parsing, so it is hidden on both the success
			// path and the -11 path.
			this.client._loading.dismissAllowingStateLoss();
			try {
				JSONObject profile = response.getJSONObject("profile");
				// Display name is "first last"; either field missing throws and falls through to error
				// code -11.
				this.client.onLoginComplete(response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
			} catch (JSONException e) {
				Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
				onLoadError(-11, null, response);
			}
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadError(int code, String message, JSONObject response) {
			Log.w("GigyaClient", "onLoadError during finalize social registration: " + code + " " + message);
			// The loading dialog is dismissed for every error; only the 206001 branch shows it
			// again, for its follow-up request.
			this.client._loading.dismissAllowingStateLoss();
			FragmentActivity fragmentActivity = this.client.activity;
			ProgressDialogFragment progressDialogFragment = this.client._loading;
			// Code 206001 means registration still needs data: account info is fetched so the signup
			// form can be shown. A regToken in the error response is preferred over the one held here.
			if (code == 206001) {
				String token = (response == null || !response.has("regToken")) ? this.regToken : response.optString("regToken");
				// The dialog was just dismissed above, so it is shown again for the account-info
				// request that follows.
				if (!progressDialogFragment.isAdded()) {
					progressDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "gigya loading");
				}
				Uri.Builder builder = this.client.createBuilder("accounts.getAccountInfo");
				builder.appendQueryParameter("regToken", token);
				// The token chosen above goes to both the request and the listener, so the form
				// submits with the same token that fetched its data.
				this.client.call(builder.build(), new IncompleteRegistrationInfoListener(this.client, token));
			} else if (code == 206002) {
				if (progressDialogFragment.isAdded()) {
					progressDialogFragment.dismissAllowingStateLoss();
				}
				AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_signin_error, false).show(fragmentActivity.getSupportFragmentManager(), "alert");
			}
		}
	}

	/**
	 * Handles account info for a social login; a missing UID or name field is reported as error code
	 * -12.
	 */
	static class SocialLoginInfoListener extends GigyaClient.GigyaResponseListener {
		public final GigyaClient client;

		public SocialLoginInfoListener(GigyaClient client) {
			super(0);
			this.client = client;
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadComplete(JSONObject response) {
			this.client._loading.dismissAllowingStateLoss();
			try {
				JSONObject profile = response.getJSONObject("profile");
				// The empty email makes onLoginComplete show the name as the first name, a space,
				// and the last name.
				this.client.onLoginComplete(response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
			} catch (JSONException e) {
				Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
				onLoadError(-12, null, response);
			}
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadError(int code, String message, JSONObject response) {
			Log.w("GigyaClient", "onLoadError getting account info for social login " + code + " " + message);
			this.client._loading.dismissAllowingStateLoss();
		}
	}

	/**
	 * Reports the result of a password reset request.
	 */
	static class ResetPasswordListener extends GigyaClient.GigyaResponseListener {
		public final GigyaClient client;

		public ResetPasswordListener(GigyaClient client) {
			super(0);
			this.client = client;
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadComplete(JSONObject response) {
			this.client._loading.dismissAllowingStateLoss();
			// On success both the title and the message come from resources; nothing from the
			// server's answer is shown.
			AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.title_reset_sent, com.quavaren.wixr.R.string.message_reset_sent, false).show(this.client.activity.getSupportFragmentManager(), "alert");
		}

		@Override // com.quavaren.registration.GigyaClient.GigyaResponseListener
		public void onLoadError(int code, String message, JSONObject response) {
			this.client._loading.dismissAllowingStateLoss();
			Log.w("GigyaClient", "onLoadError accounts.resetPassword " + code + " " + message);
			// A blank server message is replaced with the generic reset-failed text so the alert never
			// shows an empty body.
			if (TextUtils.isEmpty(message)) {
				message = this.client.activity.getString(com.quavaren.wixr.R.string.error_reset_failed);
			}
			AlertDialogFragment.newInstance(this.client.activity.getString(com.quavaren.wixr.R.string.title_reset_error), message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
		}
	}

	/**
	 * The dialog of GigyaClient.showRecoverPassword: asks for the address to send a password reset
	 * to. Its OK button is RecoverOkListener.
	 */
	public static class RecoverPasswordDialog extends DialogFragment {
		final GigyaClient client;
		final EditText emailField;

		RecoverPasswordDialog(GigyaClient client, EditText emailField) {
			this.client = client;
			this.emailField = emailField;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			// Kind 0 selects the Gigya branch of RecoverOkListener.
			return createEmailDialog(this, emailField, 0);
		}

		/**
		 * The form TritonClient.RecoverCredentialsDialog shares; clientKind tells the OK button which
		 * client it serves. The field starts with the text of the form's email field.
		 */
		static Dialog createEmailDialog(DialogFragment fragment, EditText emailField, int clientKind) {
			EditText input = new EditText(fragment.requireContext());
			// Offers an email keyboard only; the address is checked when OK is pressed, in
			// RecoverOkListener.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setText(emailField.getText().toString());
			// The cancel button has no listener, so cancel only closes the dialog.
			return new AlertDialog.Builder(fragment.requireContext())
					.setTitle(R.string.registration_recover_title)
					.setView(input)
					.setPositiveButton(android.R.string.ok, new RecoverOkListener(fragment, input, emailField, clientKind))
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}

	/**
	 * Shared click handler for two email-entry dialogs; clientKind picks the branch, 0 for the Gigya
	 * password reset and any other value for the Triton credential recovery.
	 */
	public static final class RecoverOkListener implements DialogInterface.OnClickListener {
		public final int clientKind;
		public final DialogFragment dialog;
		public final EditText input;
		public final EditText emailField;

		public RecoverOkListener(DialogFragment dialog, EditText input, EditText emailField, int clientKind) {
			this.clientKind = clientKind;
			this.dialog = dialog;
			this.input = input;
			this.emailField = emailField;
		}

		@Override // android.content.DialogInterface.OnClickListener
		public final void onClick(DialogInterface dialogInterface, int which) {
			// The dialog is cast to the class that the kind implies; a kind that does not match
			// its dialog's class fails with ClassCastException.
			switch (this.clientKind) {
				case 0:
					RecoverPasswordDialog gigyaDialog = (RecoverPasswordDialog) this.dialog;
					String email = this.input.getText().toString();
					// An address that fails the platform email pattern only shows an alert; no request
					// is sent and the dialog's field keeps its text.
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_email, false).show(gigyaDialog.getChildFragmentManager(), "alert");
					} else {
						// The accepted address is copied into the second field before the request goes
						// out.
						this.emailField.setText(email);
						GigyaClient gigyaClient = gigyaDialog.client;
						// Showing the loading dialog only when not already added avoids adding the
						// same fragment twice.
						if (!gigyaClient._loading.isAdded()) {
							gigyaClient._loading.show(gigyaClient.activity.getSupportFragmentManager(), "gigya loading");
						}
						Uri.Builder builder = gigyaClient.createBuilder("accounts.resetPassword");
						builder.appendQueryParameter("loginID", email);
						gigyaClient.call(builder.build(), new ResetPasswordListener(gigyaClient));
					}
					return;
				default:
					// Same steps as the Gigya branch, but with the Triton client's loading dialog,
					// tag and request.
					TritonClient.RecoverCredentialsDialog tritonDialog = (TritonClient.RecoverCredentialsDialog) this.dialog;
					String tritonEmail = this.input.getText().toString();
					if (!Patterns.EMAIL_ADDRESS.matcher(tritonEmail).matches()) {
						AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_email, false).show(tritonDialog.getChildFragmentManager(), "alert");
					} else {
						this.emailField.setText(tritonEmail);
						TritonClient tritonClient = tritonDialog.client;
						if (!tritonClient._loading.isAdded()) {
							tritonClient._loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
						}
						// The query carries the percent-encoded address, while the token below is
						// computed over the raw address followed by the site id.
						String encodedEmail = Uri.encode(tritonEmail);
						// the token is computed over the raw (unencoded) email
						String token = TritonClient.getToken(tritonClient._secret, tritonEmail + tritonClient._siteId);
						// Only the email is percent-encoded; the site id, partner name and token
						// are appended as they are.
						String path = "RecoverCredentials/?email=" + encodedEmail + "&siteID=" + tritonClient._siteId + "&partnerName=" + tritonClient._partnerName + "&token=" + token;
						// The same parser instance goes to both the call and
						// ResultAlertLoadHandler.
						TritonClient.TritonXmlHandler tritonXmlHandler = new TritonClient.TritonXmlHandler(TritonClient.RECOVER_CREDENTIALS_TAGS);
						tritonClient.call(path, tritonXmlHandler, new ResultAlertLoadHandler(tritonClient, tritonXmlHandler));
					}
					return;
			}
		}
	}
}
