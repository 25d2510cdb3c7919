/*
 * Runs a two-step account sign-up screen that creates a Parse user and then prepares local storage
 * for it. In step one, the email and password are checked as they are typed, and the
 * "checkPasswordStrength" cloud function scores the password. The button then asks the
 * "checkDuplicateUsername" cloud function before it stores both values in cloudUser and shows step
 * two. Step two confirms the password and takes a hint, and signUpUser sends everything to Parse
 * while holding a wake lock. On success it writes preferences, derives and stores encrypted
 * values, saves the default types and groups from a string resource, and starts
 * DisplayKeyActivity.
 */
package com.jalrator.barolo.authenticate;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.KeyUtil;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ResizeAnimation;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The validity flags below are written only by the text watchers and cloud callbacks; onClick
 * reads emailValid, passwordConfirmValid and passwordHintValid to decide whether a step may go
 * ahead.
 */
public class SignUpActivity extends RootCompatActivity implements View.OnClickListener {
    final static String logTag = "SignUpActivity";
    //region UI Views
    @BindView(R.id.signup_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.signup_step1)
    LinearLayout mStep1;
    @BindView(R.id.signup_step2)
    LinearLayout mStep2;
    @BindView(R.id.signup_progress)
    ProgressBar mProgressBar;
    @BindView(R.id.signup_btn)
    AppCompatButton mButton;
    @BindView(R.id.need_help_btn)
    CustomAppCompatTextView mNeedHelp;
    @BindView(R.id.signup_email)
    TextInputEditText mEmail;
    @BindView(R.id.signup_email_container)
    TextInputLayout mEmailContainer;
    @BindView(R.id.signup_original_password)
    TextInputEditText mPassword;
    @BindView(R.id.signup_original_password_container)
    TextInputLayout mPasswordContainer;
    @BindView(R.id.signup_confirm_password)
    TextInputEditText mPasswordConfirm;
    @BindView(R.id.signup_confirm_password_container)
    TextInputLayout mPasswordConfirmContainer;
    @BindView(R.id.signup_password_hint)
    TextInputEditText mPasswordHint;
    @BindView(R.id.signup_password_hint_container)
    TextInputLayout mPasswordHintContainer;
    @BindView(R.id.password_strength)
    ProgressBar mPasswordStrength;
    @BindView(R.id.password_req_uppercase)
    TextView mUpperReq;
    @BindView(R.id.password_req_number)
    TextView mNumberReq;
    @BindView(R.id.password_req_special)
    TextView mSpecialCharsReq;
    @BindView(R.id.password_req_length)
    TextView mLengthReq;
    @BindView(R.id.cloud_logo)
    ImageView mCloudLogo;
    //endregion

    CloudUser cloudUser;

    /**
     * Holds either 1 or 2: onClick increments it only while it is below 2, and both back handlers
     * decrement it only while it is above 1. updateButtonText and updateStepVisibility read it to
     * pick the label and the visible panel.
     */
    int currentStep = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private final String stepKey = "CURRENT_STEP";
    private final String userKey = "CURRENT_USER";

    /**
     * Shared formatter for the two timestamp fields set in signUpUser. The pattern separates hour,
     * minute and second with dots and ends with a numeric zone offset such as +0000.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH.mm.ssZ");

    //region Requirements for finishing the signup
    boolean emailValid = false;
    /**
     * Set by the confirmation watcher when the text equals cloudUser.userName, and checked on the
     * step-two click.
     */
    boolean passwordConfirmValid = false;
    /**
     * Set by the hint watcher whenever the hint has at least one character.
     */
    boolean passwordHintValid = false;
    /**
     * The four requirement flags below come from the checkPasswordStrength response and decide
     * whether each requirement label is animated to green.
     */
    boolean uppercaseOk = false;
    boolean numberOk = false;
    boolean specialCharsOk = false;
    boolean lengthOk = false;
    //endregion

    SharedPreferences prefs;
    BackupManager backupManager;
    private LocalGroupRepo localGroupRepo;
    private LocalTypeRepo localTypeRepo;
    /**
     * Created in signUpUser and released by its sign-up callback; it is kept as a field so the
     * callback can check isHeld before releasing it.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Logo height in pixels, read by the keyboard-hidden animation; zero means it has not been
     * measured yet.
     */
    int cloudLogoHeight = 0;
    /**
     * Text colour of the requirement labels before any animation, taken from mLengthReq so that
     * unmet requirements can be returned to it.
     */
    int defaultTextColor;

