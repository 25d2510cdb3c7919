/*
 * Runs a two-step password change for the signed-in Parse user. Step 1 checks the current
 * password, either typed or filled in after a fingerprint match through the Reprint dialog, and
 * requires a different, non-empty new password. Step 2 requires the confirmation to match and a
 * hint to be present. It then takes a snapshot of five key values from the "PREFS" preferences and
 * runs PasswordChangeTask, whose changePassword re-encrypts the stored remote password under the
 * new password. The user is saved afterwards, and the snapshot is written back if that save fails.
 * The fields step, passwordsMatch, hintEntered and submitting are shared by the click handler, the
 * text watchers and the back handling.
 */
package com.jalrator.barolo.settings.activity;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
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

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.KeyUtil;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ResizeAnimation;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for the submit button, its own long-click listener for the
 * current password field, and its own Reprint authentication listener.
 */
public class SettingsChangePasswordActivity extends RootCompatActivity implements View.OnClickListener, View.OnLongClickListener, AuthenticationListener {

    /**
     * One shared static formatter stamps both lastCloudUpdateDate and lastPasswordChangeDate; the
     * pattern puts dots between the time fields and ends with a numeric zone offset.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    /**
     * Every view field below stays null until ButterKnife.bind runs in onCreate, so nothing may
     * touch them before that call.
     */
    @BindView(R.id.change_password_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.change_password_progress)
    ProgressBar mProgress;

    @BindView(R.id.change_password_step1)
    LinearLayout mStep1;

    @BindView(R.id.change_password_step2)
    LinearLayout mStep2;

    @BindView(R.id.change_password_current_password_container)
    TextInputLayout mCurrentPasswordContainer;

    @BindView(R.id.change_password_current_password)
    TextInputEditText mCurrentPassword;

    @BindView(R.id.change_password_new_password_container)
    TextInputLayout mNewPasswordContainer;

    @BindView(R.id.change_password_new_password)
    TextInputEditText mNewPassword;

    @BindView(R.id.change_password_confirm_password_container)
    TextInputLayout mConfirmPasswordContainer;

    @BindView(R.id.change_password_confirm_password)
    TextInputEditText mConfirmNewPassword;

    @BindView(R.id.change_password_password_hint_container)
    TextInputLayout mPasswordHintContainer;

    @BindView(R.id.change_password_password_hint)
    TextInputEditText mPasswordHint;


    @BindView(R.id.change_password_btn)
    CustomAppCompatButton mChangePasswordBtn;

    @BindView(R.id.password_strength)
    ProgressBar mPasswordStrength;

    @BindView(R.id.password_req_uppercase)
    TextView mUpperReq;

    @BindView(R.id.password_req_number)
    TextView mNumberReq;

    @BindView(R.id.password_req_special)
    TextView mSpecialCharsReq;

    @BindView(R.id.password_req_length)
    TextView mLenghtReq;

    @BindView(R.id.cloud_logo)
    ImageView mLogo;

    private int errorColor;
    private int whiteColor;

    /**
     * Set only from the checkPasswordStrength cloud response; here they only recolour the
     * requirement labels and never block submission.
     */
    boolean hasUppercase = false;
    boolean hasNumber = false;
    boolean hasSpecial = false;
    boolean hasMinLength = false;
    /**
     * Stays 0 until the first layout pass with a measured logo; onKeyboardHidden animates back to
     * this height.
     */
    private int logoHeight = 0;

    /**
     * Holds only 1 or 2; it picks the visible step panel and the button text, decides what Back
     * does, and decides whether onResume opens the fingerprint dialog.
     */
    private int step = 1;

    /**
     * Written by both the new-password and confirm-password watchers, so it tracks the latest edit
     * to either field; onClick reads it to gate step 2.
     */
    boolean passwordsMatch = false;
    boolean hintEntered = false;

    private SharedPreferences prefs;

