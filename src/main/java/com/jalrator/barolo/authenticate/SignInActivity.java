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

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Signs an existing cloud account in on this device: Parse login (SignInActivity$6), then the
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

        ParseUser.logInInBackground(username, password, new SignInActivity$6(this, username));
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
        runOnUiThread(new SignInActivity$9(this));
        ParseCloud.callFunctionInBackground("notifyUserSignIn", new HashMap<String, Object>(), new SignInActivity$7(this));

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
}