    /* Submitting cloud account */
    boolean submitting = false;

    /**
     * Static intent built at the end of onCreate; the sign-up callback adds flags to it and
     * launches it.
     */
    public static Intent displayKeyIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Binding must come after setContentView because ButterKnife looks up the @BindView ids in
        // the inflated layout; every view field is null until this call.
        ButterKnife.bind(this);
        backupManager = new BackupManager(this);

        //region Initialize Toolbar
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above; the up arrow it enables
        // is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //endregion

        //region Check savedInstanceState
        if (savedInstanceState == null) {
            // A fresh start begins at step one with a new, empty CloudUser.
            currentStep = 1;
            cloudUser = new CloudUser();
        } else {
            // On recreation, the step and the CloudUser saved by onSaveInstanceState are restored;
            // the user entry exists only if cloudUser was non-null at save time.
            currentStep = savedInstanceState.getInt(stepKey);
            cloudUser = (CloudUser)savedInstanceState.getSerializable(userKey);
        }
        //endregion

        prefs = getSharedPreferences("PREFS", 0);
        // Writes -1 to LAST_ACTIVE_T every time this screen is created, before any sign-up work
        // starts.
        prefs.edit().putLong("LAST_ACTIVE_T", -1).apply();
        localGroupRepo = new LocalGroupRepo();
        localTypeRepo = new LocalTypeRepo();

        //region Initialize password strength UI
        mPasswordStrength.setMax(5);
        // The max of 5 pairs with the score + 1 progress set in the password callback: score 0
        // shows one fifth of the bar and score 4 fills it. Until the first response arrives, the
        // bar is empty and tinted with the score-0 colour.
        mPasswordStrength.setProgress(0);
        mPasswordStrength.getProgressDrawable().setColorFilter(getStrengthColor(0),
                PorterDuff.Mode.SRC_IN);