    private boolean fingerprintPrompted = false;
    private boolean dialogDismissed = false;
    /**
     * True from the moment a step-2 submission starts; only the two failure branches reset it,
     * since success finishes the activity.
     */
    boolean submitting = false;

    /**
     * The dismiss listener sets this back to null, so the next buildFingerprintDialog call creates
     * a fresh dialog.
     */
    private AlertDialog fingerprintDialog = null;
    private AppCompatImageView fingerprintIcon = null;
    private BackupManager backupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_change_password);

        backupManager = new BackupManager(this);

        // This preferences file holds the key material that changePassword rewrites and that the
        // step-2 snapshot restores.
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.acount_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        errorColor  = getResources().getColor(R.color.redColor);
        whiteColor = getResources().getColor(android.R.color.white);

        // Builds the dialog early; onResume and onLongClick call this again, and it rebuilds only
        // if a dismiss has cleared the field.
        buildFingerprintDialog();

        // The cloud score runs 0 to 4 and is shown as score + 1 out of 5, so even score 0 fills
        // one segment; a score of 2, for example, shows 3 of 5 in yellow.
        mPasswordStrength.setMax(5);
        mPasswordStrength.setProgress(0);
        mPasswordStrength.getProgressDrawable().setColorFilter(getStrengthColor(0), PorterDuff.Mode.SRC_IN);

        // Read before any requirement label is recoloured, so an unmet requirement can be returned
        // to this original colour.
        defaultTextColor = mLenghtReq.getCurrentTextColor();

        ViewTreeObserver observer = mLogo.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The global layout callback fires on every layout; the guard keeps the first
                // non-zero height and ignores later passes, including those while the logo is
                // collapsed to 0.
                if (logoHeight == 0)
                    logoHeight = mLogo.getHeight();
            }
        });

        SoftKeyboardStateWatcher softKbWatcher = new SoftKeyboardStateWatcher(findViewById(R.id.change_password_root), this);
        softKbWatcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

            @Override
            public void onKeyboardShown() {
                // Collapses the logo to height 0 while the soft keyboard is up, leaving room for
                // the form.
                ResizeAnimation animation = new ResizeAnimation(mLogo, 0);
                animation.setDuration(200);
                mLogo.startAnimation(animation);
            }

            @Override
            public void onKeyboardHidden() {
                // Restores the height captured at first layout; if no non-zero height was ever
                // captured, this animates to 0 and the logo stays hidden.
                ResizeAnimation animation = new ResizeAnimation(mLogo, logoHeight);
                animation.setDuration(300);
                mLogo.startAnimation(animation);
            }
        });

        updateSubmitButtonText();
        updateStepViews();

        mChangePasswordBtn.setOnClickListener(this);

        boolean fingerprintEnabled = AppSettingModel.isFingerPrintEnabled();

        // The long press that reopens the fingerprint prompt is registered only when the setting
        // is on, the hardware exists and a fingerprint is enrolled, the same test onResume uses.
        if (fingerprintEnabled && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered())
            mCurrentPassword.setOnLongClickListener(this);

        mPasswordHint.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts as an entered hint here, because the raw length is checked;
                // the untrimmed text is what this flag reflects.
                if (s.length() > 0) {
                    hintEntered = true;
                    mPasswordHintContainer.setError(null);
                    mPasswordHintContainer.setErrorEnabled(false);
                } else {
                    mPasswordHintContainer.setError(getString(R.string.err_required));
                    hintEntered = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on this side too, so changing the new password after typing the
                // confirmation updates the match flag that step 2 checks.
                passwordsMatch = s.toString().equals(mConfirmNewPassword.getText().toString());
                Map<String, String> params = new HashMap<String, String>();
                params.put("password", s.toString());
                // Sends the full current text on every edit; the callback below updates the
                // requirement flags, the strength bar and the label colours.
                ParseCloud.callFunctionInBackground("checkPasswordStrength", params, new FunctionCallback<String>() {
                    public void done(String result, com.parse.ParseException e) {
                        if (e == null) {
                            try {
                                // Expects a JSON string with the booleans uppercase, number,
                                // special and length plus an int score; if a later key is missing,
                                // the flags read before it are already updated and the bar keeps
                                // its old value.
                                JSONObject jsonObject = new JSONObject(result);
                                hasUppercase = jsonObject.getBoolean("uppercase");
                                hasNumber = jsonObject.getBoolean("number");

                                hasSpecial = jsonObject.getBoolean("special");
                                hasMinLength = jsonObject.getBoolean("length");

                                int score = jsonObject.getInt("score");

                                // Example: a score of 4 gives progress 5 of 5 and the green filter
                                // from getStrengthColor.
                                mPasswordStrength.setProgress(score + 1);
                                mPasswordStrength.getProgressDrawable().setColorFilter(getStrengthColor(score), PorterDuff.Mode.SRC_IN);

                                if (hasUppercase)
                                    Util.animateTextColor(mUpperReq, getResources().getColor(R.color.greenColor));
                                else
                                    Util.animateTextColor(mUpperReq, defaultTextColor);

                                if (hasNumber)
                                    Util.animateTextColor(mNumberReq, getResources().getColor(R.color.greenColor));
                                else
                                    Util.animateTextColor(mNumberReq, defaultTextColor);

                                if (hasSpecial)
                                    Util.animateTextColor(mSpecialCharsReq, getResources().getColor(R.color.greenColor));
                                else
                                    Util.animateTextColor(mSpecialCharsReq, defaultTextColor);

                                if (hasMinLength)
                                    Util.animateTextColor(mLenghtReq, getResources().getColor(R.color.greenColor));
                                else
                                    Util.animateTextColor(mLenghtReq, defaultTextColor);

                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        } else {
                            // On a cloud error the flags and colours keep their previous values
                            // and only a toast is shown.
                            e.printStackTrace();
                            Toast.makeText(SettingsChangePasswordActivity.this, getString(R.string.err_network_issue), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        mConfirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Compares against the new-password text as it is at this moment, so the error
                // appears and clears as the confirmation is typed.
                if (!s.toString().equals(mNewPassword.getText().toString())) {
                    mConfirmPasswordContainer.setError(getString(R.string.err_password_match));
                    passwordsMatch = false;
                } else {
                    mConfirmPasswordContainer.setError(null);
                    mConfirmPasswordContainer.setErrorEnabled(false);
                    passwordsMatch = true;

                }
            }
        });
    }

    /**
     * Does nothing while a dialog object exists. Showing the dialog starts Reprint authentication
     * with this activity as the listener, and any dismissal cancels authentication and clears the
     * field.
     */
    private void buildFingerprintDialog() {

        if (fingerprintDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom_Dark);
            View fillPasswordView = getLayoutInflater().inflate(R.layout.dialog_fill_password, null);
            builder.setView(fillPasswordView);

            fingerprintIcon = (AppCompatImageView) fillPasswordView.findViewById(R.id.fingerprint_icon);
            CustomAppCompatTextView cancelTextView = (CustomAppCompatTextView) fillPasswordView.findViewById(R.id.fill_password_cancel_btn);
            final AlertDialog dialog = builder.create();

            // The dialog can be closed only by its cancel text, by onSuccess or by onPause, never
            // by Back or by touching outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Reprint.authenticate(SettingsChangePasswordActivity.this);
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismiss path, including the one in onPause, so a sensor scan
                    // never outlives the dialog.
                    Reprint.cancelAuthentication();
                    fingerprintDialog = null;
                }
            });

            fingerprintDialog = dialog;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The prompt appears only on step 1, where the current-password field lives; because
        // onPause dismisses it, each return to the foreground on step 1 shows it again.
        if (this.step == 1) {
            boolean fingerprintEnabled = AppSettingModel.isFingerPrintEnabled();

            if (fingerprintEnabled && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                buildFingerprintDialog();
                fingerprintDialog.show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Dismissing here goes through the dismiss listener, which cancels authentication and
        // nulls the dialog before the activity pauses.
        if (this.fingerprintDialog != null && this.fingerprintDialog.isShowing())
            this.fingerprintDialog.dismiss();
        super.onPause();
    }

    /**
     * Any step value other than 1 or 2 leaves both panels as they are.
     */
    private void updateStepViews() {
        switch (step) {
            case 1:
                mStep1.setVisibility(View.VISIBLE);
                mStep2.setVisibility(View.GONE);
                break;

            case 2:
                mStep1.setVisibility(View.GONE);
                mStep2.setVisibility(View.VISIBLE);
                break;
        }
    }


    private void updateSubmitButtonText() {
        if (step == 1)
            mChangePasswordBtn.setText(getString(R.string.cont_str));
        else
            mChangePasswordBtn.setText(getString(R.string.change_password_btn_str));
    }

    /**
     * On step 2, Back returns to step 1 and keeps everything typed; only step 1 leaves the
     * activity.
     */
    public void onBackPressed() {
        if (step == 1)
            super.onBackPressed();
        else {
            step--;
            updateStepViews();
            updateSubmitButtonText();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On step 1 the toolbar Up button falls through to the default handling instead of
        // stepping back.
        if (item.getItemId() == android.R.id.home && step > 1) {
            step--;
            updateStepViews();
            updateSubmitButtonText();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Maps a score of 0 to 4 onto red, orange, yellow, dark green and green; any other value,
     * negative ones included, gives red.
     */
    int getStrengthColor(int strength) {
        switch (strength) {
            case 0:
                return getResources().getColor(R.color.redColor);

            case 1:
                return getResources().getColor(R.color.orangeColor);

            case 2:
                return getResources().getColor(R.color.yellowColor);

            case 3:
                return getResources().getColor(R.color.darkGreenColor);

            case 4:
                return getResources().getColor(R.color.greenColor);
        }

        return getResources().getColor(R.color.redColor);
    }

    int defaultTextColor;

    @Override
    public void onClick(View v) {

        // While submitting, taps are ignored even though the button is also disabled.
        if (v.getId() == R.id.change_password_btn && !submitting) {

            String currentPassword = mCurrentPassword.getText().toString();
            String newPassword = mNewPassword.getText().toString();

            switch (step) {
                case 1:
                    boolean passwordMatches = false;

                    // A disabled field means onSuccess filled it after a fingerprint match, so the
                    // stored-key check is skipped and treated as passed.
                    if (mCurrentPassword.isEnabled())
                        passwordMatches = Util.checkEncryptionKey(currentPassword, SettingsChangePasswordActivity.this);
                    else
                        passwordMatches = true;

                    if (!passwordMatches) {
                        mCurrentPasswordContainer.setError(getString(R.string.change_password_current_password_wrong));

                        YoYo.with(Techniques.Shake)
                                .duration(700)
                                .playOn(mCurrentPasswordContainer);
                        mCurrentPassword.requestFocus();
                        return;
                    }

                    // Clears any leftover current-password error before showing the new-password
                    // error.
                    if (newPassword.length() == 0) {
                        mCurrentPasswordContainer.setErrorEnabled(false);
                        mNewPasswordContainer.setError(getString(R.string.err_required));

                        YoYo.with(Techniques.Shake)
                                .duration(700)
                                .playOn(mNewPasswordContainer);
                        mNewPassword.requestFocus();
                        return;
                    }

                    // Compares against the field text whether it was typed or filled from the
                    // fingerprint path.
                    if (newPassword.equals(currentPassword)) {

                        mCurrentPasswordContainer.setErrorEnabled(false);
                        mNewPasswordContainer.setError(getString(R.string.change_password_same_password));

                        YoYo.with(Techniques.Shake)
                                .duration(700)
                                .playOn(mNewPasswordContainer);
                        mNewPassword.requestFocus();
                        return;
                    } else {
                        mCurrentPasswordContainer.setErrorEnabled(false);
                        mNewPasswordContainer.setErrorEnabled(false);


                        // Keeps step at 2 at most, so repeated taps cannot move past the last
                        // panel.
                        if (step < 2)
                            step++;

                        updateSubmitButtonText();
                        updateStepViews();
                    }

                    // Moves focus to the confirmation field, the first input on step 2.
                    Util.showKeyboard(SettingsChangePasswordActivity.this, mConfirmNewPassword);
                    mConfirmNewPassword.requestFocus();
                    break;

                case 2:
                    String passwordHint = mPasswordHint.getText().toString().trim();

                    // Both checks run in one pass, so the user sees every missing item at once
                    // instead of one per tap.
                    if (!passwordsMatch || !hintEntered) {

                        if (!passwordsMatch)
                            mConfirmPasswordContainer.setError(getString(R.string.err_password_match));
                        else {
                            mConfirmPasswordContainer.setError(null);
                            mConfirmPasswordContainer.setErrorEnabled(false);
                        }

                        if (!hintEntered) {
                            mPasswordHintContainer.setError(getString(R.string.err_required));
                        } else {
                            mPasswordHintContainer.setError(null);
                            mPasswordHintContainer.setErrorEnabled(false);
                        }

                        return;
                    }

                    // The screen is locked before the task starts, so a second tap cannot start
                    // another change.
                    mProgress.setVisibility(View.VISIBLE);
                    submitting = true;
                    mChangePasswordBtn.setEnabled(false);
                    mChangePasswordBtn.setAlpha(0.65f);
                    // Captured before PasswordChangeTask overwrites these keys; the save-failure
                    // branch below writes exactly these five values back.
                    final String oldSecureValue = prefs.getString("SECURE_VALUE", null), oldSha256Password = prefs.getString("SHA256PASSWORD", null), oldEncryptionKey = prefs.getString("ENCRYPTION_KEY", null), oldRemotePassword = prefs.getString("_REMOTE_PASSWORD", null), oldAesRemotePassword = prefs.getString("AES_REMOTE_PASSWORD", null);

                    // The listener runs from onPostExecute, on the main thread, so it may update
                    // views directly.
                    new PasswordChangeTask(new PasswordChangeListener() {
                        @Override
                        public void onPasswordChanged(ParseUser user) {

                            // A non-null user means changePassword has already rewritten the local
                            // keys; this save sends the new password, hint, heuristics and date
                            // fields to the server.
                            if (user != null) {
                                user.saveInBackground(new SaveCallback() {

                                    @Override
                                    public void done(com.parse.ParseException e) {
                                        if (e != null) {
                                            // the server kept the old password: put this device's keys and the user back to it
                                            prefs.edit().putString("SECURE_VALUE", oldSecureValue).putString("SHA256PASSWORD", oldSha256Password).putString("ENCRYPTION_KEY", oldEncryptionKey).putString("_REMOTE_PASSWORD", oldRemotePassword).putString("AES_REMOTE_PASSWORD", oldAesRemotePassword).apply();
                                            // Called again after the values are written back, the
                                            // same way changePassword calls it after writing the
                                            // new ENCRYPTION_KEY, followed by a fresh key file.
                                            BaroloApplication.getBlowfish(true);
                                            KeyUtil.writeKeyFile(SettingsChangePasswordActivity.this);
                                            // Discards the unsaved local changes to the user
                                            // object so it matches the server again.
                                            user.revert();
                                            mChangePasswordBtn.setEnabled(true);
                                            mChangePasswordBtn.setAlpha(1f);
                                            submitting = false;
                                            Toast.makeText(SettingsChangePasswordActivity.this, getString(R.string.err_network_issue), Toast.LENGTH_SHORT).show();
                                            mProgress.setVisibility(View.GONE);
                                        } else {
                                            Util.hideKeyboard(SettingsChangePasswordActivity.this, mConfirmNewPassword);
                                            // Ties this device's installation record to the user's
                                            // object id after the change is saved.
                                            ParseInstallation.getCurrentInstallation().put("userId", ParseUser.getCurrentUser().getObjectId());
                                            ParseInstallation.getCurrentInstallation().saveInBackground();
                                            Toast.makeText(SettingsChangePasswordActivity.this, R.string.pass_change_success, Toast.LENGTH_LONG).show();
                                            SettingsChangePasswordActivity.this.finish();
                                        }
                                    }
                                });
                            } else {
                                // A null user means no _REMOTE_PASSWORD was stored, so nothing
                                // local was changed; the screen reports an error and closes.
                                mChangePasswordBtn.setEnabled(true);
                                mChangePasswordBtn.setAlpha(1f);
                                submitting = false;
                                Toast.makeText(SettingsChangePasswordActivity.this, getString(R.string.err_password_change), Toast.LENGTH_SHORT).show();
                                SettingsChangePasswordActivity.this.finish();
                            }
                        }
                    }).execute(new String[]{newPassword, passwordHint});
                    break;
            }
        }
    }

    /**
     * Carries the result of PasswordChangeTask back to the code that started it: the updated user,
     * or null when nothing was changed.
     */
    interface PasswordChangeListener {
        void onPasswordChanged(ParseUser user);
    }

    @Override
    public final void onSuccess(int moduleTag) {
        // A successful fingerprint match closes the prompt, which also cancels authentication
        // through the dismiss listener.
        if (this.fingerprintDialog != null)
            this.fingerprintDialog.dismiss();

        // Fills the field with the stored secure value, the one changePassword saves; when none is
        // stored, a fixed string fills it instead.
        String password = Util.loadSecureValue();
        if (password == null)
            password = "~tlo+cq@*qf&/#![&t[^";

        this.mCurrentPassword.setText(password);
        // Disabling the field is what makes step 1 skip the key check, and it also stops the value
        // from being edited or revealed.
        this.mCurrentPassword.setEnabled(false);
        mCurrentPasswordContainer.setPasswordVisibilityToggleEnabled(false);
        mNewPassword.requestFocus();
    }

    @Override
    public final void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errString, int moduleTag, int errorCode) {
        // Nothing is drawn when the dialog views were never built.
        if (this.fingerprintIcon == null)
            return;

        // The alert icon is drawn without padding; the delayed task below restores 8 dp of padding
        // and the fingerprint icon after 1600 ms.
        this.fingerprintIcon.setPadding(0, 0, 0, 0);
        this.fingerprintIcon.setBackgroundResource(R.drawable.circle_light);
        this.fingerprintIcon.setImageResource(R.drawable.alert_circle);
        this.fingerprintIcon.setColorFilter(this.errorColor, PorterDuff.Mode.SRC_IN);

        YoYo.with(Techniques.Shake)
                .duration(700)
                .playOn(this.fingerprintIcon);

        this.fingerprintIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                int padding = SizeHelper.dpToPx(8.0F, SettingsChangePasswordActivity.this);

                fingerprintIcon.setBackgroundResource(R.drawable.circle_dark);
                fingerprintIcon.setPadding(padding, padding, padding, padding);
                fingerprintIcon.setImageResource(R.drawable.fingerprint);
                fingerprintIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            }
        }, 1600);
        // Undoes anything onSuccess set, so manual entry works and the step-1 key check applies
        // again.
        mCurrentPassword.setText("");
        mCurrentPasswordContainer.setPasswordVisibilityToggleEnabled(true);
        this.mCurrentPassword.setEnabled(true);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the current-password field reopens the prompt; returning true consumes the long
        // press.
        if (v.getId() == R.id.change_password_current_password) {
            buildFingerprintDialog();
            this.fingerprintDialog.show();
            return true;
        } else
            return false;
    }

    /**
     * A raw AsyncTask: execute(new String[]{...}) passes the String array itself as the varargs
     * array, so the cast in doInBackground succeeds.
     */
    private class PasswordChangeTask extends AsyncTask {

        PasswordChangeListener listener = null;

        public PasswordChangeTask(PasswordChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String[] p = (String[]) params;

            // Expects new password then hint; an empty array returns null, which the listener
            // treats as a failed change.
            if (p.length > 0) {
                String password = p[0];
                String passwordHint = p[1];

                return changePassword(password, passwordHint);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is either the changed user or null, passed on unchanged.
            ParseUser user = (ParseUser) result;
            listener.onPasswordChanged(user);
        }
    }

    /**
     * Runs on the background thread and returns the user with unsaved changes, while the local
     * preferences and key file are updated at once. The old remote password must be decrypted with
     * getBlowfish(false) before ENCRYPTION_KEY is replaced and getBlowfish(true) is called, or it
     * would be decrypted with the new key.
     */
    private ParseUser changePassword(String newPassword, String passwordHint) {
        ParseUser user = ParseUser.getCurrentUser();
        String encryptedRemotePassword = prefs.getString("_REMOTE_PASSWORD", null);

        // Without a stored remote password, nothing is changed and null is returned.
        if (encryptedRemotePassword != null) {
            // This stored value is what the fingerprint path loads into the current-password field
            // next time.
            Util.storeSecureValue(newPassword);
            user.setPassword(newPassword);

            String backupDate = timestampFormat.format(new Date());
            user.put("lastCloudUpdateDate", backupDate);
            user.put("passwordHint", passwordHint);

            // Decodes the stored text, decrypts it with the Blowfish instance obtained before
            // re-keying, and turns the bytes back into the plain remote password.
            String remotePassword = Blowfish.bytesToString(BaroloApplication.getBlowfish(false).decrypt(Blowfish.decode(encryptedRemotePassword.getBytes())));


            String sha256Password = SHA256.digestHex(newPassword);
            // Stores the hex SHA-256 of the new password together with the logged-in flag.
            prefs.edit().putString("SHA256PASSWORD", sha256Password).putBoolean("IS_LOGGED_IN", true).apply();

            BaroloApplication.setPassword(null);


            String key = newPassword;
            // ENCRYPTION_KEY is written before getBlowfish(true) is called, and the new Blowfish
            // instance is then used for the re-encryption.
            prefs.edit().putString("ENCRYPTION_KEY", Util.encryptCopyrightMarker(key)).apply();

            Blowfish newBlowfish = BaroloApplication.getBlowfish(true);
            // The same remote password is stored encrypted two ways: with AES under the new
            // password text, and with the newly keyed Blowfish.
            String aesRemotePassword = new String(AES256Native.encryptWithPassword(remotePassword.getBytes(), newPassword));
            String blowfishRemotePassword = Blowfish.encode(newBlowfish.encrypt(remotePassword.getBytes()));

            // Fixed marker text encrypted with the remote password, stored as "heuristics"
            String selfCheckHash = new String(AES256Native.encryptWithPassword(Util.COPYRIGHT_MARKER.getBytes(), remotePassword));

            // After both encrypted forms are written, BackupManager.dataChanged asks Android to
            // schedule a backup of the app's data.
            prefs.edit().putString("_REMOTE_PASSWORD", blowfishRemotePassword).putString("AES_REMOTE_PASSWORD", aesRemotePassword).apply();
            backupManager.dataChanged();

            // Passes the new AES-encrypted remote password to Util.requestPdfKey with fixed flag
            // arguments.
            Util.requestPdfKey(aesRemotePassword, true, true, false);

            user.put("heuristics", selfCheckHash);

            String date = timestampFormat.format(new Date());
            user.put("lastPasswordChangeDate", date);
            // Written last, after every preference above has been updated.
            KeyUtil.writeKeyFile(SettingsChangePasswordActivity.this);
            return user;
        }

        return null;
    }
}
