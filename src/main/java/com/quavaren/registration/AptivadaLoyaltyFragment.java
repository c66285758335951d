/*
 * Shows the account state for the registration feature: when logged in, the account label, saved
 * email, log-out button and an optional legal link button; otherwise a log-in button and the
 * reason text. onCreateView reads the email, colors, reason and legal link from aptivadaClient
 * when it is set, builds loggedInViews, applies colors and calls showLoggedIn, which is public and
 * can switch states later. onClick forwards taps to the client and ignores them when no client is
 * set. onDestroy clears the client's loyaltyFragment reference if it still points here.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class AptivadaLoyaltyFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by the owner before the view is created; null means default styling and the logged-out
     * state.
     */
    public AptivadaClient aptivadaClient;
    /**
     * Three entries, or four when the legal button is shown: index 2 is the log-out button and
     * index 3 the legal button.
     */
    private View[] loggedInViews;
    private Button logInEmailButton;
    EditText email;
    private TextView reasonText;
    private EventTrackerInterface eventTracker;

    public AptivadaLoyaltyFragment() {
        // Required empty public constructor
    }

    /**
     * Always sets the listener on every button; text color and background change only when colors
     * is non-null.
     */
    public static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        } else {
            ColorStateList colorsList = colors.getButtonText();
            for (Button button : buttons) {
                button.setTextColor(colorsList);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public void onClick(View v) {
        // With no client, every tap is ignored.
        if (aptivadaClient == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.logInEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            aptivadaClient.showLoginFragment();
        } else if (id == R.id.logOutButton) {
            aptivadaClient.logout();
        } else if (id == R.id.webButton && v.getTag() instanceof String) {
            aptivadaClient.showWebsite((String) v.getTag());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aptivada_loyalty_fragment, container, false);

        String savedEmail = null;
        FeatureColors colors = null;
        String reason = null;
        Button legal = null;
        String legalButtonText = null;
        String legalButtonLink = null;
        if (aptivadaClient != null) {
            savedEmail = aptivadaClient.email;
            Registration offer = aptivadaClient.getFeature();
            colors = offer.getColors();
            reason = offer.getReasonText();
            legalButtonText = offer.getLegalButtonText();
            legalButtonLink = offer.getLegalButtonLink();
        }

        TextView accountOptions = view.findViewById(R.id.loyaltyHeaderTextView);
        reasonText = view.findViewById(R.id.loyaltyReasonTextView);
        TextView accountInfoTextView = view.findViewById(R.id.loggedInAsTextView);
        email = view.findViewById(R.id.emailText);
        if (!TextUtils.isEmpty(savedEmail)) {
            email.setText(savedEmail);
        }

        // The legal button needs both text and link; otherwise it is hidden and legal stays null,
        // so showLoggedIn never makes it visible.
        if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(legalButtonLink)) {
            legal = view.findViewById(R.id.webButton);
            legal.setText(legalButtonText);
            legal.setTag(legalButtonLink);
        } else {
            view.findViewById(R.id.webButton).setVisibility(View.GONE);
        }

        if (legal != null) {
            loggedInViews = new View[4];
            loggedInViews[3] = legal;
        } else {
            loggedInViews = new View[3];
        }

        loggedInViews[0] = accountInfoTextView;
        loggedInViews[1] = email;
        loggedInViews[2] = view.findViewById(R.id.logOutButton);
        logInEmailButton = view.findViewById(R.id.logInEmailButton);

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }

        TextView[] textViews = {
                accountOptions,
                reasonText,
                accountInfoTextView,
                email,
        };

        if (colors != null) {
            int foreground = colors.getForeground();
            int hintColor = FeatureColors.createHintColor(foreground);
            for (TextView textView : textViews) {
                textView.setTextColor(foreground);
                textView.setHintTextColor(hintColor);
            }
        }

        if (legal != null) {
            // The cast assumes the log-out view in the layout is a Button.
            applyColors(colors, this, legal, (Button) loggedInViews[2], logInEmailButton);
        } else {
            applyColors(colors, this, (Button) loggedInViews[2], logInEmailButton);
        }

        // Must run after the fields above are set, since showLoggedIn reads loggedInViews,
        // logInEmailButton and reasonText.
        showLoggedIn(aptivadaClient != null && aptivadaClient.isLoggedIn());

        return view;
    }

    /**
     * Valid only after onCreateView. The reason text is made visible again only when it holds at
     * least one character.
     */
    public final void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View v : loggedInViews) {
                v.setVisibility(View.VISIBLE);
            }
            logInEmailButton.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        } else {
            for (View v : loggedInViews) {
                v.setVisibility(View.GONE);
            }
            logInEmailButton.setVisibility(View.VISIBLE);
            if (reasonText.length() > 0) {
                reasonText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it is this instance, so a newer fragment registered on the
        // client is kept.
        if (aptivadaClient != null && aptivadaClient.loyaltyFragment == this) {
            aptivadaClient.loyaltyFragment = null;
        }
    }
}
