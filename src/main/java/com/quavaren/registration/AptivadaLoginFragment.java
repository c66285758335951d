/*
 * Drives a three-page registration flow held in a ViewFlipper: child 0 offers choices, child 1 is
 * reached from the log-in-email button and child 2 from the register button. Every tap goes
 * through one onClick, which validates the form fields, shows an alert for the first failed rule,
 * or passes the values to aptivadaClient for sign-in or sign-up. onAttach reads the starting child
 * from the arguments, and onCreateView shows it and applies the feature's colors and reason text
 * when a client is set. Clicks other than page changes use aptivadaClient directly, and
 * onBackPressed steps back through the pages.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.DatePickerFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NonConstantResourceId")
public class AptivadaLoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AptivadaLoginFragment";

    /**
     * Argument key holding the child index to show first; newLoginInstance stores 1, and missing
     * arguments give 0.
     */
    private static final String START_KEY = "com.quavaren.registration.START_WITH";

    /**
     * Birthday text is kept on the set-birthday button itself, e.g. "DOB: 1990-07-04", with groups
     * for year, 1-based month and day. The picker preset, onDateSet and the sign-up submit all
     * depend on this exact format.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
    /**
     * Buttons that get this fragment as click listener and, when colors exist, the feature button
     * colors; the forgot-password button and the gender buttons are wired separately in
     * onCreateView.
     */
    private static final int[] BUTTONS = {
            R.id.loginEmailButton,
            R.id.remindButton,
            R.id.skipButton,
            R.id.loginButton,
            R.id.registerEmailButton,
            R.id.setBirthdayButton,
            R.id.completeButton,
    };
    /**
     * Text views recolored with the feature foreground color when colors exist.
     */
    private static final int[] TEXT_VIEWS = {
            R.id.accountInfoTextView,
            R.id.accountOptionsTextView,
            R.id.orTextView,
            R.id.createAccountTextView,
    };
    /**
     * Images tinted by multiplying with the feature foreground color.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.orImageView1,
            R.id.orImageView2,
            R.id.signUpImageView1,
            R.id.signUpImageView2,
    };

    /**
     * Opens straight on child 1 instead of the choices page; with initialFlip 1, onBackPressed
     * will not step back to child 0.
     */
    public static AptivadaLoginFragment newLoginInstance() {
        AptivadaLoginFragment fragment = new AptivadaLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(START_KEY, 1);
        fragment.setArguments(args);
        return fragment;
    }

    private EventTrackerInterface eventTracker;

    /**
     * Child index shown when the view is created; set in onAttach, which runs before onCreateView.
     */
    int initialFlip;
    private ViewFlipper flipper;

    private EditText loginEmail;
    private EditText loginPassword;

    private EditText emailEmail;
    private EditText emailPassword;
    private EditText emailConfirmPassword;
    private EditText emailZipCode;
    private Button emailFemaleButton;
    private Button emailMaleButton;
    private Button emailSetBirthdayButton;
    private EditText emailFirstName;
    private EditText emailLastName;

    /**
     * Set by the owner; clicks use it without checking, while onCreateView falls back to default
     * styling when it is null.
     */
    AptivadaClient aptivadaClient;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement EventTrackerInterface.
        eventTracker = (EventTrackerInterface) context;
        Bundle args = getArguments();
        initialFlip = args == null ? 0 : args.getInt(START_KEY, 0);
    }

    /**
     * Returns true when it consumed the press by stepping back one page, false to let the caller
     * handle it. Needs flipper, so only valid after onCreateView.
     */
    public boolean onBackPressed() {
        switch (flipper.getDisplayedChild()) {
            case 1:
                // Started on the login form, so going back closes rather than revealing the
                // choices page.
                if (initialFlip == 1) {
                    return false;
                }
                flipper.setDisplayedChild(0);
                return true;
            case 2:
                flipper.setDisplayedChild(1);
                return true;
            default:
                return false;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.loginEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            flipper.setDisplayedChild(1);

        } else if (id == R.id.remindButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);

            // ask again in 30 days
            Calendar remindAt = Calendar.getInstance();
            // Time is moved to noon today before adding days, e.g. a tap at 21:40 on day D stores
            // 12:00:00.000 on D+30; Calendar.add rolls into later months and years.
            remindAt.set(Calendar.HOUR_OF_DAY, 12);
            remindAt.set(Calendar.MINUTE, 0);
            remindAt.set(Calendar.SECOND, 0);
            remindAt.set(Calendar.MILLISECOND, 0);
            remindAt.add(Calendar.DAY_OF_MONTH, 30);
            // Stored as epoch milliseconds under "re"; apply writes asynchronously.
            aptivadaClient.sharedPreferences.edit().putLong("re", remindAt.getTimeInMillis()).apply();
            aptivadaClient.closeLogin();

        } else if (id == R.id.skipButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);

            // ask again in 60 days
            Calendar remindAt = Calendar.getInstance();
            remindAt.set(Calendar.HOUR_OF_DAY, 12);
            remindAt.set(Calendar.MINUTE, 0);
            remindAt.set(Calendar.SECOND, 0);
            remindAt.set(Calendar.MILLISECOND, 0);
            // Same noon normalization as the remind branch, but 60 days ahead.
            remindAt.add(Calendar.DAY_OF_MONTH, 60);
            aptivadaClient.sharedPreferences.edit().putLong("re", remindAt.getTimeInMillis()).apply();
            aptivadaClient.closeLogin();

        } else if (id == R.id.registerEmailButton) {
            // Hides the keyboard using loginEmail's window token, which serves any field in the
            // same window.
            setImeVisibility(loginEmail);
            flipper.setDisplayedChild(2);
            return;

        } else if (id == R.id.forgotPasswordButton) {
            setImeVisibility(loginEmail);

            // Passes the field itself, not its text.
            aptivadaClient.showForgotDialog(loginEmail);

        } else if (id == R.id.loginButton) {
            setImeVisibility(loginEmail);

            final String email = loginEmail.getText().toString();
            final String password = loginPassword.getText().toString();

            int errorResource = 0;

            // Email format is checked first, then a non-empty password; only the first failure is
            // reported and the password has no length rule.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorResource = R.string.login_validate_email;
            } else if (TextUtils.isEmpty(password)) {
                errorResource = R.string.login_validate_password;
            }

            // Zero means no error, since resource ids are nonzero.
            if (errorResource != 0) {
                AlertDialogFragment.newInstance(errorResource, false).show(getChildFragmentManager(), "alert");
            } else {
                aptivadaClient.userSignIn(email, password);
            }
            return;

        } else if (id == R.id.setBirthdayButton) {
            // The picker opens on today unless the button already holds a parsed birthday.
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);
            Matcher matcher = BIRTHDAY_PATTERN.matcher(emailSetBirthdayButton.getText().toString());
            if (matcher.matches()) {
                try {
                    year = Integer.parseInt(matcher.group(1));
                    // Calendar months are 0-based while the stored text is 1-based, hence -1 here
                    // and +1 in onDateSet; "DOB: 1990-07-04" opens the picker at 1990, month 6,
                    // day 4.
                    month = Integer.parseInt(matcher.group(2)) - 1;
                    day = Integer.parseInt(matcher.group(3));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException parsing DOB: " + emailSetBirthdayButton.getText().toString(), e);
                }
            }

            DatePickerFragment fragment = DatePickerFragment.newInstance(0, year, month, day);
            fragment.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    // Locale.US keeps ASCII digits so BIRTHDAY_PATTERN still matches the written
                    // text.
                    String dob = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day);
                    emailSetBirthdayButton.setText(dob);
                }
            });
            fragment.show(getChildFragmentManager(), "dialog");
            return;

        } else if (id == R.id.completeButton) {
            setImeVisibility(loginEmail);

            final String email = emailEmail.getText().toString();
            final String pass1 = emailPassword.getText().toString();
            final String pass2 = emailConfirmPassword.getText().toString();
            final String zip = emailZipCode.getText().toString();
            final String birthday = emailSetBirthdayButton.getText().toString();
            final String firstName = emailFirstName.getText().toString();
            final String lastName = emailLastName.getText().toString();
            // Gender goes out as one boolean; female is preselected in onCreateView and the gender
            // listener keeps just one button selected.
            final boolean female = emailFemaleButton.isSelected();

            int errorResource = 0;

            Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);

            // Rules in order: email format, non-empty password, matching confirmation, both names
            // present. Zip code and birthday are not validated, so zip may be empty.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorResource = R.string.login_validate_email;
            } else if (TextUtils.isEmpty(pass1)) {
                errorResource = R.string.login_validate_password;
            } else if (!pass1.equals(pass2)) {
                errorResource = R.string.login_sign_up_validate_confirm;
            } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
                errorResource = R.string.login_sign_up_validate_name;
            }

            String dob = null;

            // dob stays null when the button text is not a stored birthday; "DOB: 1990-07-04"
            // becomes "1990-07-04".
            if (errorResource == 0 && matcher.matches()) {
                dob = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
            }

            if (errorResource != 0) {
                AlertDialogFragment.newInstance(errorResource, false).show(getChildFragmentManager(), "alert");
            } else {
                aptivadaClient.userSignUpEmail(firstName, lastName, email, pass1, zip, dob, female);
            }
            return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root must be the ViewFlipper itself for this cast to succeed.
        flipper = (ViewFlipper) inflater.inflate(R.layout.aptivada_login_fragment, container, false);

        flipper.setDisplayedChild(initialFlip);

        TextView headerText = flipper.findViewById(R.id.loginHeaderTextView);
        TextView reasonText = flipper.findViewById(R.id.loginReasonTextView);

        loginEmail = flipper.findViewById(R.id.loginEmailEditText);
        loginPassword = flipper.findViewById(R.id.loginPasswordEditText);
        TextView forgotPassword = flipper.findViewById(R.id.forgotPasswordButton);
        // Outside BUTTONS, so it gets its listener here whether or not colors exist.
        forgotPassword.setOnClickListener(this);

        emailEmail = flipper.findViewById(R.id.registerEmailEditText);
        emailPassword = flipper.findViewById(R.id.registerPasswordEditText);
        emailConfirmPassword = flipper.findViewById(R.id.confirmPasswordEditText);
        emailZipCode = flipper.findViewById(R.id.zipCodeEditText);
        emailFemaleButton = flipper.findViewById(R.id.femaleButton);
        emailFemaleButton.setSelected(true);
        emailMaleButton = flipper.findViewById(R.id.maleButton);
        // One listener keeps the two gender buttons exclusive: the tapped one is selected and the
        // other cleared.
        View.OnClickListener genderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == emailFemaleButton) {
                    emailMaleButton.setSelected(false);
                } else {
                    emailFemaleButton.setSelected(false);
                }
            }
        };
        emailFemaleButton.setOnClickListener(genderListener);
        emailMaleButton.setOnClickListener(genderListener);
        emailSetBirthdayButton = flipper.findViewById(R.id.setBirthdayButton);
        emailFirstName = flipper.findViewById(R.id.firstNameEditText);
        emailLastName = flipper.findViewById(R.id.lastNameEditText);

        FeatureColors colors = null;
        String reason = null;
        // Without a client there are no colors or reason: the reason view is hidden and default
        // styling remains.
        if (aptivadaClient != null) {
            Registration offer = aptivadaClient.getFeature();
            colors = offer.getColors();
            reason = offer.getReasonText();
        }

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // Both branches register this fragment on every BUTTONS entry; only the colored branch
        // restyles them.
        if (colors == null) {
            for (int id : BUTTONS) {
                View button = flipper.findViewById(id);
                button.setOnClickListener(this);
            }
        } else {
            flipper.setBackgroundColor(colors.getBackground());
            ColorStateList buttonTextColors = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = flipper.findViewById(id);
                button.setTextColor(buttonTextColors);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }
            int foreground = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                TextView textView = flipper.findViewById(id);
                textView.setTextColor(foreground);
            }
            for (int id : IMAGE_VIEWS) {
                ImageView imageView = flipper.findViewById(id);
                imageView.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Includes the edit texts so typed text and hints follow the foreground color; the hint
        // color is derived from it by createHintColor.
        TextView[] textViews = {
                headerText,
                reasonText,
                loginEmail,
                loginPassword,
                forgotPassword,
                emailEmail,
                emailPassword,
                emailConfirmPassword,
                emailZipCode,
                emailFirstName,
                emailLastName,
        };

        if (colors != null) {
            int foreground = colors.getForeground();
            int hintColor = FeatureColors.createHintColor(foreground);
            for (TextView textView : textViews) {
                textView.setTextColor(foreground);
                textView.setHintTextColor(hintColor);
            }
        }

        Button[] buttons = {
                emailFemaleButton,
                emailMaleButton,
        };

        if (colors != null) {
            // State lists are matched in order and the first match wins, so a selected or pressed
            // gender button uses the button text's default color and an idle one uses
            // buttonNormal.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[0],
            };

            int normal = colors.getButtonNormal();
            int colorPressed = colors.getButtonText().getDefaultColor();
            int[] colorsList = new int[]{colorPressed, colorPressed, normal};

            ColorStateList textColors = new ColorStateList(states, colorsList);
            for (Button button : buttons) {
                button.setTextColor(textColors);
                // The existing background is tinted by multiplying with buttonNormal.
                button.getBackground().setColorFilter(normal, PorterDuff.Mode.MULTIPLY);
            }
        }

        return flipper;
    }

    /**
     * Only hides the soft keyboard; does nothing when the fragment has no activity.
     */
    private void setImeVisibility(EditText editText) {
        InputMethodManager imm = null;
        if (getActivity() != null) {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

}