        defaultTextColor = mLengthReq.getCurrentTextColor();
        // This listener stays registered and runs on every layout pass, including those during the
        // resize animations.
        mCloudLogo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Only the first non-zero height is kept. Later passes made while the logo
                        // is shrunk to zero cannot overwrite it, so onKeyboardHidden still
                        // restores the full height.
                        if (cloudLogoHeight == 0) {
                            cloudLogoHeight = mCloudLogo.getHeight();
                        }
                    }
                });

        // Watches the root view for the soft keyboard. The logo collapses to zero height over 200
        // ms while the keyboard is shown, which frees room for the fields, and grows back to
        // cloudLogoHeight over 300 ms when it hides.
        SoftKeyboardStateWatcher softKeyboard = new SoftKeyboardStateWatcher(
                findViewById(R.id.signup_root), this);
        softKeyboard.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

            @Override
            public final void onKeyboardShown() {
                ResizeAnimation resizeAnimation = new ResizeAnimation(mCloudLogo, 0);
                resizeAnimation.setDuration(200);
                mCloudLogo.startAnimation(resizeAnimation);
            }

            @Override
            public final void onKeyboardHidden() {
                ResizeAnimation resizeAnimation = new ResizeAnimation(mCloudLogo, cloudLogoHeight);
                resizeAnimation.setDuration(300);
                mCloudLogo.startAnimation(resizeAnimation);
            }
        });
        //endregion

        updateButtonText();
        updateStepVisibility();

        mButton.setOnClickListener(this);
        mNeedHelp.setOnClickListener(this);

        //region TextWatcher for Email
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error text is set on every invalid change. setErrorEnabled(false) removes it
                // once the email is valid and also collapses the error row.
                if (!ValidatorFactory.isValidEmail(s)) {
                    mEmailContainer.setError(getString(R.string.err_invalid_email));
                    emailValid = false;
                } else {
                    emailValid = true;
                    mEmailContainer.setErrorEnabled(false);
                }
            }
        });
        //endregion

        //region TextWatcher Password hint
        mPasswordHint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This check runs in onTextChanged rather than afterTextChanged. Any non-empty
                // hint counts, even one made only of spaces, although the click handler trims it
                // before storing it.
                if (s.length() > 0) {
                    passwordHintValid = true;
                    mPasswordHintContainer.setError(null);
                    mPasswordHintContainer.setErrorEnabled(false);
                } else {
                    mPasswordHintContainer.setError(getString(R.string.err_required));
                    passwordHintValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //endregion

        //region TextWatcher Password
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String password = s.toString();

                // Under four characters, the error is shown and the cloud call is skipped. The
                // requirement flags, labels and strength bar keep the values from the last request
                // that was answered.
                if (password.length() < 4) {
                    mPasswordContainer.setError(getString(R.string.err_min_length_password));
                    return;
                } else {
                    mPasswordContainer.setErrorEnabled(false);
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("password", password);
                // Each edit of four or more characters starts its own cloud call. Every response
                // overwrites the flags, bar and labels, so the display reflects whichever request
                // returns last.
                ParseCloud.callFunctionInBackground("checkPasswordStrength", params,
                        new FunctionCallback<String>() {
                            public void done(String response, ParseException e) {
                                if (e == null) {
                                    try {
                                        // The response is a JSON string with the boolean keys
                                        // uppercase, number, special and length and the integer
                                        // key score. A missing key throws, which is only printed,
                                        // and any flags assigned before the throw keep their new
                                        // values.
                                        JSONObject jResponse = new JSONObject(response);

                                        uppercaseOk = jResponse.getBoolean("uppercase");
                                        numberOk = jResponse.getBoolean("number");
                                        specialCharsOk = jResponse.getBoolean("special");
                                        lengthOk = jResponse.getBoolean("length");

                                        int score = jResponse.getInt("score");

                                        // Example: score 2 gives progress 3 of 5 and the yellow
                                        // tint from getStrengthColor.
                                        mPasswordStrength.setProgress(score + 1);
                                        mPasswordStrength.getProgressDrawable().setColorFilter(
                                                getStrengthColor(score), PorterDuff.Mode.SRC_IN);

                                        // Each requirement label animates to green when its flag
                                        // is true and back to defaultTextColor when it is false,
                                        // so a label can turn off again as the password changes.
                                        if (uppercaseOk) {
                                            Util.animateTextColor(mUpperReq, getResources().getColor(
                                                    R.color.greenColor));
                                        } else {
                                            Util.animateTextColor(mUpperReq, defaultTextColor);
                                        }

                                        if (numberOk) {
                                            Util.animateTextColor(mNumberReq, getResources().getColor(
                                                    R.color.greenColor));
                                        } else {
                                            Util.animateTextColor(mNumberReq, defaultTextColor);
                                        }
                                        if (specialCharsOk) {
                                            Util.animateTextColor(mSpecialCharsReq,
                                                    getResources().getColor(R.color.greenColor));
                                        } else {
                                            Util.animateTextColor(mSpecialCharsReq, defaultTextColor);
                                        }
                                        if (lengthOk) {
                                            Util.animateTextColor(mLengthReq, getResources().getColor(
                                                    R.color.greenColor));
                                        } else {
                                            Util.animateTextColor(mLengthReq, defaultTextColor);
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    // A network or cloud error leaves every flag, the bar and the
                                    // labels as they were, and only shows a toast.
                                    e.printStackTrace();
                                    Toast.makeText(SignUpActivity.this,
                                            getString(R.string.err_network_issue),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
        //endregion

        //region TextWatcher Password confirmation
        mPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is compared exactly, without trimming, to cloudUser.userName. The
                // step-one click fills that field with the password only after the duplicate check
                // succeeds.
                if (!s.toString().equals(cloudUser.userName)) {
                    mPasswordConfirmContainer.setError(getString(R.string.err_password_match));
                    passwordConfirmValid = false;
                } else {
                    passwordConfirmValid = true;
                    mPasswordConfirmContainer.setErrorEnabled(false);
                }
            }
        });
        //endregion

        displayKeyIntent = new Intent(this, DisplayKeyActivity.class);
    }

    /**
     * Maps a strength score to a colour: 0 red, 1 orange, 2 yellow, 3 dark green, 4 green. Any
     * other score, such as a negative one or 5, falls back to red.
     */
    final int getStrengthColor(int score) {
        int color = 0;

        switch (score) {
            case 0:
                color = getResources().getColor(R.color.redColor);
                break;

            case 1:
                color = getResources().getColor(R.color.orangeColor);
                break;

            case 2:
                color = getResources().getColor(R.color.yellowColor);
                break;

            case 3:
                color = getResources().getColor(R.color.darkGreenColor);
                break;

            case 4:
                color = getResources().getColor(R.color.greenColor);
                break;

            default:
                color = getResources().getColor(R.color.redColor);
        }

        return color;
    }

    /**
     * OnClickListener for the buttons in this Activity
     *
     * @param v The View that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_btn:
                switch (currentStep) {
                    case 1:
                        // The email sent to the cloud and later stored is lowercased and trimmed,
                        // but emailValid was judged on the raw text in the field.
                        final String email = mEmail.getText().toString().toLowerCase().trim();
                        // The password is taken exactly as typed, with no trimming, and this same
                        // string later becomes the Parse password.
                        final String password = mPassword.getText().toString();

                        // An invalid email returns silently, because the field already shows its
                        // error from the watcher.
                        if (!emailValid) {
                            return;
                        }

                        // Applies the same four-character floor as the password watcher again,
                        // because the watcher only shows an error and does not block the click.
                        if (password.length() < 4) {
                            mPasswordContainer.setError(
                                    getString(R.string.err_min_length_password));
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("username", email);
                        // email and password are captured as finals at click time, so edits made
                        // while the duplicate check is running do not change what is stored in
                        // cloudUser.
                        ParseCloud.callFunctionInBackground("checkDuplicateUsername", params,
                                new FunctionCallback<String>() {

                                    @Override
                                    public void done(String response, ParseException e) {
                                        if (e == null) {
                                            try {
                                                JSONObject jResponse =
                                                        new JSONObject(response);

                                                // When "duplicate" is false, the email goes into
                                                // userId and the password into userName. signUpUser
                                                // later reads these two fields for the username,
                                                // email and password.
                                                if (!jResponse.getBoolean("duplicate")) {
                                                    cloudUser.userId = email;
                                                    cloudUser.userName = password;

                                                    // The guard keeps the step at no more than 2 when
                                                    // several checks are answered, for example after two
                                                    // quick taps that each start a request.
                                                    if (currentStep < 2) {
                                                        currentStep++;
                                                    }
                                                    updateButtonText();
                                                    updateStepVisibility();
                                                    // Focus moves to the confirmation field, the first
                                                    // input of step two.
                                                    mPasswordConfirm.requestFocus();

                                                } else {
                                                    Snackbar.make(mRoot,
                                                            R.string.err_duplicate_email, Snackbar.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception ex) {
                                                // Any exception while reading the response, such as
                                                // a missing "duplicate" key or a body that is not
                                                // JSON, shows the bad-response toast and leaves the
                                                // user on step one.
                                                LogUtil.logDebug(ex.getMessage());
                                                Toast.makeText(SignUpActivity.this,
                                                        getString(R.string.err_bad_response),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            LogUtil.logDebug(e.getMessage());
                                            Toast.makeText(SignUpActivity.this,
                                                    getString(R.string.err_network_issue),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        break;
                    case 2:
                        final String passwordHint = mPasswordHint.getText().toString().trim();
                        // Both fields are checked together, so in a single click each one either
                        // gets its own error or has a stale error cleared, instead of stopping at
                        // the first failure.
                        if (!passwordConfirmValid || !passwordHintValid) {
                            if (!passwordConfirmValid) {
                                mPasswordConfirmContainer.setError(
                                        getString(R.string.err_password_match));
                            } else {
                                mPasswordConfirmContainer.setError(null);
                                mPasswordConfirmContainer.setErrorEnabled(false);
                            }
                            if (!passwordHintValid) {
                                mPasswordHintContainer.setError(getString(R.string.err_required));
                            } else {
                                mPasswordHintContainer.setError(null);
                                mPasswordHintContainer.setErrorEnabled(false);
                            }
                            return;

                        }
                        // submitting blocks back and up navigation until the failure branch of the
                        // sign-up callback clears it. Dimming and disabling the button and inputs
                        // also prevents a second submit.
                        submitting = true;
                        mButton.setEnabled(false);
                        mButton.setAlpha(0.2f);

                        mNeedHelp.setAlpha(0.2f);
                        mNeedHelp.setEnabled(false);

                        mPasswordHint.setAlpha(0.2f);
                        mPasswordHint.setEnabled(false);

                        mPasswordConfirm.setAlpha(0.2f);
                        mPasswordConfirm.setEnabled(false);



                        mPasswordConfirm.clearFocus();
                        mPasswordHint.clearFocus();
                        mProgressBar.setVisibility(View.VISIBLE);
                        // The trimmed hint is stored in cloudUser.password, which signUpUser sends
                        // as the passwordHint field.
                        cloudUser.password = passwordHint;

                        // The keyboard is hidden before the request starts, which also triggers
                        // the watcher that grows the logo back.
                        Util.hideKeyboard(this, mPasswordHint);
                        signUpUser(cloudUser);

                        break;
                }
                break;

            // Opens the help URL from resources in a browser, or shows a toast instead when no
            // installed app can handle the view intent.
            case R.id.need_help_btn:
                //region Load help url
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.account_help_help_url)));
                if (Util.isIntentHandled(this, intent)) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.err_missing_browser,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                //endregion
                break;
        }
    }

    /**
     * Step 1 shows signup_brn1_str as the label; any other step shows signup_brn_str.
     */
    final void updateButtonText() {
        if (currentStep == 1) {
            mButton.setText(getString(R.string.signup_brn1_str));
        } else {
            mButton.setText(getString(R.string.signup_brn_str));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(stepKey, currentStep);
        // A null cloudUser is not saved, so onCreate reads back null for it on recreation.
        if (cloudUser != null) {
            outState.putSerializable(userKey, cloudUser);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only steps 1 and 2 change visibility; any other value leaves both panels as they are.
     */
    final void updateStepVisibility() {
        switch (currentStep) {
            case 2:
                mStep1.setVisibility(View.GONE);
                mStep2.setVisibility(View.VISIBLE);
                break;

            case 1:
                mStep1.setVisibility(View.VISIBLE);
                mStep2.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a sign-up is running or while the button is disabled. From step
        // 2 it returns to step 1 without leaving the screen, and the entered values stay in the
        // fields and in cloudUser.
        if (submitting) {
            return;
        }

        if (!mButton.isEnabled()) {
            return;
        }

        if (currentStep == 1) {
            super.onBackPressed();
            return;
        }

        currentStep--;
        updateStepVisibility();
        updateButtonText();
    }

    /**
     * Handles the Home/Up button by going back one step while not submitting.
     *
     * @param item The menu item that was selected
     *
     * @return {@code true} if the event was handled, {@code false} otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up at step 2 moves back one step. At step 1, or for any other item, the event falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (submitting) {
                return true;
            }
            if (currentStep > 1) {
                currentStep--;
                updateStepVisibility();
                updateButtonText();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sign up the user in the background using the Parse SDK.
     */
    private void signUpUser(final CloudUser cloudUser) {
        // A single Date feeds both lastCloudUpdateDate and trialStartDate, so the two strings are
        // always identical.
        final Date currentTime = new Date();
        ParseUser user = new ParseUser();
        // The email in userId serves as both email and username. userName, which holds the
        // password from step one, becomes the Parse password.
        user.setEmail(cloudUser.userId);
        user.setUsername(cloudUser.userId);
        user.setPassword(cloudUser.userName);
        user.put("lastCloudUpdateDate", timestampFormat.format(currentTime));
        user.put("trialStartDate", timestampFormat.format(currentTime));
        user.put("androidPlatform", true);
        // The new account starts with NO_SYNC here on the server record, and the success branch
        // sets NO_SYNC again in the local app settings.
        user.put("syncSetting", Constants.SYNC_SETTING.NO_SYNC.value);

        user.put("passwordHint", cloudUser.password);

        // A partial wake lock keeps the CPU running while the sign-up happens in the background.
        // The callback releases it in both branches if it is still held; otherwise it expires
        // after 90 seconds.
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SignUpWakeLock");
        // set a timeout in case the caller forgets to release it
        wakeLock.acquire(90000L);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // The order on success matters: CURRENT_USERNAME is read before the preference
                // batch overwrites it, and settings are copied using that earlier name. The
                // derived values are then stored, and only after that are the defaults saved and
                // DisplayKeyActivity started.
                if (e == null) {
                    //region User signed up successfully
                    Util.storeSecureValue(cloudUser.userName);

                    // get current android username id before storing the new one. Needed below
                    String currentUserName = prefs.getString("CURRENT_USERNAME", "DEFAULT");

                    //region Generate and store information in local storage
                    prefs.edit()
                            .putBoolean("FIRST_TIME", true)
                            .putString("SHA256PASSWORD", SHA256.digestHex(cloudUser.userName))
                            .putBoolean("SETUP_COMPLETE", true)
                            .putBoolean("FINGERPRINT_VIEW", true)
                            .putBoolean("IS_LOGGED_IN", true)
                            .putString("CURRENT_USERNAME", cloudUser.userId)
                            .putBoolean("HAS_CLOUD_ACCOUNT", true)
                            .apply();
                    //endregion

                    Util.copyAppSettings(SignUpActivity.this, currentUserName);

                    // Generate encryption key for the local storage
                    String encryptionKey = Util.encryptCopyrightMarker(cloudUser.userName);
                    // Written in its own apply after the main batch; the stored value is whatever
                    // Util.encryptCopyrightMarker returns for the password.
                    prefs.edit().putString("ENCRYPTION_KEY", encryptionKey).apply();


                    //region Start activity showing secret key
                    displayKeyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // App settings are initialised first, then set to no sync and to a trial
                    // account type.
                    BaroloApplication.getInstance().initSettings();
                    BaroloApplication.getInstance().appSettings.setSyncSetting(
                            Constants.SYNC_SETTING.NO_SYNC);
                    BaroloApplication.getInstance().appSettings.setAccountType(
                            Constants.ACCOUNT_TYPE.TRIAL);

                    final String originalPassword = Util.generatePassword(46, false, true, true, false, true);

                    Blowfish bf = BaroloApplication.getBlowfish(true);
                    String aesPass = new String(AES256Native.encryptWithPassword(
                            originalPassword.getBytes(), cloudUser.userName
                            // encrypt remote password with original password for local storage
                    ));

                    String remotePassword = Blowfish.encode(bf.encrypt(
                            originalPassword.getBytes()));
                    String heuristics = new String(AES256Native.encryptWithPassword(
                            Util.COPYRIGHT_MARKER.getBytes(), originalPassword
                            // encrypt heuristics with remote password for cloud
                    ));

                    // Both encrypted forms are written in one apply. backupManager.dataChanged
                    // then asks Android to schedule a backup of the changed data.
                    prefs.edit()
                            .putString("_REMOTE_PASSWORD", remotePassword)
                            .putString("AES_REMOTE_PASSWORD", aesPass)
                            .apply();

                    backupManager.dataChanged();
                    Util.requestPdfKey(aesPass, true, false, true);

                    // The field is set on the signed-up current user and saved with no callback,
                    // so the flow continues without waiting for that save.
                    ParseUser.getCurrentUser().put("heuristics", heuristics);
                    ParseUser.getCurrentUser().saveInBackground();

                    // Writes the key file before the default data is saved and the next screen
                    // opens.
                    KeyUtil.writeKeyFile(SignUpActivity.this);

                    //region Load default types and default group from resource and save them
                    saveDefaultTypesAndGroups(SignUpActivity.this);
                    // saveDefaultTypesAndGroups runs synchronously on this callback, so the
                    // progress bar stays visible until it returns.
                    mProgressBar.setVisibility(View.GONE);

                    startActivity(displayKeyIntent); // start Display key activity
                    // finishAffinity finishes this activity and those below it in the same task.
                    // Finishing does not return from the method, so clearLocalChangeDates below
                    // still runs.
                    finishAffinity();
                    //endregion

                    Util.clearLocalChangeDates();
                    //endregion

                    //endregion
                } else {
                    // The failure branch undoes every dimming and disabling done by the step-two
                    // click and clears submitting, so the user can retry with the entered values
                    // still in place.
                    submitting = false;
                    mButton.setEnabled(true);
                    mButton.setAlpha(1f);

                    mNeedHelp.setAlpha(1f);
                    mNeedHelp.setEnabled(true);

                    mPasswordHint.setAlpha(1f);
                    mPasswordHint.setEnabled(true);

                    mPasswordConfirm.setAlpha(1f);
                    mPasswordConfirm.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(SignUpActivity.this, getString(R.string.err_network_issue),
                            Toast.LENGTH_SHORT).show();
                }

                // Runs after both branches; the isHeld check covers the case where the 90-second
                // timeout has already released the lock.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * Saves the built-in types and groups of R.string.types that the local database lacks (sign-up
     * and sign-in); stored ones stay, as these carry no modifiedDate.
     */
    static void saveDefaultTypesAndGroups(Context context) {
        // Any JSONException, whether from a malformed resource or a missing required key, aborts
        // the whole method before either save, so nothing is saved. placeHolderText is the only
        // key whose absence is caught on its own.
        try {
            JSONObject jresult = new JSONObject(context.getString(R.string.types));
            // The resource holds one object with a typesList array and a groupsList array; both
            // are read before any building starts.
            JSONArray typeList = jresult.getJSONArray("typesList");
            JSONArray groupList = jresult.getJSONArray("groupsList");

            ArrayList<Group> groups = new ArrayList<>();
            // Each group is built from its ID, name and icon, marked active and owned by the
            // current Parse user.
            for (int i = 0; i < groupList.length(); i++) {
                JSONObject object = groupList.getJSONObject(i);
                Group g = new Group();
                g.setItemState(Constants.ITEM_STATES.ACTIVE);
                g.put("user", ParseUser.getCurrentUser());
                g.setItemId(object.getInt("ID"));
                g.put("name", object.getString("name"));
                g.setIconName(object.getString("icon"));
                groups.add(g);
            }


            ArrayList<Type> types = new ArrayList<>();
            for (int i = 0; i < typeList.length(); i++) {
                JSONObject jsonType = typeList.getJSONObject(i);
                // the type with ID 1 is skipped
                if (jsonType.getInt("ID") == 1) {
                    continue;
                }

                Type type = new Type();
                type.setItemState(Constants.ITEM_STATES.ACTIVE);
                type.put("user", ParseUser.getCurrentUser());
                type.setItemId(jsonType.getInt("ID"));
                type.put("pluralName", jsonType.getString("pluralName"));
                type.put("singularName", jsonType.getString("name"));
                type.setIconName(jsonType.getString("icon"));

                // Every type needs a fields array; each field needs ID, name, show and type.
                JSONArray fields = jsonType.getJSONArray("fields");

                ArrayList<TypeField> typeFields = new ArrayList<>();
                for (int k = 0; k < fields.length(); k++) {
                    JSONObject jsonField = fields.getJSONObject(k);
                    TypeField tf = new TypeField();
                    tf.fieldId = jsonField.getInt("ID");
                    tf.name = jsonField.getString("name");
                    tf.show = jsonField.getBoolean("show");
                    String placeHolder = null;
                    // A missing placeholder leaves tf.label at whatever TypeField starts with.
                    try {
                        placeHolder = jsonField.getString("placeHolderText");
                    } catch (JSONException e1) {
                        // the placeholder is optional
                    }
                    if (placeHolder != null) {
                        tf.label = placeHolder;
                    }

                    int fType = jsonField.getInt("type");
                    // Clamps field types: any value above Unknown's value is stored as Unknown's
                    // value, while values at or below it, including negative ones, are kept
                    // unchanged.
                    if (fType > Constants.FIELD_TYPE.Unknown.value) {
                        fType = Constants.FIELD_TYPE.Unknown.value;
                    }
                    tf.type = fType;

                    typeFields.add(tf);
                }
                type.setTypeFields(typeFields);
                types.add(type);
            }

            // Groups are saved before types, and both lists are saved only after every entry has
            // been parsed.
            LocalGroupRepo.saveAllGroups(groups, null);
            LocalTypeRepo.saveAll(types, null);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
