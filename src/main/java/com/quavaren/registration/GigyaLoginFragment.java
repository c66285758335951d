/*
 * Runs a sign-in and sign-up screen held in a ViewFlipper with four pages: welcome, email login,
 * email sign-up, and completing a social sign-up. The factory methods store the starting page, and
 * for the social page the prefilled values, in the arguments bundle. onAttach reads the starting
 * page and takes the host context as the event tracker. onCreateView binds the views, applies
 * optional colors and reason text from the client's feature, and fills the social page. Clicks go
 * through onClick, which checks the inputs and hands them to GigyaClient, so setGigyaClient must
 * be called before the view is created and before any click that uses the client.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

public class GigyaLoginFragment extends Fragment implements View.OnClickListener {
    /**
     * onCreateView gives every id here this fragment as its click listener. When colors are
     * present it also casts each one to Button to style it, so each id must be a Button in the
     * inflated layout.
     */
    public static final int[] BUTTONS = {R.id.reg_login, R.id.reg_use_fb, R.id.reg_use_twitter, R.id.reg_use_google,
            R.id.reg_remind, R.id.reg_skip, R.id.reg_ok, R.id.reg_email_btn, R.id.reg_email_birthday,
            R.id.reg_email_submit, R.id.reg_social_birthday, R.id.reg_social_submit, R.id.reg_email_cancel};
    /**
     * These only get the foreground color, and only when the feature supplies colors.
     */
    public static final int[] TEXT_VIEWS = {R.id.reg_welcome_note, R.id.reg_login_title, R.id.reg_login_note,
            R.id.reg_email_title, R.id.reg_email_note, R.id.reg_email_fb_title, R.id.reg_email_fb_hint,
            R.id.reg_email_fb_note};
    /**
     * These are tinted by multiplying with the foreground color, so white parts of the icons take
     * that color.
     */
    public static final int[] IMAGE_VIEWS = {R.id.reg_username_image, R.id.reg_password_image,
            R.id.reg_email_username_image, R.id.reg_email_password_image};
    /**
     * The birthday buttons also store the chosen date in their text as "DOB: yyyy-MM-dd". This
     * pattern seeds the date picker and checks the date on submit, with groups 1 to 3 being year,
     * 1-based month and day. For example, "DOB: 1990-07-04" gives "1990", "07" and "04". A button
     * still showing its default label fails the match, so submit reports birthday_error.
     */
    public static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
    /**
     * The factory methods write these keys, and onAttach and onCreateView read them back.
     */
    private static final String BUNDLE_START_WITH = "com.quavaren.registration.START_WITH";
    private static final String BUNDLE_EMAIL = "com.quavaren.registration.EMAIL";
    private static final String BUNDLE_FIRST_NAME = "com.quavaren.registration.FIRST_NAME";
    private static final String BUNDLE_LAST_NAME = "com.quavaren.registration.LAST_NAME";
    private static final String BUNDLE_GENDER = "com.quavaren.registration.GENDER";
    private static final String BUNDLE_ZIP = "com.quavaren.registration.ZIP";
    private static final String BUNDLE_DOB = "com.quavaren.registration.DATE_OF_BIRTH";
    private static final String BUNDLE_REG_TOKEN = "com.quavaren.registration.REG_TOKEN";
    private static final String TAG = "GigyaLoginFragment";

    // Indexes of the flipper's child views
    private static final int WELCOME = 0;
    /**
     * These are positions passed to setDisplayedChild, so they must follow the order of the
     * flipper's children in the layout.
     */
    private static final int LOGIN = 1;
    private static final int EMAIL_SIGNUP = 2;
    private static final int SOCIAL = 3;

    /**
     * This is the root of the inflated layout, and every view lookup below searches it.
     */
    public ViewFlipper _view;
    public EditText _loginEmail;
    public EditText _loginPassword;
    public EditText _emailEmail;
    public EditText _emailPassword;
    public EditText _emailConfirmPassword;
    public Button _emailSetBirthdayButton;
    public Button _emailMaleButton;
    public Button _emailFemaleButton;
    public EditText _emailFirstName;
    public EditText _emailLastName;
    public EditText _emailZipcode;
    public EditText _socialEmail;
    public EditText _socialFirstName;
    public EditText _socialLastName;
    public EditText _socialZipcode;
    public Button _socialSetBirthdayButton;
    public Button _socialFemaleButton;
    public Button _socialMaleButton;

    /**
     * This is set only through setGigyaClient and not from the arguments. onActivityResult and
     * onCreateView allow it to be null, while the click handlers call it directly.
     */
    public GigyaClient _gigyaClient;
    public EventTrackerInterface _eventTracker;

    /**
     * This holds the page chosen by the factory method. It decides how back and cancel behave and
     * whether the social page is filled from the arguments.
     */
    public int _initialFlip;
    /**
     * showSocialSignup saves this token, and social submit passes it unchanged to
     * createSocialMember.
     */
    public String _regToken;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
        // This needs the arguments bundle, which all three factory methods set. If the key is
        // missing it falls back to WELCOME.
        _initialFlip = getArguments().getInt(BUNDLE_START_WITH, WELCOME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 7474 go to the client, and only when a client has been
        // set. The superclass already saw every result.
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_gigya_login, container, false);
        _view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Click events shouldn't pass through this view
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // Returning true for every action takes the whole gesture, not just the up event.
                // Children with their own listeners still get their touches first, because a
                // ViewGroup hands events to the child under the finger before its own listener.
                return true;
            }
        });

        // The page is chosen before the lookups, but findViewById searches hidden pages too, so
        // the order does not limit them.
        _view.setDisplayedChild(_initialFlip);

        TextView nameVerifyTextView = _view.findViewById(R.id.reg_welcome_title);
        TextView reasonTextView = _view.findViewById(R.id.reg_reason);
        _loginEmail = _view.findViewById(R.id.reg_username);
        _loginPassword = _view.findViewById(R.id.reg_password);
        TextView forgotPasswordTextView = _view.findViewById(R.id.reg_recover);
        forgotPasswordTextView.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.reg_email_username);
        _emailPassword = _view.findViewById(R.id.reg_email_password);
        _emailConfirmPassword = _view.findViewById(R.id.reg_email_confirm);
        _emailZipcode = _view.findViewById(R.id.reg_email_zip);
        _emailFemaleButton = _view.findViewById(R.id.reg_email_female);
        // Female starts selected, so exactly one gender button is selected, and the listener below
        // keeps it that way.
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = _view.findViewById(R.id.reg_email_male);
        // This works like a radio group: the clicked button is selected and its partner is
        // cleared. Clicking the selected button again leaves it selected.
        View.OnClickListener emailGenderSelector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _emailFemaleButton) {
                    _emailMaleButton.setSelected(false);
                } else {
                    _emailFemaleButton.setSelected(false);
                }
            }
        };
        _emailFemaleButton.setOnClickListener(emailGenderSelector);
        _emailMaleButton.setOnClickListener(emailGenderSelector);

        _emailSetBirthdayButton = _view.findViewById(R.id.reg_email_birthday);

        _emailFirstName = _view.findViewById(R.id.reg_email_first_name);
        _emailLastName = _view.findViewById(R.id.reg_email_last_name);

        _socialZipcode = _view.findViewById(R.id.reg_social_zip);
        _socialFemaleButton = _view.findViewById(R.id.reg_social_female);
        _socialFemaleButton.setSelected(true);
        _socialMaleButton = _view.findViewById(R.id.reg_social_male);
        View.OnClickListener socialGenderSelector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _socialFemaleButton) {
                    _socialMaleButton.setSelected(false);
                } else {
                    _socialFemaleButton.setSelected(false);
                }
            }
        };
        _socialFemaleButton.setOnClickListener(socialGenderSelector);
        _socialMaleButton.setOnClickListener(socialGenderSelector);

        _socialSetBirthdayButton = _view.findViewById(R.id.reg_social_birthday);
        _socialEmail = _view.findViewById(R.id.reg_social_email);
        _socialFirstName = _view.findViewById(R.id.reg_social_first_name);
        _socialLastName = _view.findViewById(R.id.reg_social_last_name);

        // Without a client both values stay null, which keeps the layout's own styling and hides
        // the reason view.
        FeatureColors colors = null;
        String reasonText = null;
        if (_gigyaClient != null) {
            Registration feature = _gigyaClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();
        }

        if (reasonText == null) {
            reasonTextView.setVisibility(View.GONE);
        } else {
            reasonTextView.setText(reasonText);
        }

        // Set the button click handlers
        if (colors == null) {
            // Just set click handlers
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            // Set colors too
            _view.setBackgroundColor(colors.getBackground());
            // All buttons share one text ColorStateList. getButtonBackgroundDrawable is called
            // once for each button.
            ColorStateList buttonText = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = _view.findViewById(id);
                button.setTextColor(buttonText);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }
            int foregroundColor = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                TextView view = _view.findViewById(id);
                view.setTextColor(foregroundColor);
            }
            for (int id : IMAGE_VIEWS) {
                ImageView view = _view.findViewById(id);
                view.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // The EditText fields are included here so their typed text and hints follow the
        // foreground color. The hint color is derived from the foreground by createHintColor.
        TextView[] textViews = {nameVerifyTextView, reasonTextView, _loginEmail, _loginPassword, forgotPasswordTextView,
                _emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode, _emailFirstName, _emailLastName,
                _socialZipcode, _socialEmail, _socialFirstName, _socialLastName};
        if (colors != null) {
            int foreground = colors.getForeground();
            int hintColor = FeatureColors.createHintColor(foreground);
            for (TextView view : textViews) {
                view.setTextColor(foreground);
                view.setHintTextColor(hintColor);
            }
        }

        Button[] radioButtons = {_emailFemaleButton, _emailMaleButton, _socialFemaleButton, _socialMaleButton};
        if (colors != null) {
            // ColorStateList uses the first state set that matches, so order matters. Selected and
            // pressed buttons use the button text color, and the empty set at the end matches
            // anything else and gives the normal color. A selected gender button shows the text
            // color while its partner shows buttonNormal.
            int[] colorArray = new int[3];
            int normalColor = colors.getButtonNormal();
            colorArray[0] = colors.getButtonText().getDefaultColor();
            colorArray[1] = colorArray[0];
            colorArray[2] = normalColor;
            int[][] stateSet = {{android.R.attr.state_selected}, {android.R.attr.state_pressed}, { }};
            ColorStateList textColor = new ColorStateList(stateSet, colorArray);

            for (Button button : radioButtons) {
                button.setTextColor(textColor);
                // The background is darkened by multiplying with the normal color, which keeps the
                // drawable's shape and transparency.
                button.getBackground().setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Only a social start fills the page from the arguments. Other starts leave it empty until
        // showSocialSignup is called directly.
        if (_initialFlip == SOCIAL) {
            Bundle args = getArguments();
            String regToken = args.getString(BUNDLE_REG_TOKEN);
            String email = args.getString(BUNDLE_EMAIL);
            String firstName = args.getString(BUNDLE_FIRST_NAME);
            String lastName = args.getString(BUNDLE_LAST_NAME);
            String gender = args.getString(BUNDLE_GENDER);
            String zip = args.getString(BUNDLE_ZIP);
            String dob = args.getString(BUNDLE_DOB);
            showSocialSignup(regToken, email, firstName, lastName, gender, zip, dob);
        }

        return _view;
    }

    /**
     * Returns true when back was handled by changing the page, and false to let the host act.
     * Email sign-up always goes back to login; login and social go back to welcome unless they
     * were the starting page. Started at WELCOME, a user who opens login and then email sign-up
     * backs out through EMAIL_SIGNUP, LOGIN, WELCOME and then false. This needs the view to have
     * been created.
     */
    public boolean onBackPressed() {
        int displayedChild = _view.getDisplayedChild();
        switch (displayedChild) {
            case LOGIN:
                if (_initialFlip == LOGIN) {
                    // This view was the initial view; pass through the back
                    return false;
                } else {
                    _view.setDisplayedChild(WELCOME);
                    return true;
                }
            case EMAIL_SIGNUP:
                _view.setDisplayedChild(LOGIN);
                return true;
            case SOCIAL:
                if (_initialFlip == SOCIAL) {
                    // This view was the initial view; pass through the back
                    return false;
                } else {
                    _view.setDisplayedChild(WELCOME);
                    return true;
                }
            case WELCOME:
            default:
                // Pass through back action
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        // The ids come from BUTTONS plus reg_recover, which gets its listener separately in
        // onCreateView.
        int id = v.getId();
        if (id == R.id.reg_login) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(LOGIN);
        } else if (id == R.id.reg_use_fb) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            // Each social button passes its own fixed number to startSocialLogin, and the client
            // decides what it means.
            _gigyaClient.startSocialLogin(1);
        } else if (id == R.id.reg_use_twitter) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
        } else if (id == R.id.reg_use_google) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
        } else if (id == R.id.reg_remind) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _gigyaClient.remindLater();
        } else if (id == R.id.reg_skip) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _gigyaClient.skipLogin();
        } else if (id == R.id.reg_ok) {
            // This hides the soft keyboard. Any field's window token would do, because all the
            // fields share the fragment's window.
            setImeVisibility(_loginEmail);
            String email = _loginEmail.getText().toString();
            String password = _loginPassword.getText().toString();
            // Zero means no error. The checks run in order and the first failure wins, so only one
            // message is shown; an empty email with an empty password reports only
            // email_format_error.
            int errorStringId = 0;
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorStringId = R.string.email_format_error;
            } else if (TextUtils.isEmpty(password)) {
                errorStringId = R.string.password_error;
            }

            if (errorStringId != 0) {
                AlertDialogFragment.newInstance(errorStringId, false).show(getChildFragmentManager(), "alert");
            } else {
                // This is reached only when the email matched the address pattern and the password
                // is not empty.
                _gigyaClient.verifyMemberCridentials(email, password);
            }
        } else if (id == R.id.reg_recover) {
            setImeVisibility(_loginEmail);
            _gigyaClient.showRecoverPassword(_loginEmail);
        } else if (id == R.id.reg_email_btn) {
            setImeVisibility(_loginEmail);
            _view.setDisplayedChild(EMAIL_SIGNUP);
        } else if (id == R.id.reg_email_birthday) {
            doSetBirthday(_emailSetBirthdayButton);
        } else if (id == R.id.reg_email_submit) {
            setImeVisibility(_loginEmail);
            String email = _emailEmail.getText().toString();
            String password = _emailPassword.getText().toString();
            String confirm = _emailConfirmPassword.getText().toString();
            String zipCode = _emailZipcode.getText().toString();
            String birthday = _emailSetBirthdayButton.getText().toString();
            String firstName = _emailFirstName.getText().toString();
            String lastName = _emailLastName.getText().toString();

            int errorStringId = 0;
            // The matcher is created before the chain so the last branch can read its groups. That
            // branch runs only after matches() has returned true, which group() requires.
            Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorStringId = R.string.email_format_error;
            } else if (TextUtils.isEmpty(password)) {
                errorStringId = R.string.password_error;
            } else if (!password.equals(confirm)) {
                errorStringId = R.string.password_mismatch;
            } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
                errorStringId = R.string.name_error;
            } else if (!Pattern.matches("^\\d{5}$", zipCode)) {
                errorStringId = R.string.zip_error;
            } else if (!matcher.matches()) {
                errorStringId = R.string.birthday_error;
            } else {
                // This drops the "DOB: " prefix, turning "DOB: 1990-07-04" into "1990-07-04".
                birthday = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
            }

            if (errorStringId != 0) {
                AlertDialogFragment.newInstance(errorStringId, false).show(getChildFragmentManager(), "alert");
            } else {
                // Gender is passed as a boolean that is true when the female button is selected.
                _gigyaClient.createMember(email, password, firstName, lastName,
                        _emailFemaleButton.isSelected(), zipCode, birthday);
            }
        } else if (id == R.id.reg_social_birthday) {
            doSetBirthday(_socialSetBirthdayButton);
        } else if (id == R.id.reg_social_submit) {
            // This uses the same checks as email sign-up except the password ones, because this
            // form has no password fields.
            setImeVisibility(_loginEmail);
            String email = _socialEmail.getText().toString();
            String zipCode = _socialZipcode.getText().toString();
            String birthday = _socialSetBirthdayButton.getText().toString();
            String firstName = _socialFirstName.getText().toString();
            String lastName = _socialLastName.getText().toString();

            int errorStringId = 0;
            Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorStringId = R.string.email_format_error;
            } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
                errorStringId = R.string.name_error;
            } else if (!Pattern.matches("^\\d{5}$", zipCode)) {
                errorStringId = R.string.zip_error;
            } else if (!matcher.matches()) {
                errorStringId = R.string.birthday_error;
            } else {
                birthday = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
            }

            if (errorStringId != 0) {
                AlertDialogFragment.newInstance(errorStringId, false).show(getChildFragmentManager(), "alert");
            } else {
                // The token is the one saved by showSocialSignup.
                _gigyaClient.createSocialMember(_regToken, email, firstName, lastName,
                        _socialFemaleButton.isSelected(), zipCode, birthday);
            }
        } else if (id == R.id.reg_email_cancel) {
            setImeVisibility(_loginEmail);
            // Cancel returns to welcome only if the fragment started there; otherwise it closes
            // the whole login through the client. So started at LOGIN, cancel on the sign-up page
            // closes everything, while back on that page returns to LOGIN.
            if (_initialFlip == WELCOME) {
                _view.setDisplayedChild(WELCOME);
            } else {
                _gigyaClient.closeLogin();
            }
        }
    }


    public void setGigyaClient(GigyaClient gigyaClient) {
        _gigyaClient = gigyaClient;
    }

    public final void setImeVisibility(EditText editText) {
        // This only hides the keyboard, and it needs an attached activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
        }
    }

    /**
     * Only the starting page is stored, so the social fields stay empty.
     */
    public static GigyaLoginFragment newWelcomeInstance() {
        GigyaLoginFragment fragment = new GigyaLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(BUNDLE_START_WITH, WELCOME);
        fragment.setArguments(args);
        return fragment;
    }

    public static GigyaLoginFragment newLoginInstance() {
        GigyaLoginFragment fragment = new GigyaLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(BUNDLE_START_WITH, LOGIN);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The bundle is sized for its eight entries: the starting page plus seven strings. Any of the
     * strings may be null; showSocialSignup skips empty ones.
     */
    public static GigyaLoginFragment newSocialRegistrationInstance(String regToken, String email,
                String firstName, String lastName, String gender, String zip, String dob) {
        GigyaLoginFragment fragment = new GigyaLoginFragment();
        Bundle args = new Bundle(8);
        args.putInt(BUNDLE_START_WITH, SOCIAL);
        args.putString(BUNDLE_REG_TOKEN, regToken);
        args.putString(BUNDLE_EMAIL, email);
        args.putString(BUNDLE_FIRST_NAME, firstName);
        args.putString(BUNDLE_LAST_NAME, lastName);
        args.putString(BUNDLE_GENDER, gender);
        args.putString(BUNDLE_ZIP, zip);
        args.putString(BUNDLE_DOB, dob);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isWelcomeInstance() {
        // _initialFlip is set in onAttach. Before that the field's default of 0 equals WELCOME, so
        // this returns true.
        return _initialFlip == WELCOME;
    }

    @SuppressLint("SetTextI18n")
    public void showSocialSignup(String regToken, String email,
                                  String firstName, String lastName, String gender, String zip, String dob) {
        _regToken = regToken;
        if ("m".equals(gender)) {
            _socialMaleButton.setSelected(true);
            _socialFemaleButton.setSelected(false);
        } else {
            _socialMaleButton.setSelected(false);
            _socialFemaleButton.setSelected(true);
        }

        if (!TextUtils.isEmpty(email)) {
            _socialEmail.setText(email);
        }

        if (!TextUtils.isEmpty(firstName)) {
            _socialFirstName.setText(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            _socialLastName.setText(lastName);
        }

        if (!TextUtils.isEmpty(zip)) {
            _socialZipcode.setText(zip);
        }

        if (!TextUtils.isEmpty(dob)) {
            // The prefix lets the submit check accept dob, which GigyaClient builds in yyyy-MM-dd
            // form.
            _socialSetBirthdayButton.setText("DOB: " + dob);
        }

        // This flips to SOCIAL even when it was not the starting page, so back from here then
        // returns to WELCOME.
        _view.setDisplayedChild(SOCIAL);
    }


    /**
     * Calendar months are 0-based while the button text is 1-based, so this subtracts 1 when
     * reading and the listener adds 1 when writing. "DOB: 1990-07-04" opens the picker at 1990,
     * month 6, day 4, and picking that date writes "07" back.
     */
    public final void doSetBirthday(final Button birthdayButton) {
        // Start the picker at today, or at the date already shown on the button
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String birthdayButtonText = birthdayButton.getText().toString();
        Matcher matcher = BIRTHDAY_PATTERN.matcher(birthdayButtonText);
        if (matcher.matches()) {
            try {
                year = Integer.parseInt(matcher.group(1));
                month = Integer.parseInt(matcher.group(2)) - 1;
                day = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException exception) {
                // If parsing fails, fields assigned before the failure keep their parsed values
                // and the rest keep today's date.
                Log.w(TAG, "NumberFormatException parsing DOB: " + exception.getMessage(), exception);
            }
        }
        DatePickerFragment picker = DatePickerFragment.newInstance(0, year, month, day);
        picker.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // Locale.US keeps the digits ASCII, so the text still matches BIRTHDAY_PATTERN on
                // submit and when the picker opens again.
                String birthday = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day);
                birthdayButton.setText(birthday);
            }
        });
        // Showing the picker with the child fragment manager makes the dialog belong to this
        // fragment, like the alert dialogs above.
        picker.show(getChildFragmentManager(), "dialog");
    }
}
