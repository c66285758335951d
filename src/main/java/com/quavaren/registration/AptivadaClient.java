/*
 * Runs sign-in, sign-up, password reset and logout against a remote account service through a
 * Retrofit interface. It keeps the signed-in user's id, email and access token both in public
 * fields and in private SharedPreferences. Sign-in and sign-up go through enqueueUserCall; their
 * callbacks, LoginCallback and AttributeLoginCallback, write results back into those fields and
 * then close the login screen. startSession must run before showLoginFragment can add anything,
 * because it supplies the container id. processWebLink appends either the user id or an encoded
 * play count to links whose host is in the configured domains.
 */
package com.quavaren.registration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavaren.registration.AptivadaService.JwtPayload;
import com.quavaren.registration.AptivadaService.ResetPasswordResponse;
import com.quavaren.registration.AptivadaService.UserResponse;
import com.quavaren.wallaby.WallabyCommonApplication;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AptivadaClient extends RegistrationClient {

	public final String apiKey;
	public final String accountId;
	public final String regAttributeKey;
	public final String regAttributeValue;
	/**
	 * Hosts whose links processWebLink tags, including their subdomains; a null list turns tagging
	 * off.
	 */
	public final List<String> domains;
	public final boolean shouldShowOnLaunch;
	public final AptivadaService service;
	/**
	 * A single dialog shared by every request. Callers check isAdded before showing or dismissing
	 * it, so it is never shown twice.
	 */
	public final ProgressDialogFragment loading;
	/**
	 * Bound to the main looper, so result dialogs posted from request callbacks run on the UI
	 * thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final SharedPreferences sharedPreferences;
	/**
	 * Set when a login screen is added and cleared by closeLogin. While it is set,
	 * showLoginFragment will not add another.
	 */
	public AptivadaLoginFragment loginFragment;
	public AptivadaLoyaltyFragment loyaltyFragment;
	/**
	 * Makes startSession run its launch check only on the first call.
	 */
	public boolean didStartSession;
	public String id;
	public String email;
	/**
	 * Null means logged out. isLoggedIn depends only on this field.
	 */
	public String accessToken;
	/**
	 * Stays zero until startSession supplies a container. showLoginFragment does nothing while it
	 * is zero.
	 */
	public int loginFragmentContainerId;
	/**
	 * In-flight requests are kept so that a newer request or endSession can cancel them. Their
	 * callbacks reset them to null when done.
	 */
	public Call<UserResponse> userCall;
	public Call<ResetPasswordResponse> resetPasswordCall;
	
	public AptivadaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration,
			String apiKey, String accountId, String regAttributeKey, String regAttributeValue,
			List<String> domains, boolean shouldShowOnLaunch) {
		super(activity, provider, registration);
		Log.d("AptivadaClient", "accountId = " + accountId);
		this.apiKey = apiKey;
		this.accountId = accountId;
		this.regAttributeKey = regAttributeKey;
		this.regAttributeValue = regAttributeValue;
		this.domains = domains;
		this.shouldShowOnLaunch = shouldShowOnLaunch;

		OkHttpClient client;
		final Application app = activity.getApplication();
		// Reuses the application's shared OkHttpClient when the app provides one; otherwise it
		// builds a default client.
		if (app instanceof WallabyCommonApplication) {
			client = ((WallabyCommonApplication)app).getOkHttpClient();
		}
		else {
			client = new OkHttpClient.Builder().build();
		}

		// The Gson converter maps JSON bodies to and from the AptivadaService request and response
		// types.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.aptivada.com/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		service = retrofit.create(AptivadaService.class);
		
		// Indeterminate and not cancellable, so the user cannot dismiss it while a request runs.
		// Each result path dismisses it instead.
		loading = ProgressDialogFragment.newInstance(R.string.loading);
		loading.setIndeterminate(true);
		loading.setCancelable(false);

		sharedPreferences = activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE);
		// The stored token alone decides whether the user is logged in. The id and email are read
		// only when a token exists.
		accessToken = sharedPreferences.getString("at", null);
		if (accessToken != null) {
			id = sharedPreferences.getString("id", null);
			email = sharedPreferences.getString("em", "");
			// A missing or empty stored id is recovered from the token payload and written back,
			// so later launches skip this step. If decoding yields nothing, id stays null and
			// nothing is saved.
			if (id == null || id.isEmpty()) {
				id = idFromAccessToken(accessToken);
				Log.d("AptivadaClient", "id was missing but extracted from access token as " + id);
				if (id != null && !id.isEmpty()) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("id", id);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * commitAllowingStateLoss lets this run from network callbacks even after the activity has
	 * saved its state. loginFinished is sent even when no login fragment was present, and it
	 * reports the current token state.
	 */
	public final void closeLogin() {
		Log.d("AptivadaClient", "closeLogin " + (loginFragment != null ? "had login fragment" : ""));
		if (loginFragment != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(loginFragment);
			ft.commitAllowingStateLoss();
			loginFragment = null;
		}
		provider.loginFinished(isLoggedIn());
	}

	/**
	 * LoginCallback handles the result, storing the user or showing an alert.
	 */
	public void userSignIn(String email, String password) {
		enqueueUserCall(service.signIn(apiKey, new AptivadaService.SignInRequest(accountId, email, password)), new LoginCallback(this));
	}

	/**
	 * Sign-up uses AttributeLoginCallback, which also tags the new user with the configured
	 * registration attribute.
	 */
	public void userSignUpEmail(String firstName, String lastName, String email, String password, String zip, String dob, boolean female) {
		enqueueUserCall(service.signUp(apiKey, new AptivadaService.SignUpRequest(accountId, email, password, firstName, lastName, zip, dob, female)), new AttributeLoginCallback(this));
	}

	/**
	 * Only one sign-in or sign-up runs at a time; the older call is cancelled, and its callback
	 * stays silent.
	 */
	private void enqueueUserCall(Call<UserResponse> call, Callback<UserResponse> callback) {
		// The isAdded check keeps back-to-back requests from showing the same dialog fragment
		// twice.
		if (!loading.isAdded()) {
			loading.show(activity.getSupportFragmentManager(), "aptivada loading");
		}
		if (userCall != null) {
			userCall.cancel();
		}
		userCall = call;
		call.enqueue(callback);
	}

	/**
	 * Asks for the address to send a password reset to, starting from the login form's email.
	 */
	public void showForgotDialog(EditText emailField) {
		TextDialogFragment dialog = TextDialogFragment.newInstance(activity.getString(R.string.registration_recover_title));
		// The listener checks the typed address, copies it back into emailField and sends the
		// reset request.
		dialog.setListener(new ResetPasswordDialogListener(this, emailField));
		dialog.setConfigurator(new OAuthDialogCallbacks(emailField));
		dialog.show(activity.getSupportFragmentManager(), "aptivada forgot");
	}

	public void showLoginFragment() {
		// Needs the container from startSession, and never adds a second login screen.
		if (loginFragmentContainerId != 0 && loginFragment == null) {
			loginFragment = AptivadaLoginFragment.newLoginInstance();
			loginFragment.aptivadaClient = this;
			activity.getSupportFragmentManager().beginTransaction().add(loginFragmentContainerId, loginFragment).commitAllowingStateLoss();
			// The provider hears loginStarted only when a screen was actually added.
			provider.loginStarted();
		}
	}

	/**
	 * Memory and preferences are cleared together, so the next launch also starts logged out.
	 */
	public void logout() {
		id = null;
		email = null;
		accessToken = null;
		sharedPreferences.edit().remove("id").remove("em").remove("at").apply();
		// The loyalty view is refreshed only once its email view has been set.
		if (loyaltyFragment != null && loyaltyFragment.email != null) {
			loyaltyFragment.showLoggedIn(false);
		}
		onUserLevelChanged();
	}

	public void showWebsite(String url) {
		// Forwards the url to the provider together with the feature's foreground and background
		// colors.
		FeatureColors colors = feature.getColors();
		provider.showWebsite(url, colors.getForeground(), colors.getBackground());
	}

	@Override
	public void endSession() {
		if (userCall != null) {
			userCall.cancel();
			userCall = null;
		}
		if (resetPasswordCall != null) {
			resetPasswordCall.cancel();
			resetPasswordCall = null;
		}
	}

	public Registration getFeature() {
		return feature;
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Each call builds a new fragment and replaces the reference that logout and
		// updateCurrentUserView refresh.
		loyaltyFragment = new AptivadaLoyaltyFragment();
		loyaltyFragment.aptivadaClient = this;
		return loyaltyFragment;
	}

	@Override
	public boolean isLoggedIn() {
		return accessToken != null;
	}

	@Override
	public boolean onBackPressed() {
		// Back goes to the login fragment first. If it does not consume the press, an initialFlip
		// of zero leaves back to the host; any other value closes the login screen and consumes
		// the press.
		if (loginFragment != null) {
			if (loginFragment.onBackPressed()) {
				return true;
			}
			else if (loginFragment.initialFlip == 0) {
				return false;
			}
			else {
				closeLogin();
				return true;
			}
		}
		return false;
	}

	@Override
	public String processWebLink(String link) {
		// The link comes back unchanged when there are no domains, no link, or no parsable host.
		if (domains != null && link != null) {
			Uri uri = Uri.parse(link);
			String host = uri.getHost();
			if (host != null) {
				// Locale.US keeps the lowercasing free of locale-specific case rules, so
				// comparisons with the domain list behave the same on every device.
				host = host.toLowerCase(Locale.US);
				for (String domain: domains) {
					if (hostMatchesDomain(host, domain)) {
						// A known id takes priority over the play-count parameter.
						if (id != null) {
							uri = uri.buildUpon().appendQueryParameter("aptivada_user_id", id).build();
							link = uri.toString();
						}
						else {
							// A negative count adds no parameter. For example, 0 plays gives 'a'
							// and 2 plays gives 'c'.
							int plays = getRemainingStreamPlays();
							if (plays >= 0) {
								// remaining plays encoded as a letter starting at 'a'
								char c = (char) ('a' + plays);
								uri = uri.buildUpon().appendQueryParameter("app_user_type", String.valueOf(c)).build();
								link = uri.toString();
							}
						}
						// Only the first matching domain adds a parameter.
						break;
					}
				}
			}
		}
		return link;
	}

	@Override
	public void showWelcome(int id) {
		// This adds into the given container without checking for an existing login screen, and it
		// overwrites loginFragment. It passes 0 under the START_WITH key.
		loginFragment = new AptivadaLoginFragment();
		Bundle args = new Bundle(1);
		args.putInt("com.quavaren.registration.START_WITH", 0);
		loginFragment.setArguments(args);
		loginFragment.aptivadaClient = this;
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(id, loginFragment);
		ft.commitAllowingStateLoss();
		provider.loginStarted();
	}

	@Override
	public void startSession(int fragmentContainerId) {
		Log.d("AptivadaClient", "startSession " + (didStartSession ? "already started" : "first time"));
		// The container id is updated on every call, including repeats.
		this.loginFragmentContainerId = fragmentContainerId;
		if (!didStartSession) {
			didStartSession = true;
			// With a stored token, the session starts logged in and the loyalty view is refreshed.
			if (accessToken != null) {
				updateCurrentUserView();
				provider.onSessionStarted(false);
			}
			else {
				// Without a token, the time stored under "re" is compared with today's 12:00 local
				// time; if nothing is stored, 0 gives the epoch. With shouldShowOnLaunch set, an
				// earlier value reports loggedOut as true. For example, at 15:00 a value from
				// 11:00 today gives true and one from 13:00 gives false. At 09:00, any value from
				// yesterday gives true.
				Calendar when = Calendar.getInstance();
				when.setTimeInMillis(sharedPreferences.getLong("re", 0));
				boolean loggedOut = false;
				if (shouldShowOnLaunch) {
					Calendar reset = Calendar.getInstance();
					reset.set(Calendar.HOUR_OF_DAY, 12);
					reset.set(Calendar.MINUTE, 0);
					reset.set(Calendar.SECOND, 0);
					reset.set(Calendar.MILLISECOND, 0);
					if (when.before(reset)) {
						loggedOut = true;
					}
				}
				provider.onSessionStarted(loggedOut);
			}
		}
		else {
			// Every later call reports false.
			provider.onSessionStarted(false);
		}
	}

	public final void updateCurrentUserView() {
		// Nothing happens until the loyalty fragment's email view is set; then it shows the stored
		// email and the logged-in state. The login callbacks call this after storing a user.
		if (loyaltyFragment != null) {
			TextView emailView = loyaltyFragment.email;
			if (emailView != null) {
				emailView.setText(email);
				loyaltyFragment.showLoggedIn(true);
			}
		}
	}

	/**
	 * Returns true if the host is the given domain or one of its subdomains
	 */
	private static boolean hostMatchesDomain(String host, String domain) {
		// The entry is trimmed, lowercased and stripped of leading dots, and an entry that is null
		// or ends up empty matches nothing. The dot in the suffix test means a host that only ends
		// with the same letters, with no separating dot, does not match. The caller has already
		// lowercased the host.
		if (domain == null) {
			return false;
		}
		String d = domain.trim().toLowerCase(Locale.US);
		while (d.startsWith(".")) {
			d = d.substring(1);
		}
		if (d.isEmpty()) {
			return false;
		}
		return host.equals(d) || host.endsWith("." + d);
	}

	/**
	 * Takes a JWT access token and returns the user Id from the payload
	 */
	@Nullable
	public static String idFromAccessToken(String accessToken) {
		// Splits on literal dots, since the regex escapes them, and decodes the second segment as
		// URL-safe Base64. A token with no dot, JSON that fails to parse, or a payload without a
		// user all give null.
		String[] parts = accessToken.split("\\.");
		if (parts.length > 1) {
			byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE);
			String payload = new String(bytes, StandardCharsets.UTF_8);
			try {
				JwtPayload jwtPayload = new Gson().fromJson(payload, JwtPayload.class);
				if (jwtPayload != null && jwtPayload.getUser() != null) {
					return jwtPayload.getUser().getId();
				}
			}
			catch (JsonSyntaxException e) {
			}
		}
		return null;
	}

	/**
	 * Posted to the client's handler so that, on the main thread, the loading dialog is dismissed
	 * and the result dialog shown in one step. Dismissing with state loss allowed lets this run
	 * after the activity has saved state.
	 */
	public class ShowDialogFragmentRunnable implements Runnable {
		public final DialogFragment dialogFragment;

		public ShowDialogFragmentRunnable(AlertDialogFragment dialogFragment) {
			this.dialogFragment = dialogFragment;
		}

		@Override
		public void run() {
			loading.dismissAllowingStateLoss();

			FragmentManager manager = activity.getSupportFragmentManager();
			dialogFragment.show(manager, "alert");
		}
	}
}
