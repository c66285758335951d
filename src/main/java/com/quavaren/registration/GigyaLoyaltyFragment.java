/*
 * Shows a registration client's account panel in two exclusive states: logged in (name, email,
 * logout and an optional legal button) or logged out (four sign-in buttons plus optional reason
 * text). onCreateView reads the display email, colors, reason text and legal link from the
 * client's Registration feature. It then fills the _loggedInViews and _loggedOutViews arrays,
 * styles them, and shows the group that matches the client's login state. Clicks go through
 * onClick to the client, and onUserLoggedIn/onUserLoggedOut switch groups later. The client should
 * be set with setGigyaClient before the view is created; without it the panel shows logged out,
 * unstyled, with clicks ignored.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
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

public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Every button gets the same click listener; with non-null colors each also gets the button
     * text color and its own getButtonBackgroundDrawable() result, while null colors leave the
     * layout's styling untouched.
     */
    public static void applyColors(FeatureColors colors, View.OnClickListener clickListener, Button ... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(clickListener);
            }
        } else {
            ColorStateList textColor = colors.getButtonText();
            for (Button button : buttons) {
                button.setTextColor(textColor);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Null leaves the fragment in the logged-out state, hides the legal button, skips styling and
     * makes onClick a no-op.
     */
    public GigyaClient _gigyaClient;
    public EventTrackerInterface _eventTracker;
    public TextView _reasonText;
    public EditText _email;
    /**
     * Built in onCreateView with three entries, or four when the legal button has both text and
     * link, so the legal button shows and hides with the logged-in group.
     */
    public View[] _loggedInViews;
    /**
     * All four slots are filled in onCreateView in the order noted; showLoggedIn iterates them and
     * would fail on a null slot.
     */
    public final View[] _loggedOutViews = new View[4]; // 0:email, 1:Facebook, 2:Twitter, 3:Google

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement EventTrackerInterface or this cast throws
        // ClassCastException on attach.
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7474 is forwarded to the client; any other result is left to the
        // superclass.
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty, container, false);

        // Returning true consumes every touch on the root, so touches are not passed to views
        // behind the fragment; performClick on ACTION_UP keeps click semantics.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        String displayEmail = null;
        String reasonText = null;
        FeatureColors colors = null;
        Button legalButton = null;

        if (_gigyaClient != null) {
            displayEmail = _gigyaClient.getDisplayEmail();
            Registration feature = _gigyaClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();

            String legalButtonText = feature.getLegalButtonText();
            String legalButtonLink = feature.getLegalButtonLink();
            // Both text and link are needed; if either is empty the button is hidden and
            // legalButton stays null, which later gives _loggedInViews three slots and leaves the
            // legal button out of applyColors.
            if (TextUtils.isEmpty(legalButtonText) || TextUtils.isEmpty(legalButtonLink)) {
                view.findViewById(R.id.legal_button).setVisibility(View.GONE);
            } else {
                legalButton = view.findViewById(R.id.legal_button);
                legalButton.setText(legalButtonText);
                // The link is kept in the view tag so onClick can read it without holding the
                // feature.
                legalButton.setTag(legalButtonLink);
            }
        } else {
            view.findViewById(R.id.legal_button).setVisibility(View.GONE);
        }

        TextView headerText = view.findViewById(R.id.text_header);
        _reasonText = view.findViewById(R.id.reason_text);
        TextView nameText = view.findViewById(R.id.name_text);
        _email = view.findViewById(R.id.email);
        // An empty display email keeps whatever text the layout provides.
        if (!TextUtils.isEmpty(displayEmail)) {
            _email.setText(displayEmail);
        }

        if (legalButton != null) {
            _loggedInViews = new View[4];
        } else {
            _loggedInViews = new View[3];
        }
        _loggedInViews[0] = nameText;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.logout_button);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }

        _loggedOutViews[0] = view.findViewById(R.id.button_email);
        _loggedOutViews[1] = view.findViewById(R.id.button_facebook);
        _loggedOutViews[2] = view.findViewById(R.id.button_twitter);
        _loggedOutViews[3] = view.findViewById(R.id.button_google);

        // A null reason is hidden here; showLoggedIn(false) later makes it visible only if its
        // text is non-empty.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }

        TextView[] textViews = new TextView[] {headerText, _reasonText, nameText, _email};
        if (colors != null) {
            int foreground = colors.getForeground();
            // The hint color is derived from the foreground so hints stay readable on the feature
            // background.
            int hintColor = FeatureColors.createHintColor(foreground);

            for (TextView v : textViews) {
                v.setTextColor(foreground);
                v.setHintTextColor(hintColor);
            }
        }

        // These casts require the logout and four sign-in views in the layout to be Buttons,
        // otherwise ClassCastException.
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button)_loggedInViews[2], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1], (Button)_loggedOutViews[2], (Button)_loggedOutViews[3]);
        } else {
            applyColors(colors, this, (Button)_loggedInViews[2], (Button) _loggedOutViews[0], (Button) _loggedOutViews[1], (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        }

        // Must run after both view arrays are filled, since showLoggedIn walks them.
        showLoggedIn(_gigyaClient != null && _gigyaClient.isLoggedIn());

        return view;
    }

    @Override
    public void onClick(View v) {
        // Without a client every click is ignored, including logout and the legal link.
        if (_gigyaClient == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.button_email) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            GigyaClient client = _gigyaClient;
            // only show the login fragment if there is a container for it and it isn't already showing
            if (client._loginFragmentContainerId != 0 && client._loginFragment == null) {
                client._loginFragment = GigyaLoginFragment.newLoginInstance();
                client._loginFragment.setGigyaClient(client);
                client.activity.getSupportFragmentManager().beginTransaction()
                        .add(client._loginFragmentContainerId, client._loginFragment).commit();
                // The provider is told a login started only when a new login fragment was actually
                // added.
                client.provider.loginStarted();
            }
        } else if (id == R.id.button_facebook) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            // Each social button passes its own integer code: 1 here, 2 for Twitter, 3 for Google.
            _gigyaClient.startSocialLogin(1);
        } else if (id == R.id.button_twitter) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
        } else if (id == R.id.button_google) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
        } else if (id == R.id.logout_button) {
            _gigyaClient.logout();
        } else if (id == R.id.legal_button) {
            // The tag is a String only when onCreateView set a legal link.
            if (v.getTag() instanceof String) {
                _gigyaClient.showWebsite((String)v.getTag());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_gigyaClient != null) {
            // Reports this instance to the client so it can react to the panel closing.
            _gigyaClient.onLoyaltyFragmentClosed(this);
        }
    }

    public void setGigyaClient(GigyaClient gigyaClient) {
        _gigyaClient = gigyaClient;
    }

    /**
     * Must be called after onCreateView, because _email and the view arrays are assigned there.
     */
    public void onUserLoggedIn(String email) {
        _email.setText(email);
        showLoggedIn(true);
    }

    public void onUserLoggedOut() {
        showLoggedIn(false);
    }

    /**
     * Logged in hides the reason text outright; logged out restores it only when it has text, so a
     * null reason hidden in onCreateView stays hidden.
     */
    public final void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View v : _loggedInViews) {
                v.setVisibility(View.VISIBLE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.GONE);
            }
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View v : _loggedInViews) {
                v.setVisibility(View.GONE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }
}
