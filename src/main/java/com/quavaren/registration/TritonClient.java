/*
 * Signs a user in to a loyalty service over its XML API and keeps the member id that marks the
 * login. Each API method builds a GET path, appends a token from getToken and sends it through
 * call. A TritonXmlHandler parses the reply, and a TritonLoadHandler routes it to success or
 * error. Every member call (sign-in, sign-up, Facebook sign-up) ends in signIn, which saves the id
 * and closes the login screen. Facebook login runs through the SDK's CallbackManager, which only
 * works if the activity forwards onActivityResult here. The shared _loading dialog is shown before
 * a request and dismissed in its callbacks.
 */
package com.quavaren.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registration client for a Triton loyalty site. It calls the site's XML member API under the
 * configured base URL; every call is signed with a token made from its values and the partner
 * secret. A member id kept in the "TritonPrefs" preferences counts as logged in.
 */
public class TritonClient extends RegistrationClient implements FacebookCallback<LoginResult> {

	/**
	 * startSession sets START_SESSION; the field starts as NONE.
	 */
	public enum Task {
		NONE,
		START_SESSION
	}

	/**
	 * Elements kept from member API replies; callMember reads MemberID from them.
	 */
	public static final String[] LOOKUP_SOCIAL_TAGS = {"MemberID"};
	public static final String[] RECOVER_CREDENTIALS_TAGS = {"Status"};
	private static final String[] STATION_INFO_TAGS = {"siteName", "LoginDomain"};
	private static final String[] AUTH_TOKEN_TAGS = {"Status", "Message"};

	public final String _partnerName;
	public final String _siteId;
	public final String _secret;
	public final boolean _shouldShowOnLaunch;
	public final String _baseUrl;
	/**
	 * Applied to the email of a Facebook login to build _displayEmail; the preferences keep the
	 * raw email.
	 */
	public final String _emailFromFacebookFormat;
	public final SharedPreferences _sharedPreferences;
	/**
	 * One progress dialog shared by every request. Callers show it only when it is not already
	 * added, and the request's callback dismisses it.
	 */
	public final ProgressDialogFragment _loading;
	public Task _task = Task.NONE;
	public String _siteName;
	public String _loginDomain;
	/**
	 * Non-null means logged in. The constructor reads it back from preferences, signIn sets it and
	 * logout clears it.
	 */
	public String _memberId;
	public String _displayEmail;
	public boolean _isFromFacebook;
	public TritonLoginFragment _loginFragment;
	public TritonLoyaltyFragment _loyaltyFragment;
	/**
	 * The container id passed to startSession; facebookRegistration later adds its form to this
	 * container.
	 */
	public int _loginFragmentContainerId;
	/**
	 * Created on the first facebookStartLogin; until then onActivityResult forwards nothing.
	 */
	public CallbackManager _callbackManager;

