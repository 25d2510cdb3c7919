/*
 * Manages the account's two-factor options (email, SMS phone and authenticator app), each shown
 * behind a switch. The step field selects which of four layouts updateView shows, and every
 * handler changes step and then calls updateView. SMS setup generates a code on the device, sends
 * it, and accepts matching input for three minutes. Authenticator setup loads a stored secret and
 * base64 PNG, or requests new ones, on a worker thread and then checks a TOTP code. Setting
 * changes go through saveAndRefresh, which saves and reloads TwoFactorSettings off the main thread
 * and posts updateView back.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.jalrator.barolo.R;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.Logger;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import databinding.TwoFactorBinding;

import org.json.JSONObject;

import callbacks.SmsResultCallback;

import otp.TotpVerifier;

import base.BaseNavActivity;
import base.BaseActivity;

import analytics.Analytics;
import sharing.ShareUtils;
import twofa.TwoFactorSettings;

public class SettingsTwoFAActivity extends BaseActivity {

    private TwoFactorBinding binding;

    /**
     * Each value maps to exactly one visible layout in updateView. The home button returns any
     * value other than showOptions to showOptions.
     */
    enum Step {showOptions, authSetup, phoneAdding, verification}

    private Step step = Step.showOptions;
    /**
     * Holds the code from the most recent send. A resend replaces it, so only the latest code can
     * match.
     */
    private String expectedCode;
    /**
     * Written by loadQrCode on a worker thread and read by showQrCode on the main thread. It is
     * reset to null on entering authSetup and when the app is disabled.
     */
    Bitmap qrBitmap = null;

    /**
     * Filled by loadQrCode, either from settings or from the server. It is written into settings
     * only after a successful TOTP check.
     */
    private String secret;
    private String qrImageData;
    /**
     * Set when a code is requested, not when the SMS arrives, so the three-minute window starts at
     * the send.
     */
    private Date codeSentTime;
    private TwoFactorSettings settings;


    /**
     * Called once from onCreate. The three switch listeners are also reattached by the set*Switch
     * helpers, so a changed switch handler must be updated in both places.
     */
    private void bindListeners() {
        binding.emailSwitch.setOnCheckedChangeListener(this::onEmailToggled);

        binding.authAppSwitch.setOnCheckedChangeListener(this::onAuthAppToggled);

        binding.phoneSwitch.setOnCheckedChangeListener(this::onPhoneToggled);
        binding.sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        // Formats the number as it is typed. The next watcher clears the phone error as soon as
        // the text changes.
        binding.phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        binding.phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.phoneLayout.setErrorEnabled(false);
            }
        });
        binding.smsCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.smsCodeLayout.setErrorEnabled(false);
            }
        });
        binding.verifySmsButton.setOnClickListener(this::onVerifySmsClicked);
        binding.resendButton.setOnClickListener(this::onResendClicked);

        binding.authCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.authCodeLayout.setErrorEnabled(false);
            }
        });
        binding.setupAuthAppButton.setOnClickListener(this::onSetupAuthAppClicked);
        binding.shareSecretButton.setOnClickListener(this::onShareSecretClicked);
        binding.verifyAuthCodeButton.setOnClickListener(this::onVerifyAuthCodeClicked);

    }

    /**
     * An empty phone only shows the required error. Otherwise the send button stays disabled until
     * onSmsResult re-enables it, which prevents a double send.
     */
    private void sendSmsCode() {
        String phone = BaseNavActivity.textOf(binding.phoneEdit);
        if (!TextUtils.isEmpty(phone)) {
            binding.sendCodeButton.setEnabled(false);
            expectedCode = AppUtils.generateCode();
            codeSentTime = AppUtils.now();

            Logger.info("SettingsTwoFAActivity", "verification code generated");

            AppUtils.sendVerificationSms(expectedCode, phone, new SmsResultCallback(this));
        } else {
            binding.phoneLayout.setError(getString(R.string.err_required));
        }
    }

    /**
     * The spinner shown here is hidden by showQrCode. shutdown still lets the queued load run,
     * after which the one-off thread ends.
     */
    private void startSecretLoading() {
        binding.qrProgress.setVisibility(View.VISIBLE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::loadQrCode);
        executor.shutdown();
    }

    private void onSendCodeClicked(View v) {
        sendSmsCode();
    }

    private void onVerifySmsClicked(View v) {
        Date now = new Date();
        // The limit is 3*60*1000 = 180000 ms. A check 181 seconds after sending gives 181000 >
        // 180000, so the code has expired and the user is sent back to phoneAdding with the error
        // on the phone field.
        if (now.getTime() - codeSentTime.getTime() > 3 * 60 * 1000) {
            // expired
            step = Step.phoneAdding;
            updateView();
            binding.phoneLayout.setError(getString(R.string.twofa_expired_code));
            return;
        }

        String code = BaseNavActivity.textOf(binding.smsCodeEdit);
        // A match stores the phone and returns to the options. The switch and label update only
        // after the background save and refresh post back.
        if (code.equals(expectedCode)) {
            String phone = BaseNavActivity.textOf(binding.phoneEdit);
            settings.setPhone(phone);
            step = Step.showOptions;
            saveAndRefresh(true);
        } else {
            binding.smsCodeLayout.setError(getString(R.string.twofa_wrong_code));
            // A wrong code leaves the user on the verification step to try again within the
            // window.
            Logger.logResult("SettingsTwoFAActivity", "Wrong SMS code", "failed");
        }
    }

    /**
     * Confirming a resend calls sendSmsCode with the number still in the field, which creates a
     * new code and restarts the timer.
     */
    private void onResendClicked(View _v) {
        AppUtils.createDialog(this,
                getString(R.string.twofa_resend_dialog_title),
                getString(R.string.twofa_resend_dialog_msg),
                getString(R.string.twofa_resend),
                getString(R.string.cancel_str),
                (dialog, which) -> resendCode(dialog, which),
                (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    private void resendCode(DialogInterface _dialog, int _which) {
        sendSmsCode();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Re-entering authSetup reloads the QR code; updateView starts that load on every entry.
     */
    private void onSetupAuthAppClicked(View _v) {
        step = Step.authSetup;
        updateView();
    }

    private void onShareSecretClicked(View _v) {
        ShareUtils.share(secret, false);
    }

    /**
     * The TOTP check runs only on API 26 and above; older versions get an error instead. On
     * success the screen returns to the options. Secret and PNG are saved only when the app was
     * not yet enabled, because an enabled app's values were read from settings.
     */
    private void onVerifyAuthCodeClicked(View view) {
        // verify code

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TotpVerifier v = new TotpVerifier(secret);

            String code = BaseNavActivity.textOf(binding.authCodeEdit);
            if (v.verify(code)) {
                step = Step.showOptions;
                updateView();

                if (!settings.isAuthAppEnabled()) {
                    // save secret and png
                    settings.setSecret(secret);
                    settings.setQrPng(qrImageData);
                    saveAndRefresh(true);
                }

            } else {
                // wrong code

                TextInputLayout ed = binding.authCodeLayout;
                ed.setError(getString(R.string.twofa_wrong_code));
            }
        } else {
            TextInputLayout ed = binding.authCodeLayout;
            ed.setError(getString(R.string.twofa_wrong_android_version));
        }
    }

    /**
     * Static entry that lets code outside this class, such as a callback holding this activity,
     * deliver the send outcome to the private handler.
     */
    public static void forwardResult(SettingsTwoFAActivity a, String r, ParseException e) {
        a.onSmsResult(r, e);
    }

    /**
     * Re-enables sending whatever the outcome. Success moves to the code entry step; a failure
     * shows the error and stays on phoneAdding.
     */
    private void onSmsResult(String r, ParseException e) {
        binding.sendCodeButton.setEnabled(true);
        if (e == null) {
            step = Step.verification;
            updateView();
        } else {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Analytics.logException("SettingsTwoFAActivity", e);
        }
    }

    /**
     * Runs on the main thread. If loading failed, qrBitmap can be null and the secret empty, which
     * clears the image and text.
     */
    private void showQrCode() {
        binding.qrImage.setImageBitmap(qrBitmap);
        binding.qrProgress.setVisibility(View.GONE);
        binding.secretText.setText(secret);
    }

    /**
     * Runs on a worker thread. An enabled app reuses the stored secret and PNG. Otherwise the
     * cloud function is called with no parameters and its "secret" and "png" keys are used when
     * present. Any exception is logged, and the post below still runs, so the spinner is always
     * hidden.
     */
    private void loadQrCode() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // load stored QR code or request a new one
        try {
            if (settings.isAuthAppEnabled()) { // load
                secret = settings.getSecret();
                qrImageData = settings.getQrPng();
            } else { // request from server
                // Clearing first means a failed or partial response leaves empty values rather
                // than a stale secret.
                secret = "";
                qrImageData = "";
                Map<String, String> request = new HashMap<>();
                String result = ParseCloud.callFunction("getSecretForAuthenticators", request);
                JSONObject json = new JSONObject(result);
                if (json.has("secret")) {
                    secret = json.getString("secret");
                }
                if (json.has("png")) {
                    qrImageData = json.getString("png");
                }
            }
            // NO_WRAP decodes the PNG text as one unbroken base64 block.
            byte[] b = Base64.decode(qrImageData, Base64.NO_WRAP);
            InputStream stream = new ByteArrayInputStream(b);
            qrBitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Logger.error("SettingsTwoFAActivity", "displayQRCode(): " + e.getMessage());
        }

        // post to main thread
        mainHandler.post(this::showQrCode);
    }

    /**
     * Turning the switch on only opens setup; the app counts as enabled once a code verifies.
     * Turning it off asks for confirmation first.
     */
    private void onAuthAppToggled(CompoundButton _button, boolean isChecked) {
        if (isChecked) {
            step = Step.authSetup;
            updateView();
        } else {
            AppUtils.createDialog(this,
                    getString(R.string.twofa_disable_auth_app_dialog_title),
                    getString(R.string.twofa_disable_auth_app_dialog_msg),
                    getString(R.string.twofa_disable),
                    getString(R.string.cancel_str),
                    (dialog, which) -> disableAuthConfirmed(dialog, which),
                    (dialog, which) -> cancelAuthDisable(dialog, which)).show();
        }
    }

    /**
     * Clears the stored and in-memory secret and image before saving. The switch then follows the
     * refreshed settings.
     */
    private void disableAuthConfirmed(DialogInterface dialog, int which) {
        settings.setSecret("");
        settings.setQrPng("");
        secret = "";
        qrImageData = "";
        qrBitmap=null;
        saveAndRefresh(true);
        dialog.dismiss();
    }

    /**
     * Cancelling restores the switch from settings without re-running this handler.
     */
    private void cancelAuthDisable(DialogInterface dialog, int which) {
        setAuthSwitch(settings.isAuthAppEnabled());
        dialog.dismiss();
    }

    /**
     * Email is enabled and saved at once, with no check. Disabling it needs confirmation.
     */
    private void onEmailToggled(CompoundButton _button, boolean isChecked) {
        if (isChecked) {
            settings.setEmailEnabled(true);
            saveAndRefresh(true);
        } else {
            AppUtils.createDialog(this,
                    getString(R.string.twofa_disable_email_dialog_title),
                    getString(R.string.twofa_disable_email_dialog_msg),
                    getString(R.string.twofa_disable),
                    getString(R.string.cancel_str),
                    (dialog, which) -> disableEmailConfirmed(dialog, which),
                    (dialog, which) -> cancelEmailDisable(dialog, which)).show();
        }
    }

    private void cancelEmailDisable(DialogInterface dialog, int which) {
        setEmailSwitch(settings.isEmailEnabled());
        dialog.dismiss();
    }

    private void disableEmailConfirmed(DialogInterface dialog, int which) {
        settings.setEmailEnabled(false);
        saveAndRefresh(true);
        dialog.dismiss();
    }


    /**
     * Turning the switch on only opens phoneAdding; the phone is saved after its code verifies. A
     * phone counts as present when its string is non-empty, so deleting it stores "".
     */
    private void onPhoneToggled(CompoundButton _button, boolean isChecked) {
        if (isChecked) {
            step = Step.phoneAdding;
            updateView();
        } else {
            AppUtils.createDialog(this,
                    getString(R.string.twofa_delete_phone_dialog_title),
                    getString(R.string.twofa_delete_phone_dialog_msg),
                    getString(R.string.delete_str),
                    getString(R.string.cancel_str),
                    (dialog, which) -> deletePhoneConfirmed(dialog, which),
                    (dialog, which) -> cancelPhoneDelete(dialog, which)).show();
        }
    }

    private void deletePhoneConfirmed(DialogInterface dialog, int which) {
        settings.setPhone("");
        saveAndRefresh(true);
        dialog.dismiss();
    }

    private void cancelPhoneDelete(DialogInterface dialog, int which) {
        setPhoneSwitch(!TextUtils.isEmpty(settings.getPhone()));
        dialog.dismiss();
    }

    /**
     * The progress bar stays visible until refreshAfterSave. A false argument, as in onCreate,
     * only reloads settings without saving.
     */
    private void saveAndRefresh(boolean considerUserSetting) {
        setProgressVisible(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> persistSettings(considerUserSetting));
        executor.shutdown();
    }

    private void persistSettings(boolean considerUserSetting) {
        // Views may only be touched on the main looper, so the view update is posted there after
        // the worker-thread save and refresh.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (considerUserSetting) settings.save();
        settings.refresh();
        mainHandler.post(this::refreshAfterSave);
    }

    private void refreshAfterSave() {
        updateView();
        setProgressVisible(false);
    }

    /**
     * Detaching the listener keeps setChecked from firing onAuthAppToggled, which would open a
     * dialog or change the step. The same handler is then reattached. The email and phone helpers
     * below follow the same pattern.
     */
    private void setAuthSwitch(boolean value) {
        binding.authAppSwitch.setOnCheckedChangeListener(null);
        binding.authAppSwitch.setChecked(value);
        binding.authAppSwitch.setOnCheckedChangeListener(this::onAuthAppToggled);
    }

    private void setEmailSwitch(boolean value) {
        binding.emailSwitch.setOnCheckedChangeListener(null);
        binding.emailSwitch.setChecked(value);
        binding.emailSwitch.setOnCheckedChangeListener(this::onEmailToggled);
    }

    private void setPhoneSwitch(boolean value) {
        binding.phoneSwitch.setOnCheckedChangeListener(null);
        binding.phoneSwitch.setChecked(value);
        binding.phoneSwitch.setOnCheckedChangeListener(this::onPhoneToggled);
    }

    private void setProgressVisible(boolean value) {
        binding.progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TwoFactorBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Settings must exist before saveAndRefresh(false) loads them. The options reflect the
        // account only after that refresh posts back.
        settings = new TwoFactorSettings();

        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().t(true);
            getSupportActionBar().w(true);
        }

        step = Step.showOptions;
        bindListeners();
        saveAndRefresh(false);
    }

    /**
     * From any sub-step, home returns to the options instead of leaving. From showOptions it falls
     * through to super. Every path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            switch (step) {
                case showOptions:
                    break;
                case authSetup:
                case verification:
                case phoneAdding:
                    step = Step.showOptions;
                    updateView();
                    return true;
            }
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Each case shows one layout and hides the other three. Entering authSetup always clears the
     * bitmap and code and starts a new load, and entering verification clears the previous code.
     */
    private void updateView() {
        switch (step) {
            case showOptions:
                binding.toolbar.setTitle(R.string.twofa_title);
                binding.optionsLayout.setVisibility(View.VISIBLE);
                binding.phoneAddingLayout.setVisibility(View.GONE);
                binding.verificationLayout.setVisibility(View.GONE);
                binding.authSetupLayout.setVisibility(View.GONE);
                AppUtils.hideKeyboard(this, binding.smsCodeEdit);
                AppUtils.hideKeyboard(this, binding.authCodeEdit);
                // Switches are set through the helpers so that syncing them with settings does not
                // fire their dialogs.
                if (settings!=null) {
                    setEmailSwitch(settings.isEmailEnabled());
                    binding.emailText.setText(settings.getEmail());

                    // phone
                    String p = settings.getPhone();
                    setPhoneSwitch(!TextUtils.isEmpty(p));
                    // A phone of 123 is shown as ": 123"; an empty phone shows nothing.
                    if (!TextUtils.isEmpty(p)) {
                        p = ": " + p;
                    }
                    binding.phoneText.setText(p);

                    // auth app
                    boolean enabled = settings.isAuthAppEnabled();
                    setAuthSwitch(enabled);
                    // The setup button appears only while the app is enabled, so setup can be
                    // reopened from the options.
                    binding.setupAuthAppButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                }
                break;
            case authSetup:
                binding.toolbar.setTitle(R.string.twofa_auth_app_title);

                binding.optionsLayout.setVisibility(View.GONE);
                binding.phoneAddingLayout.setVisibility(View.GONE);
                binding.verificationLayout.setVisibility(View.GONE);
                binding.authSetupLayout.setVisibility(View.VISIBLE);
                AppUtils.hideKeyboard(this, binding.smsCodeEdit);
                qrBitmap = null;
                binding.authCodeEdit.setText("");
                startSecretLoading();
                break;
            case phoneAdding:
                binding.toolbar.setTitle(R.string.twofa_add_phone_title);

                binding.optionsLayout.setVisibility(View.GONE);
                // Re-enables sending in case a failed or expired attempt left the button off.
                binding.sendCodeButton.setEnabled(true);
                binding.phoneAddingLayout.setVisibility(View.VISIBLE);
                binding.verificationLayout.setVisibility(View.GONE);
                binding.authSetupLayout.setVisibility(View.GONE);
                AppUtils.hideKeyboard(this, binding.authCodeEdit);
                binding.phoneEdit.requestFocus();
                break;
            case verification:
                binding.toolbar.setTitle(R.string.twofa_verification_title);

                binding.optionsLayout.setVisibility(View.GONE);
                binding.phoneAddingLayout.setVisibility(View.GONE);
                binding.verificationLayout.setVisibility(View.VISIBLE);
                binding.authSetupLayout.setVisibility(View.GONE);
                AppUtils.hideKeyboard(this, binding.authCodeEdit);
                binding.smsCodeEdit.setText("");
                binding.smsCodeEdit.requestFocus();
                break;
        }
    }

}
