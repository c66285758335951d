/*
 * Shows a flipper of sign-in and sign-up screens, checks what the user types, and hands each
 * accepted action to a TritonClient. A factory stores the starting child index in the arguments.
 * onAttach reads that index into _initialFlip and takes the host context as the event tracker.
 * onCreateView inflates the flipper, binds the fields, applies the client's feature colors and
 * wires the shared click listener. onClick dispatches by view id to the client, while
 * onBackPressed and the cancel button move between children based on _initialFlip. Birthdays live
 * only as the text of their buttons, in the form "DOB: yyyy-mm-dd", written by the date picker or
 * showFacebookSignup and parsed back with BIRTHDAY_PATTERN.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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

/**
 * Implements View.OnClickListener so that one onClick serves every id in BUTTONS plus the
 * recover-password link, telling them apart by view id.
 */
public class TritonLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Matches the exact text the birthday buttons carry after a date is picked, e.g. "DOB:
     * 1990-07-04", capturing year, month and day as groups 1 to 3. Any other button text, such as
     * the layout's initial label, fails the match and is reported as an invalid birthday.
     */
    public static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Every id gets this fragment as its click listener. When colors are present, each is also
     * assigned to a Button variable and restyled, so each id must resolve to a Button in the
     * layout.
     */
    public static final int[] BUTTONS = {
            R.id.button_login_email,
            R.id.button_login_facebook,
            R.id.button_remind_me_later,
            R.id.button_skip,
            R.id.button_login,
            R.id.button_create_account_email,
            R.id.button_set_birthday_email,
            R.id.button_register_email,
            R.id.button_set_birthday_facebook,
            R.id.button_create_account_facebook,
            R.id.button_cancel
    };

    /**
     * Recolored with the feature's foreground color, and only when the client supplies colors.
     */
    public static final int[] TEXT_VIEWS = {
            R.id.text_welcome_message,
            R.id.text_facebook,
            R.id.text_gender_facebook,
            R.id.text_gender_female_email,
            R.id.text_gender_female_facebook,
            R.id.text_gender_male_email,
            R.id.text_gender_male_facebook,
            R.id.text_facebook_info
    };

    /**
     * Tinted by multiplying their pixels with the foreground color, and only when colors are
     * present.
     */
    public static final int[] IMAGE_VIEWS = {
            R.id.image_female_email,
            R.id.image_male_email,
            R.id.image_female_facebook,
            R.id.image_male_facebook,
            R.id.image_facebook,
            R.id.image_email
    };

    /**
     * Root of the layout. Its displayed child index is the only screen state, read by
     * onBackPressed and changed by onClick and showFacebookSignup.
     */
    public ViewFlipper _view;
    public EditText _loginEmail;
    public EditText _loginPassword;
    public Button _emailSetBirthdayButton;
    public Button _facebookSetBirthdayButton;
    public CheckBox _emailReceiveNewsBox;
    public CheckBox _facebookReceiveNewsBox;
    /**
     * Null until setTritonClient runs; while null, onClick ignores every id except
     * button_login_email.
     */
    public TritonClient _tritonClient;
    /**
     * Set only by showFacebookSignup and passed unchanged to createFacebookMember; both stay null
     * if that method was never called.
     */
    public String _facebookId;
    public String _facebookEmail;
    public EventTrackerInterface _eventTracker;
    /**
     * Child index the fragment opened on. Back and cancel use it to decide whether to stay inside
     * the flipper or hand control to the caller.
     */
    public int _initialFlip;
    public EditText _emailEmail;
    public EditText _emailPassword;
    public EditText _emailZipcode;
    public EditText _emailConfirmPassword;
    public Button _emailMaleButton;
    public Button _emailFemaleButton;
    public EditText _facebookZipcode;
    public Button _facebookMaleButton;
    public Button _facebookFemaleButton;

    /**
     * The three factories open on children 0, 1 and 3. Child 2, account creation by email, is
     * reached only through its button.
     */
    public static TritonLoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static TritonLoginFragment newLoginInstance() {
        return newInstance(1);
    }

    public static TritonLoginFragment newFacebookRegistrationInstance() {
        return newInstance(3);
    }

    /**
     * Stores any index without checking it; onCreateView passes it straight to setDisplayedChild.
     */
    public static TritonLoginFragment newInstance(int displayedChild) {
        TritonLoginFragment fragment = new TritonLoginFragment();

        Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", displayedChild);
        fragment.setArguments(args);

        return fragment;
    }

    public void setTritonClient(TritonClient client) {
        _tritonClient = client;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventTrackerInterface or this cast throws. The fragment must be
        // built through newInstance or a factory, because getArguments() would otherwise return
        // null on the next line.
        _eventTracker = (EventTrackerInterface) context;
        _initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.view_login_facebook, container, false);
        _view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events so they don't reach the views underneath
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Routes the finished tap through performClick so accessibility services see a
                    // click, while the true return still swallows the whole gesture.
                    v.performClick();
                }
                return true;
            }
        });

        // The starting screen is set before any field is bound, so the first frame already shows
        // the requested child.
        _view.setDisplayedChild(_initialFlip);

        // setTritonClient must be called before the view is created, or the site name, reason text
        // and colors are skipped; the click handlers then only flip to the email login.
        String siteName = _tritonClient != null ? _tritonClient.getSiteName() : null;

        TextView title = _view.findViewById(R.id.text_header);
        TextView reasonText = _view.findViewById(R.id.text_reminder);

        // With a null or empty site name, the title keeps the text from the layout.
        if (!TextUtils.isEmpty(siteName))
            title.setText(getString(R.string.title_logging_in, siteName));

        _loginEmail = _view.findViewById(R.id.text_email_login);
        _loginPassword = _view.findViewById(R.id.text_password_login);
        TextView recoverPassword = _view.findViewById(R.id.button_recover_password);
        recoverPassword.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.text_email_email);
        _emailPassword = _view.findViewById(R.id.text_password_email);
        _emailConfirmPassword = _view.findViewById(R.id.text_confirm_password_email);
        _emailZipcode = _view.findViewById(R.id.text_zipcode_email);
        _emailFemaleButton = _view.findViewById(R.id.button_female_email);
        // Female starts selected, so exactly one of each gender pair is selected; that selected
        // state is the boolean later sent to createMember.
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = _view.findViewById(R.id.button_male_email);

        // Works like a radio pair: it selects the tapped button and clears the other. Tapping the
        // button that is already selected leaves it selected.
        View.OnClickListener selectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _emailFemaleButton)
                    _emailMaleButton.setSelected(false);
                else
                    _emailFemaleButton.setSelected(false);
            }
        };
        _emailFemaleButton.setOnClickListener(selectionListener);
        _emailMaleButton.setOnClickListener(selectionListener);

        _emailReceiveNewsBox = _view.findViewById(R.id.checkbox_email_news);
        // Falls back to an empty string so the format argument is never null when no client or
        // site name is set.
        _emailReceiveNewsBox.setText(getString(
                R.string.button_receive_news,
                siteName != null ? siteName : ""
        ));

        _emailSetBirthdayButton = _view.findViewById(R.id.button_set_birthday_email);

        _facebookZipcode = _view.findViewById(R.id.text_zipcode_facebook);
        _facebookFemaleButton = _view.findViewById(R.id.button_female_facebook);
        _facebookFemaleButton.setSelected(true);
        _facebookMaleButton = _view.findViewById(R.id.button_male_facebook);
        // Same radio behavior as the email pair, applied to the Facebook form's gender buttons.
        View.OnClickListener facebookSelectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _facebookFemaleButton)
                    _facebookMaleButton.setSelected(false);
                else
                    _facebookFemaleButton.setSelected(false);
            }
        };
        _facebookFemaleButton.setOnClickListener(facebookSelectionListener);
        _facebookMaleButton.setOnClickListener(facebookSelectionListener);

        _facebookReceiveNewsBox = _view.findViewById(R.id.checkbox_facebook_news);
        _facebookReceiveNewsBox.setText(getString(
                R.string.button_receive_news,
                siteName != null ? siteName : ""
        ));

        _facebookSetBirthdayButton = _view.findViewById(R.id.button_set_birthday_facebook);

        FeatureColors colors = null;
        String reason = null;

        // Colors and reason text come only from the client's Registration feature; without a
        // client, both stay null and the default look is kept.
        if (_tritonClient != null) {
            Registration feature = _tritonClient.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
        }

        // Only null hides the reminder; an empty reason string leaves an empty but visible view.
        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // Both branches attach the click listener to every button; only the colored branch also
        // replaces text colors and backgrounds.
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors.getBackground());
            ColorStateList buttonText = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = _view.findViewById(id);
                button.setTextColor(buttonText);
                // Each button gets the drawable returned by its own getButtonBackgroundDrawable
                // call.
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }

            int fgColor = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                TextView textView = _view.findViewById(id);
                textView.setTextColor(fgColor);
            }

            for (int id : IMAGE_VIEWS) {
                ImageView imageView = _view.findViewById(id);
                imageView.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // EditText and TextView colors
        final TextView[] textAndHintViews = new TextView[]{
                title,
                reasonText,
                _loginEmail,
                _loginPassword,
                recoverPassword,
                _emailEmail,
                _emailPassword,
                _emailConfirmPassword,
                _emailZipcode,
                _emailReceiveNewsBox,
                _facebookZipcode,
                _facebookReceiveNewsBox
        };

        if (colors != null) {
            int textColor = colors.getForeground();
            // The hint color is derived from the text color by createHintColor, so placeholder
            // text follows the foreground color.
            int hintColor = FeatureColors.createHintColor(textColor);

            for (TextView textView : textAndHintViews) {
                textView.setTextColor(textColor);
                textView.setHintTextColor(hintColor);
            }
        }

        Button[] genderButtons = new Button[]{
                _emailFemaleButton,
                _emailMaleButton,
                _facebookFemaleButton,
                _facebookMaleButton
        };

        // A ColorStateList uses the first state set that matches, so a selected or pressed gender
        // button shows the button-text default color, and the empty set at the end is the
        // fallback, showing buttonNormal.
        if (colors != null) {
            int[] colorArray = {
                    colors.getButtonText().getDefaultColor(),
                    colors.getButtonText().getDefaultColor(),
                    colors.getButtonNormal()
            };

            int[][] stateArray = {
                    new int[] {android.R.attr.state_selected},
                    new int[] {android.R.attr.state_pressed},
                    new int[] {}
            };

            ColorStateList list = new ColorStateList(stateArray, colorArray);

            for (Button button : genderButtons) {
                button.setTextColor(list);
                // The background drawable is tinted in place with buttonNormal, on top of the text
                // colors set just above.
                button.getBackground().setColorFilter(colors.getButtonNormal(), PorterDuff.Mode.MULTIPLY);
            }
        }

        return _view;
    }

    /**
     * True only for an instance opened on child 0, as newWelcomeInstance does.
     */
    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    /**
     * Returns true when it changed the screen itself and false when the caller should handle back.
     * For example, opened on 0 and now on 1, it goes to 0. Opened on 1 and now on 1, it returns
     * false. On 2 it always returns to 1. On 0 or any other index it returns false.
     */
    public boolean onBackPressed() {
        switch (_view.getDisplayedChild()) {
            case 1:
                if (_initialFlip == 1) {
                    // Started on the "Log In" screen: let the caller handle back
                    return false;
                } else {
                    _view.setDisplayedChild(0);
                    return true;
                }

            case 2:
                _view.setDisplayedChild(1);
                return true;

            case 3:
                if (_initialFlip == 3) {
                    // Started on the "Create With Facebook" screen: let the caller handle back
                    return false;
                } else {
                    _view.setDisplayedChild(0);
                    return true;
                }

            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only button_login_email works without a client, since it just flips the view; every
        // other branch calls _tritonClient.
        if (_tritonClient == null && id != R.id.button_login_email) {
            return;
        }
        if (id == R.id.button_login_email) {
            // Flip to email login
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);
        } else if (id == R.id.button_login_facebook) {
            // Facebook login button
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (id == R.id.button_remind_me_later) {
            // Remind me later button
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _tritonClient.remindLater();
        } else if (id == R.id.button_skip) {
            // Skip login button
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _tritonClient.skipLogin();
        } else if (id == R.id.button_login) {
            // Email login button
            setImeVisibility(_loginEmail);

            // Check for valid values
            int error = 0;

            String email = _loginEmail.getText().toString();
            String password = _loginPassword.getText().toString();

            // Checks run in order and only the first failure is shown, so an invalid email hides
            // any password problem.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error = R.string.error_email_invalid;
            } else if (TextUtils.isEmpty(password)) {
                error = R.string.error_password_invalid;
            }

            if (error != 0) {
                AlertDialogFragment.newInstance(error, false)
                        .show(getChildFragmentManager(), "alert");
            } else {
                // All checks passed; the client receives the raw email and password strings.
                _tritonClient.verifyMemberCredentials(email, password);
            }
        } else if (id == R.id.button_recover_password) {
            // Recover password button
            setImeVisibility(_loginEmail);
            _tritonClient.showRecoverPassword(_emailEmail);
        } else if (id == R.id.button_create_account_email) {
            // Create with email button
            setImeVisibility(_loginEmail);
            _view.setDisplayedChild(2);
        } else if (id == R.id.button_set_birthday_email) {
            // Set birthday button
            doSetBirthday(_emailSetBirthdayButton);
        } else if (id == R.id.button_set_birthday_facebook) {
            // Set birthday button
            doSetBirthday(_facebookSetBirthdayButton);
        } else if (id == R.id.button_register_email) {
            // Create account button
            setImeVisibility(_loginEmail);

            // Check for valid values
            int error = 0;

            String email = _emailEmail.getText().toString();
            String password = _emailPassword.getText().toString();
            String confirmPassword = _emailConfirmPassword.getText().toString();
            String zipcode = _emailZipcode.getText().toString();
            // The birthday is read back from the button label, not from stored state, so it must
            // still be in the picker's "DOB: " format.
            String dob = _emailSetBirthdayButton.getText().toString();

            Matcher birthdayMatcher = BIRTHDAY_PATTERN.matcher(dob);

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error = R.string.error_email_invalid;
            } else if (TextUtils.isEmpty(password)) {
                error = R.string.error_password_invalid;
            } else if (!password.equals(confirmPassword)) {
                error = R.string.error_password_mismatch;
            } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
                error = R.string.error_invalid_zip;
            } else if (!birthdayMatcher.matches()) {
                error = R.string.error_invalid_birthday;
            } else {
                // Strips the "DOB: " prefix: "DOB: 1990-07-04" becomes "1990-07-04" for the
                // client.
                dob = birthdayMatcher.group(1) + "-" + birthdayMatcher.group(2) + "-" + birthdayMatcher.group(3);
            }

            if (error != 0) {
                AlertDialogFragment.newInstance(error, false)
                        .show(getChildFragmentManager(), "alert");
            } else {
                // The boolean argument is true when the female button is selected.
                _tritonClient.createMember(
                        email,
                        password,
                        _emailFemaleButton.isSelected(),
                        zipcode,
                        _emailReceiveNewsBox.isChecked(),
                        dob
                );
            }
        } else if (id == R.id.button_create_account_facebook) {
            // Create from Facebook button
            setImeVisibility(_loginEmail);

            // Check for valid values
            int error = 0;

            String zipcode = _facebookZipcode.getText().toString();
            String dob = _facebookSetBirthdayButton.getText().toString();

            Matcher birthdayMatcher = BIRTHDAY_PATTERN.matcher(dob);

            // Only zip and birthday are checked here; the id and email come from
            // showFacebookSignup, not from fields the user edits.
            if (!Pattern.matches("^\\d{5}$", zipcode)) {
                error = R.string.error_invalid_zip;
            } else if (!birthdayMatcher.matches()) {
                error = R.string.error_invalid_birthday;
            } else {
                dob = birthdayMatcher.group(1) + "-" + birthdayMatcher.group(2) + "-" + birthdayMatcher.group(3);
            }

            if (error != 0) {
                AlertDialogFragment.newInstance(error, false)
                        .show(getChildFragmentManager(), "alert");
            } else {
                _tritonClient.createFacebookMember(
                        _facebookId,
                        _facebookEmail,
                        _facebookFemaleButton.isSelected(),
                        zipcode,
                        _facebookReceiveNewsBox.isChecked(),
                        dob
                );
            }
        } else if (id == R.id.button_cancel) {
            // Cancel button
            setImeVisibility(_loginEmail);

            // From the welcome flow, cancel returns to child 0 instead of asking the client to
            // close the login.
            if (_initialFlip == 0) {
                // If the login screen was launched from the Welcome screen, don't close registration
                // process entirely.
                _view.setDisplayedChild(0);
            } else {
                _tritonClient.closeLogin();
            }
        }
    }

    /**
     * Despite the name, it only hides the keyboard. It needs the fragment to be attached, since it
     * uses getActivity(). A missing InputMethodManager is skipped.
     */
    public final void setImeVisibility(EditText v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Opens a date picker seeded with today's date, or with the date already on the button when
     * its text matches BIRTHDAY_PATTERN, and writes the chosen date back onto that same button.
     */
    public final void doSetBirthday(Button button) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String dob = button.getText().toString();
        Matcher birthdayMatcher = BIRTHDAY_PATTERN.matcher(dob);

        if (birthdayMatcher.matches()) {
            try {
                year = Integer.parseInt(birthdayMatcher.group(1));
                // Calendar months are zero-based, so "DOB: 1990-07-04" seeds the picker with month
                // 6.
                month = Integer.parseInt(birthdayMatcher.group(2)) - 1;
                day = Integer.parseInt(birthdayMatcher.group(3));
            } catch (NumberFormatException e) {
                Log.w("TritonLoginFragment", "NumberFormatException parsing DOB: " + e.getMessage(), e);
            }
        }

        DatePickerFragment fragment = DatePickerFragment.newInstance(0, year, month, day);
        fragment.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // Adds 1 back to mirror the -1 above: year 1990, month 6, day 4 becomes "DOB:
                // 1990-07-04", which the register handlers accept.
                String dob = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day);
                button.setText(dob);
            }
        });
        fragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Prefills the Facebook completion form and flips to child 3. It needs onCreateView to have
     * run, since it writes into the bound views.
     */
    @SuppressLint("SetTextI18n")
    public void showFacebookSignup(
            String facebookUserId,
            String email,
            String gender,
            String zipCode,
            String birthday
    ) {
        _facebookId = facebookUserId;
        _facebookEmail = email;

        // Only the exact string "M" selects male; anything else, including null, selects female.
        if ("M".equals(gender)) {
            _facebookMaleButton.setSelected(true);
            _facebookFemaleButton.setSelected(false);
        } else {
            _facebookMaleButton.setSelected(false);
            _facebookFemaleButton.setSelected(true);
        }

        // Empty or null values leave any zip already typed untouched instead of clearing it.
        if (!TextUtils.isEmpty(zipCode)) {
            _facebookZipcode.setText(zipCode);
        }

        if (!TextUtils.isEmpty(birthday)) {
            // Prefixes "DOB: " so the label matches BIRTHDAY_PATTERN; a birthday not in yyyy-mm-dd
            // form will be rejected as invalid when the user creates the account.
            _facebookSetBirthdayButton.setText("DOB: " + birthday);
        }

        _view.setDisplayedChild(3);
    }
}
