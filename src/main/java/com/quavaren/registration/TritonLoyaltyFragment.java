/*
 * Builds a loyalty panel that swaps between a logged-in set of views and a logged-out set of login
 * buttons. setTritonClient must be called before onCreateView for the site name, account email,
 * colors, reason text and legal button to be filled in; without a client, defaults are used and
 * the panel starts logged out. The hosting context must implement EventTrackerInterface. Every
 * button routes its clicks to onClick through applyColors. The client drives later state changes
 * through onUserLoggedIn and onUserLoggedOut, and onDestroy tells the client the panel has closed.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

/**
 * {@link Fragment} subclass.
 */
public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach from the host context.
	 */
	public EventTrackerInterface _eventTracker;

	/**
	 * Read only once, in onCreateView, so a client set after the view exists does not change
	 * labels, colors or the legal button.
	 */
	public TritonClient _tritonClient;
	/**
	 * Holds the label, email field, loyalty button and logout button at indexes 0 to 3, plus the
	 * legal button at index 4 only when it is shown, so the length is 4 or 5.
	 */
	public View[] _loggedInViews;
	/**
	 * Email login button at index 0 and Facebook login button at index 1, visible only while
	 * logged out.
	 */
	public final View[] _loggedOutViews = new View[2];
	public EditText _email;
	public TextView _reasonText;

	public TritonLoyaltyFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement EventTrackerInterface.
		_eventTracker = (EventTrackerInterface) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);

		// Returning true for every event makes the root consume the whole gesture; performClick on
		// ACTION_UP keeps click handling working.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});

		// These stay null when there is no client, which makes each later step fall back to layout
		// defaults.
		String siteName = null;
		String accountEmail = null;
		FeatureColors colors = null;
		String reason = null;
		Button legal = null;
		if (_tritonClient != null) {
			siteName = _tritonClient.getSiteName();
			accountEmail = _tritonClient.getDisplayEmail();

			Registration feature = _tritonClient.getFeature();
			colors = feature.getColors();
			reason = feature.getReasonText();
			String legalText = feature.getLegalButtonText();
			String legalLink = feature.getLegalButtonLink();
			// The legal button is kept only when both text and link are non-empty; the link is
			// stored in the tag and read back in onClick.
			if (!TextUtils.isEmpty(legalText) && !TextUtils.isEmpty(legalLink)) {
				legal = v.findViewById(R.id.button_legal);
				legal.setText(legalText);
				legal.setTag(legalLink);
			}
			else {
				v.findViewById(R.id.button_legal).setVisibility(View.GONE);
			}
		}
		else {
			v.findViewById(R.id.button_legal).setVisibility(View.GONE);
		}

		TextView header = v.findViewById(R.id.station_name);
		if (!TextUtils.isEmpty(siteName)) {
			header.setText(siteName);
		}

		_reasonText = v.findViewById(R.id.reason);
		TextView emailLabel = v.findViewById(R.id.email_label);
		_email = v.findViewById(R.id.email_input);
		if (!TextUtils.isEmpty(accountEmail)) { _email.setText(accountEmail); }

		Button loyaltyButton = v.findViewById(R.id.loyalty_site_button);
		// A null argument would be formatted as the word "null", so an empty string is used
		// instead.
		if (siteName == null) { siteName = ""; }
		loyaltyButton.setText(getString(R.string.login_fragment_loyalty_button, siteName));

		// The array size follows the legal button, so index 4 exists only when that button is
		// shown.
		if (legal != null) {
			_loggedInViews = new View[5];
			_loggedInViews[4] = legal;
		}
		else {
			_loggedInViews = new View[4];
		}
		_loggedInViews[0] = emailLabel;
		_loggedInViews[1] = _email;
		_loggedInViews[2] = loyaltyButton;
		_loggedInViews[3] = v.findViewById(R.id.button_logout);

		_loggedOutViews[0] = v.findViewById(R.id.button_login_email);
		_loggedOutViews[1] = v.findViewById(R.id.button_login_facebook);

		// Only null hides the reason here; an empty reason is set as text and is later hidden by
		// the length check in showLoggedIn.
		if (reason == null) {
			_reasonText.setVisibility(View.GONE);
		}
		else {
			_reasonText.setText(reason);
		}

		if (colors != null) {
			v.setBackgroundColor(colors.getBackground());
		}

		// We apply foreground colors for all text but button text is handled in applyColors
		TextView[] textViews = new TextView[]{ header, _reasonText, emailLabel, _email };
		if (colors != null) {
			int fgColor = colors.getForeground();
			int hintColor = FeatureColors.createHintColor(fgColor);

			for (TextView textView : textViews) {
				textView.setTextColor(fgColor);
				textView.setHintTextColor(hintColor);
			}
		}

		// Buttons
		if (legal != null) {
			// applyColors also attaches this fragment as the click listener, so each button must
			// pass through it even when colors is null.
			applyColors(colors, this, loyaltyButton, legal, (Button) _loggedInViews[3], (Button) _loggedOutViews[0], (Button) _loggedOutViews[1]);
		}
		else {
			applyColors(colors, this, loyaltyButton, (Button) _loggedInViews[3], (Button) _loggedOutViews[0], (Button) _loggedOutViews[1]);
		}

		// Without a client the panel starts logged out.
		showLoggedIn(_tritonClient != null && _tritonClient.isLoggedIn());

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_tritonClient != null) {
			// Lets the client drop its reference to this panel.
			_tritonClient.onLoyaltyFragmentClosed(this);
		}
	}

	public void setTritonClient(TritonClient tritonClient) {
		_tritonClient = tritonClient;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_logout) {
			_tritonClient.logout();
		}
		else if (view.getId() == R.id.loyalty_site_button) {
			_tritonClient.showLoyaltySite();
		}
		else if (view.getId() == R.id.button_login_facebook) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			if (_tritonClient != null) {
				_tritonClient.facebookStartLogin();
			}
		}
		else if (view.getId() == R.id.button_login_email) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			// Show the login screen unless it is already showing or there is no container for it
			TritonClient client = _tritonClient;
			// Storing the new fragment in client._loginFragment makes a second tap a no-op until
			// the client clears it; loginStarted is called only when a fragment was actually
			// added.
			if (client != null && client._loginFragmentContainerId != 0 && client._loginFragment == null) {
				client._loginFragment = TritonLoginFragment.newLoginInstance();
				client._loginFragment.setTritonClient(client);
				client.activity.getSupportFragmentManager().beginTransaction()
						.add(client._loginFragmentContainerId, client._loginFragment).commit();
				client.provider.loginStarted();
			}
		}
		else if (view.getId() == R.id.button_legal && view.getTag() instanceof String) {
			_tritonClient.showWebsite((String)view.getTag());
		}
	}

	public void onUserLoggedIn(String email) {
		// The email is set before the views are shown, so the field never briefly shows the old
		// account.
		_email.setText(email);
		showLoggedIn(true);
	}

	public void onUserLoggedOut() {
		showLoggedIn(false);
	}

	/**
	 * Requires onCreateView to have run, because both view arrays are filled there.
	 */
	public final void showLoggedIn(boolean isLoggedIn) {
		if (isLoggedIn) {
			for (View logged : _loggedInViews) {
				logged.setVisibility(View.VISIBLE);
			}

			for (View out : _loggedOutViews) {
				out.setVisibility(View.GONE);
			}
			_reasonText.setVisibility(View.GONE);
		}
		else {
			for (View logged : _loggedInViews) {
				logged.setVisibility(View.GONE);
			}

			for (View view : _loggedOutViews) {
				view.setVisibility(View.VISIBLE);
			}

			// The reason is shown again only if it holds text, so a null or empty reason from
			// onCreateView stays hidden.
			if (_reasonText.length() > 0) {
				_reasonText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With null colors, only the click listener is attached and the layout styling is kept;
	 * otherwise each button gets the button text color list and a button background before its
	 * listener.
	 */
	public static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
		if (colors == null) {
			for (Button button : buttons) {
				button.setOnClickListener(listener);
			}
		}
		else {
			ColorStateList textColors = colors.getButtonText();
			for (Button button : buttons) {
				button.setTextColor(textColors);
				button.setBackground(colors.getButtonBackgroundDrawable());

				button.setOnClickListener(listener);
			}
		}
	}
}
