package com.jalrator.barolo.authenticate;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.qr.KeyMainActivity;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.KeyUtil;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.jalrator.barolo.welcome.migrate.BetaUpgrade;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Signs an existing cloud account in on this device: Parse login (LoginResultCallback), then the
 * account key is imported (KeyMainActivity, request 139), upgraded from the beta format, or newly
 * made; the built-in types and groups are made, a sign-in sync with the account's sync setting
 * follows and then the next screen (nextIntent) opens.
 */
public class SignInActivity extends RootCompatActivity implements View.OnClickListener {
    static final String TAG = "SignInActivity";
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    static Intent nextIntent;

    @BindView(R.id.sign_in_root)
    View mRoot;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.login_username_container)
    TextInputLayout mUsernameContainer;
    @BindView(R.id.login_username)
    TextInputEditText mUsername;
    @BindView(R.id.login_password)
    TextInputEditText mPassword;
    @BindView(R.id.cloud_logo)
    AppCompatImageView mCloudLogo;
    @BindView(R.id.login_btn)
    AppCompatButton mLoginBtn;
    @BindView(R.id.reset_password_btn)
    CustomAppCompatTextView mResetPassword;
    @BindView(R.id.need_help_btn)
    CustomAppCompatTextView mNeedHelp;
    @BindView(R.id.signin_progress)
    ProgressBar mProgressBar;
    @BindView(R.id.signin_progress_msg)
    AppCompatTextView mProgressBarMsg;

    String password;
    SharedPreferences prefs;
    BackupManager backupManager;
    PowerManager.WakeLock wakeLock;
    private boolean syncDoneRegistered = false;

    /* The sign-in sync has finished: open the next screen. */
    private final BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressBar.setVisibility(View.GONE);
            startActivity(nextIntent);
            finishAffinity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ButterKnife.bind(this);
        backupManager = new BackupManager(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        prefs.edit().putLong("LAST_ACTIVE_T", -1).apply();
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("PASSWORD");
        }

        mLoginBtn.setOnClickListener(this);
        mResetPassword.setOnClickListener(this);
        mNeedHelp.setOnClickListener(this);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (syncDoneRegistered) {
            unregisterReceiver(syncDoneReceiver);
        }
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("PASSWORD", password);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                attemptLogin();
                break;
            case R.id.reset_password_btn:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.need_help_btn:
                showAccountHelp(this);
                break;
        }
    }

    /** Opens the account help page in a browser. */
    public static void showAccountHelp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.account_help_help_url)));
        if (Util.isIntentHandled(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.err_missing_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void attemptLogin() {
        final String username = mUsername.getText().toString().toLowerCase().trim();
        password = mPassword.getText().toString();

        if (!ValidatorFactory.isValidEmail(username)) {
            mUsernameContainer.setError(getString(R.string.err_invalid_email));
            return;
        }
        mUsernameContainer.setErrorEnabled(false);
        if (password.length() == 0) {
            mPassword.setError(getString(R.string.err_required));
            return;
        }

        setFormEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarMsg.setText(R.string.signing_in_msg);
        Util.hideKeyboard(this, mPassword);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SignInWakeLock");
        wakeLock.acquire(90000L);

        ParseUser.logInInBackground(username, password, new LoginResultCallback(this, username));
    }

    private void setFormEnabled(boolean enabled) {
        float alpha = enabled ? 1f : 0.2f;
        mLoginBtn.setEnabled(enabled);
        mLoginBtn.setAlpha(alpha);
        mUsername.setEnabled(enabled);
        mUsername.setAlpha(alpha);
        mPassword.setEnabled(enabled);
        mPassword.setAlpha(alpha);
        mResetPassword.setEnabled(enabled);
        mResetPassword.setAlpha(alpha);
        mNeedHelp.setEnabled(enabled);
        mNeedHelp.setAlpha(alpha);
    }

    final void resetSignInForm() {
        setFormEnabled(true);
        mProgressBar.setVisibility(View.GONE);
        mProgressBarMsg.setText("");
    }

    /**
     * Makes a new remote password for an account without a key: stores it Blowfish-encrypted and
     * AES-encrypted with the account password, requests the key PDF, and returns the "heuristics"
     * check value (the marker encrypted with the remote password) for the cloud.
     */
    final String generateRemoteKey(String password) {
        final String originalPassword = Util.generatePassword(46, false, true, true, false, true);

        Blowfish bf = BaroloApplication.getBlowfish(true);
        String aesPass = new String(AES256Native.encryptWithPassword(originalPassword.getBytes(), password));
        String remotePassword = Blowfish.encode(bf.encrypt(originalPassword.getBytes()));
        String heuristics = new String(AES256Native.encryptWithPassword(Util.COPYRIGHT_MARKER.getBytes(), originalPassword));

        prefs.edit()
                .putString("_REMOTE_PASSWORD", remotePassword)
                .putString("AES_REMOTE_PASSWORD", aesPass)
                .apply();

        backupManager.dataChanged();
        Util.requestPdfKey(aesPass, true, false, true);
        return heuristics;
    }

    /** Saves what the login put on the user (androidPlatform). */
    static void saveCurrentUser() {
        ParseUser.getCurrentUser().saveInBackground();
    }

    final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** A newly made key is complete: the user still has to keep it (the setup card says so). */
    final void finishKeySetup() {
        prefs.edit().putBoolean("SETUP_COMPLETE", true).apply();
        backupManager.dataChanged();
    }

    /** The account's existing key is in place: the next screen after the sync is the main one, or the migration. */
    final void finishKeyImport() {
        prefs.edit().putBoolean("QR_SETUP_COMPLETE", true).apply();
        nextIntent = keySetupDoneIntent(this);
        startNextActivity();
    }

    /**
     * After the key setup the old version's data is migrated if its migration file is there and the
     * user has not skipped the migration; otherwise the main screen opens.
     */
    public static Intent keySetupDoneIntent(Context context) {
        File migrationFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure/msecure4-migration.msim");
        boolean skipMigrate = context.getSharedPreferences("PREFS", MODE_PRIVATE).getBoolean("SKIP_MIGRATE", false);
        Intent intent = new Intent(context, migrationFile.exists() && !skipMigrate ? MigrateActivity.class : MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** Runs the sign-in sync; its SYNC_DONE broadcast then opens nextIntent. */
    final void startNextActivity() {
        nextIntent.putExtra("SKIP_MIGRATE", prefs.getBoolean("SKIP_MIGRATE", false));
        mProgressBar.setVisibility(View.VISIBLE);
        runOnUiThread(new SyncingMessageRunnable(this));
        ParseCloud.callFunctionInBackground("notifyUserSignIn", new HashMap<String, Object>(), new NotifySignInCallback(this));

        IntentFilter filter = new IntentFilter("com.jalrator.barolo.action.SYNC_DONE");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(syncDoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncDoneReceiver, filter);
        }
        syncDoneRegistered = true;
        SignUpActivity.saveDefaultTypesAndGroups(this);
        // the account's sync setting, so that the sign-in sync runs with it
        CloudUser.setSyncSetting(Constants.SYNC_SETTING.syncSettingFromValue(ParseUser.getCurrentUser().getInt("syncSetting")), true);
        Util.startSync(getApplicationContext(), false, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 139) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("QR_CODE") != null) {
            // The account's remote password, checked by KeyMainActivity against "heuristics".
            String remotePassword = data.getStringExtra("QR_CODE");
            Blowfish bf = BaroloApplication.getBlowfish(true);
            prefs.edit()
                    .putString("_REMOTE_PASSWORD", Blowfish.encode(bf.encrypt(remotePassword.getBytes())))
                    .putString("AES_REMOTE_PASSWORD", new String(AES256Native.encryptWithPassword(remotePassword.getBytes(), password)))
                    .apply();
            backupManager.dataChanged();
            finishKeyImport();
        } else {
            // Without its key the account cannot be used here: sign out again.
            ParseUser.logOut();
            resetSignInForm();
            Snackbar.make(mRoot, R.string.err_key_setup, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Login callback for the sign-in screen. On success it stores the credentials and routes to key
     * entry, beta upgrade or first-time key setup. On failure it resets the form.
     */
    static final class LoginResultCallback implements LogInCallback {

        final SignInActivity activity;
        final String username;

        LoginResultCallback(SignInActivity activity, String username) {
            this.activity = activity;
            this.username = username;
        }

        public void done(ParseUser user, ParseException e) {
            // A null exception means the login succeeded. Any non-null exception goes to the error
            // branch.
            if (e == null) {
                Util.storeSecureValue(this.activity.password);

                // Read the previous username before the edit below overwrites CURRENT_USERNAME, so
                // copyAppSettings receives the old name, not the new one.
                String previousUsername = this.activity.prefs.getString("CURRENT_USERNAME", "DEFAULT");

                this.activity.prefs.edit().putBoolean("SETUP_COMPLETE", false).putString("SHA256PASSWORD", SHA256.digestHex(this.activity.password)).putBoolean("IS_LOGGED_IN", true).putBoolean("FINGERPRINT_VIEW", true).putString("CURRENT_USERNAME", this.username).apply();

                Util.copyAppSettings(this.activity, previousUsername);

                String encryptedValue = Util.encryptCopyrightMarker(this.activity.password);

                this.activity.prefs.edit().putString("ENCRYPTION_KEY", encryptedValue).apply();
                user.put("androidPlatform", true);

                BaroloApplication.getInstance().initSettings();
                Util.applyAccountType(Util.getAccountType(), this.activity);

                // A non-empty heuristics value means the account already has a key, so the user goes
                // to KeyMainActivity (request code 139) instead of generating one.
                if (ParseUser.getCurrentUser().has("heuristics") && ParseUser.getCurrentUser().getString("heuristics") != null && ParseUser.getCurrentUser().getString("heuristics").length()
                            > 0) {
                    Intent keyIntent = new Intent(this.activity, KeyMainActivity.class);
                    keyIntent.putExtra("QR_CODE_RAMZ", this.activity.password);

                    this.activity.startActivityForResult(keyIntent, 139);
                } else if (ParseUser.getCurrentUser().has("userHeuristicsKey") && ParseUser.getCurrentUser().getString("userHeuristicsKey") != null && ParseUser.getCurrentUser()
                        .getString("userHeuristicsKey").length() > 0) {
                    // Accounts that have only userHeuristicsKey go through BetaUpgrade instead.
                    BetaUpgrade.startBetaUpgrade(this.activity, this.activity.password, new BetaUpgrade.BetaUpgradeCallback() {
                        @Override
                        public void onBetaUpgradeFinished(boolean success) {
                            if (success) {
                                activity.finishKeyImport();
                            } else {
                                ParseUser.logOut();
                                activity.resetSignInForm();
                                Snackbar.make(activity.mRoot, R.string.err_key_setup, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Date now = new Date();
                    this.activity.prefs.edit().putBoolean("FIRST_TIME", true).apply();

                    String heuristics = this.activity.generateRemoteKey(this.activity.password);

                    // trialStartDate is set only when the user has no paidLevel. lastCloudUpdateDate
                    // is always set.
                    if (!ParseUser.getCurrentUser().has("paidLevel")) ParseUser.getCurrentUser().put("trialStartDate", SignInActivity.dateFormat.format(now));

                    ParseUser.getCurrentUser().put("lastCloudUpdateDate", SignInActivity.dateFormat.format(now));
                    ParseUser.getCurrentUser().put("heuristics", heuristics);
                    // The save runs in the background, and the flow continues without waiting for it.
                    ParseUser.getCurrentUser().saveInBackground();

                    KeyUtil.writeKeyFile(this.activity);

                    this.activity.finishKeySetup();

                    SignInActivity.nextIntent = new Intent(this.activity, DisplayKeyActivity.class);
                    SignInActivity.nextIntent.putExtra("FROM_SIGNIN", true);
                    SignInActivity.nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    this.activity.startNextActivity();
                }

                SignInActivity.saveCurrentUser();
            } else {
                String errMsg;

                // Code 205 shows the server message and shakes the username field. Any other code
                // shows err_login and shakes the password field.
                if (e.getCode() == 205) {
                    errMsg = e.getMessage();

                    YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
                    shake.duration(700L);
                    shake.playOn(this.activity.mUsername);
                } else {
                    errMsg = this.activity.getString(R.string.err_login);

                    YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
                    shake.duration(700L);
                    shake.playOn(this.activity.mPassword);
                }

                this.activity.resetSignInForm();
                this.activity.mProgressBar.setVisibility(ProgressBar.GONE);
                this.activity.mPassword.requestFocus();
                Snackbar.make(this.activity.mRoot, errMsg, Snackbar.LENGTH_SHORT).show();

                this.activity.mPassword.requestFocus();
                Util.showKeyboard(this.activity, this.activity.mPassword);
            }

            // Runs after both branches, whether the login succeeded or failed.
            this.activity.releaseWakeLock();
        }
    }

    static final class NotifySignInCallback implements FunctionCallback<Object> {

        final SignInActivity activity;

        NotifySignInCallback(SignInActivity activity) {
            this.activity = activity;
        }

        @Override
        public void done(Object object, ParseException e) {
            // Only a successful call is logged. A failure is ignored, and the result object is never
            // read.
            if (e == null) {
                LogUtil.logDebug("Notified user!");
            }
        }
    }

    static final class SyncingMessageRunnable implements Runnable {

        final SignInActivity activity;

        SyncingMessageRunnable(SignInActivity activity) {
            this.activity = activity;
        }

        /**
         * Touches a view, so run it on the UI thread.
         */
        public void run() {
            this.activity.mProgressBarMsg.setText(R.string.syncing_msg);
        }
    }
}