	public TritonClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
			String partnerName, String siteId, String secret, boolean showOnLaunch) {
		super(activity, provider, feature);
		_partnerName = partnerName;
		_siteId = siteId;
		_secret = secret;
		_shouldShowOnLaunch = showOnLaunch;
		_baseUrl = activity.getString(R.string.settings_triton_loyalty_base_url);
		_emailFromFacebookFormat = activity.getString(R.string.registration_facebook_email_format);
		_sharedPreferences = activity.getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE);
		// The rest of a kept login is restored once the station info has loaded.
		_memberId = _sharedPreferences.getString("MemberID", null);

		_loading = ProgressDialogFragment.newInstance(R.string.loading);
		_loading.setIndeterminate(true);
		// Not cancelable, so it stays up until a request callback dismisses it.
		_loading.setCancelable(false);
	}

	/**
	 * The request token: the hex HMAC-SHA256 of the call's values, in query order, keyed with the
	 * partner secret.
	 */
	public static String getToken(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder token = new StringBuilder();
			// Each byte becomes two lowercase hex digits, and Formatter reads a negative Byte as
			// unsigned by adding 256. The 32-byte MAC therefore always gives a 64-character token.
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				token.append(String.format(Locale.US, "%02x", b));
			}
			return token.toString();
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a bad key is rethrown unchecked, so callers need no try
			// block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores the login in fields and preferences first, then notifies the loyalty screen and the
	 * user-level change, and only then calls closeLogin. Because _memberId is already set,
	 * closeLogin reports loginFinished(true).
	 */
	static void signIn(TritonClient client, String memberId, String email, String password, boolean fromFacebook) {
		client._memberId = memberId;
		client._isFromFacebook = fromFacebook;
		client._displayEmail = fromFacebook ? String.format(Locale.US, client._emailFromFacebookFormat, email) : email;
		client._sharedPreferences.edit().putString("MemberID", memberId).putString("Email", email).putBoolean("Login Type", fromFacebook).apply();
		if (client._loyaltyFragment != null) {
			client._loyaltyFragment.onUserLoggedIn(client._displayEmail);
		}
		client.onUserLevelChanged();
		client.closeLogin();
	}

	public void call(String api, TritonXmlHandler handler, TritonLoadHandler loadHandler) {
		// The load handler serves as both the success and the error listener, so every finished
		// request reaches it one way or the other.
		TritonXmlRequest request = new TritonXmlRequest(Request.Method.GET, _baseUrl + api, null, handler, loadHandler, loadHandler);
		// Tagged so that endSession cancels whatever is still running.
		request.setTag(this);
		provider.getRequestQueue().add(request);
	}

	@Override
	public void startSession(int welcomeScreen) {
		// Kept so that facebookRegistration can later add its form to the same container.
		_loginFragmentContainerId = welcomeScreen;
		_task = Task.START_SESSION;
		TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
		// The station info call is signed over the site id alone. siteId and partnerName go into
		// the URL without encoding.
		call("GetStationInfo/?siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + getToken(_secret, _siteId),
				handler, new StationInfoLoadHandler(this, handler));
	}

	@Override
	public void endSession() {
		provider.getRequestQueue().cancelAll(this);
	}

	@Override
	public boolean isLoggedIn() {
		return _memberId != null;
	}

	@Override
	public void showWelcome(int welcomeScreen) {
		// Adds the welcome screen to the given container and reports loginStarted; closeLogin
		// later removes it and reports loginFinished.
		_loginFragment = TritonLoginFragment.newWelcomeInstance();
		_loginFragment.setTritonClient(this);
		activity.getSupportFragmentManager().beginTransaction().add(welcomeScreen, _loginFragment).commitAllowingStateLoss();
		provider.loginStarted();
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Builds a new fragment on each call; the client keeps only the latest one, which signIn
		// and logout notify.
		_loyaltyFragment = new TritonLoyaltyFragment();
		_loyaltyFragment.setTritonClient(this);
		return _loyaltyFragment;
	}

	public void onLoyaltyFragmentClosed(TritonLoyaltyFragment fragment) {
		// Cleared only if the closing fragment is still the current one, so closing an older
		// instance leaves a newer one attached.
		if (_loyaltyFragment == fragment) {
			_loyaltyFragment = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// The login screen handles back first. If it doesn't, the welcome screen lets the activity
		// handle back, and any other login screen is closed.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook's login result comes back through the activity; it must reach the
		// CallbackManager before onSuccess, onCancel or onError can run.
		if (_callbackManager != null) {
			_callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void closeLogin() {
		// loginFinished is reported even when no screen is open, because signIn and remindIn
		// always end here.
		if (_loginFragment != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(_loginFragment).commitAllowingStateLoss();
			_loginFragment = null;
		}
		provider.loginFinished(isLoggedIn());
	}

	/**
	 * Thirty days for a later reminder; skipLogin waits sixty.
	 */
	public void remindLater() {
		remindIn(30);
	}

	public void skipLogin() {
		remindIn(60);
	}

	/**
	 * Keeps the login screen from showing on launch for the given number of days.
	 */
	private void remindIn(int days) {
		// Moves to noon today and then forward, so remindIn(30) called at 09:00 or at 21:00 gives
		// noon thirty days on. Adding to DAY_OF_MONTH rolls over into later months and years.
		Calendar remindAt = Calendar.getInstance();
		remindAt.set(Calendar.HOUR_OF_DAY, 12);
		remindAt.set(Calendar.MINUTE, 0);
		remindAt.set(Calendar.SECOND, 0);
		remindAt.set(Calendar.MILLISECOND, 0);
		remindAt.add(Calendar.DAY_OF_MONTH, days);
		// Stored as epoch milliseconds under RemindMe; logout leaves this key in place.
		_sharedPreferences.edit().putLong("RemindMe", remindAt.getTimeInMillis()).apply();
		closeLogin();
	}

	public void verifyMemberCredentials(String email, String password) {
		// Email and password are URL-encoded in the query, but the token signs the raw values
		// joined with the site id. For example, user, pw and site 42 sign the string "userpw42".
		callMember("VerifyMemberCredentials/?email=" + Uri.encode(email) + "&password=" + Uri.encode(password)
				+ "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + getToken(_secret, email + password + _siteId),
				email, password, false);
	}

	public void createMember(String email, String password, boolean female, String zip, boolean receiveNews, String dob) {
		// Signed the same way as verifyMemberCredentials; the memberDetails values are not part of
		// the token.
		callMember("CreateMember/?email=" + Uri.encode(email) + "&password=" + Uri.encode(password) + memberDetails(female, zip, receiveNews, dob)
				+ "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + getToken(_secret, email + password + _siteId),
				email, password, false);
	}

	public void createFacebookMember(String facebookId, String facebookEmail, boolean female, String zip, boolean receiveNews, String dob) {
		// The literal 1 appears both in the query and in the token data, which joins the site id,
		// "1", the Facebook id and the email in that order. The empty password and fromFacebook
		// true make signIn format the display email.
		callMember("CreateSocialMember/?siteID=" + _siteId + "&socialProviderID=1&socialID=" + facebookId + "&email=" + Uri.encode(facebookEmail)
				+ memberDetails(female, zip, receiveNews, dob) + "&partnerName=" + _partnerName
				+ "&token=" + getToken(_secret, _siteId + "1" + facebookId + facebookEmail),
				facebookEmail, "", true);
	}

	private static String memberDetails(boolean female, String zip, boolean receiveNews, String dob) {
		// Gender becomes F or M and optIn becomes "true" or "false"; zip is encoded, but dob is
		// sent as given.
		return "&gender=" + (female ? "F" : "M") + "&zip=" + Uri.encode(zip) + "&dob=" + dob + "&optIn=" + receiveNews;
	}

	/**
	 * Calls one of the member APIs that answer with a MemberID and signs in with it.
	 */
	private void callMember(String api, final String email, final String password, final boolean fromFacebook) {
		// Shown only when not already added, so overlapping requests don't add the same fragment
		// twice.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		TritonXmlHandler handler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);
		// The handler closes over email, password and fromFacebook, so each request signs in with
		// its own values.
		call(api, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				signIn(TritonClient.this, handler.getValue("MemberID"), email, password, fromFacebook);
			}

			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				// A failed request leaves no ErrorMessage, so the generic loading error is shown
				// instead of the service's text.
				String message = handler.isError() ? handler.getErrorMessage() : activity.getString(R.string.error_loading_content);
				activity.getSupportFragmentManager().beginTransaction().add(AlertDialogFragment.newInstance(message, false), "alert").commitAllowingStateLoss();
			}
		});
	}

	public void showRecoverPassword(EditText emailField) {
		new RecoverCredentialsDialog(this, emailField).show(activity.getSupportFragmentManager(), "triton recover");
	}

	public void facebookStartLogin() {
		// Registered only once; later logins reuse the same CallbackManager and callback.
		if (_callbackManager == null) {
			_callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(_callbackManager, this);
		}
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_location", "user_gender", "user_birthday"));
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// The dialog covers the Graph request for the profile fields that sign-up needs.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		Bundle parameters = new Bundle(1);
		parameters.putString("fields", "id,email,gender,birthday,location");
		new GraphRequest(loginResult.getAccessToken(), "me", parameters, HttpMethod.GET, new FacebookUserDataCallback(this)).executeAsync();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException error) {
		Log.e("TritonClient", "Facebook login failed: " + error.getMessage());
		AlertDialogFragment.newInstance(R.string.facebook_registration_fail, false).show(activity.getSupportFragmentManager(), "alert");
	}

	/**
	 * Opens the Facebook sign-up form, filled in from the user's Facebook data, for a Facebook
	 * account that no member is linked to yet.
	 */
	public void facebookRegistration(String zip, JSONObject userData) {
		// Dismisses the dialog that onSuccess showed, before the form appears.
		if (_loading.isAdded()) {
			_loading.dismissAllowingStateLoss();
		}
		// An open login screen is reused. Otherwise a Facebook sign-up screen goes into the
		// container that startSession recorded.
		if (_loginFragment == null) {
			_loginFragment = TritonLoginFragment.newFacebookRegistrationInstance();
			_loginFragment.setTritonClient(this);
			// Committed at once, so that the form exists when it is filled in below.
			activity.getSupportFragmentManager().beginTransaction().add(_loginFragmentContainerId, _loginFragment).commitNow();
			provider.loginStarted();
		}
		// Facebook gives the birthday as MM/DD/YYYY and the gender as "male" or "female".
		String[] birthday = userData.optString("birthday").split("/");
		// Any gender other than "male", including a missing one, becomes F. A birthday that
		// doesn't split into three parts, such as an empty one, gives null; MM/DD/YYYY is
		// reordered to YYYY-MM-DD.
		_loginFragment.showFacebookSignup(userData.optString("id"), userData.optString("email"),
				"male".equals(userData.optString("gender")) ? "M" : "F", zip,
				birthday.length == 3 ? birthday[2] + "-" + birthday[0] + "-" + birthday[1] : null);
	}

	/**
	 * Undoes signIn in the fields and preferences and notifies the same listeners. The RemindMe
	 * time is kept.
	 */
	public void logout() {
		_memberId = null;
		_displayEmail = null;
		_isFromFacebook = false;
		_sharedPreferences.edit().remove("MemberID").remove("Email").remove("Login Type").apply();
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedOut();
		}
		onUserLevelChanged();
	}

	public void showLoyaltySite() {
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		TritonXmlHandler handler = new TritonXmlHandler(AUTH_TOKEN_TAGS);
		// Signed over the member id followed by the site id, so it needs a login for _memberId to
		// be set.
		call("GetAuthToken/?memberID=" + _memberId + "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + getToken(_secret, _memberId + _siteId),
				handler, new AuthTokenLoadHandler(this, handler));
	}

	/**
	 * Opens the loyalty site, signed in when an auth token came back.
	 */
	public void continueToLoyaltySite(String fromService, String memberStrId) {
		// Needs _loginDomain set first, because the URL's host is built from it. With a null
		// fromService, the home page opens with no parameters.
		Uri.Builder site = Uri.parse("https://" + _loginDomain + "/").buildUpon();
		if (fromService != null) {
			site.appendQueryParameter("fromService", fromService).appendQueryParameter("memStrID", memberStrId);
		}
		showWebsite(site.build().toString());
	}

	public void showWebsite(String url) {
		// The page takes the registration feature's own foreground and background colors.
		FeatureColors colors = feature.getColors();
		provider.showWebsite(url, colors.getForeground(), colors.getBackground());
	}

	public String getSiteName() {
		return _siteName;
	}

	public String getDisplayEmail() {
		return _displayEmail;
	}

	public Registration getFeature() {
		return feature;
	}

	/**
	 * Hands a parsed response to onLoadComplete, or to onLoadError when the service answered
	 * with an error or the request or parse failed.
	 */
	public abstract static class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {
		/**
		 * The same TritonXmlHandler must be given to both the request and this object, because
		 * onResponse reads this handler and not the delivered one.
		 */
		public final TritonXmlHandler _handler;

		public TritonLoadHandler(TritonXmlHandler handler) {
			_handler = handler;
		}

		public abstract void onLoadComplete(TritonXmlHandler handler);

		public abstract void onLoadError(TritonXmlHandler handler);

		@Override
		public void onResponse(DefaultHandler response) {
			// A reply that has an ErrorMessage element counts as an error even though the HTTP
			// call worked.
			if (_handler.isError()) {
				onLoadError(_handler);
			} else {
				onLoadComplete(_handler);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w("TritonClient", "Request failed", error);
			// The handler may hold nothing here, so isError is false and callMember falls back to
			// its generic message.
			onLoadError(_handler);
		}
	}

	/**
	 * Keeps the text of the given elements of a response, and of the ErrorMessage element that
	 * the service answers a failed call with.
	 */
	public static class TritonXmlHandler extends DefaultHandler {
		public final List<String> _tags;
		/**
		 * Element name to trimmed text, filled only for _tags and ErrorMessage.
		 */
		public final Map<String, String> _values = new HashMap<>();
		public final StringBuilder _text = new StringBuilder();

		public TritonXmlHandler(String[] tags) {
			_tags = Arrays.asList(tags);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// The text is reset at every start tag, so a leaf element keeps exactly its own
			// content. A parent keeps only the text after its last child starts.
			_text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			_text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Matched by qualified name. A repeated element overwrites the earlier value, so the
			// last one wins.
			if (_tags.contains(qName) || "ErrorMessage".equals(qName)) {
				_values.put(qName, _text.toString().trim());
			}
		}

		/**
		 * Empty, never null, when the response had no such element.
		 */
		public String getValue(String tag) {
			String value = _values.get(tag);
			return value != null ? value : "";
		}

		public boolean isError() {
			// An ErrorMessage element counts even when it is empty.
			return _values.containsKey("ErrorMessage");
		}

		public String getErrorMessage() {
			return getValue("ErrorMessage");
		}
	}

	/**
	 * The dialog of TritonClient.showRecoverPassword: asks for the address to send the account
	 * details to.
	 */
	public static class RecoverCredentialsDialog extends DialogFragment {
		final TritonClient client;
		/**
		 * The login form's email field that the dialog works with.
		 */
		final EditText emailField;

		RecoverCredentialsDialog(TritonClient client, EditText emailField) {
			this.client = client;
			this.emailField = emailField;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			return GigyaClient.RecoverPasswordDialog.createEmailDialog(this, emailField, 1);
		}
	}
}
