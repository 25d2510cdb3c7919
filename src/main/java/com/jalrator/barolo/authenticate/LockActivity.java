/*
 * Locks the app behind a fingerprint or password check and, on success, either returns to the
 * activity underneath or starts MainActivity in a fresh task. onCreate loads settings and the
 * persisted failed-try count from the "PREFS" SharedPreferences. onResume decides each time which
 * unlock method to show and starts Reprint fingerprint authentication only when every condition
 * allows it; onPause cancels it. Fingerprint results arrive through onSuccess and onFailure, while
 * typed passwords go through attemptUnlock, which either logs in to Parse after a remote password
 * change or checks the key on a background CheckPassword task. Rejections go to
 * onPasswordRejected, which counts failures toward a self-destruct limit. The unlockMethod field
 * steers both the layout and how every callback reacts.
 */
package com.jalrator.barolo.authenticate;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.ParentActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ResizeAnimation;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.welcome.CloudActivity;
import com.jalrator.barolo.welcome.Launcher;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.util.Date;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * The activity is its own click, key and Reprint listener, so all user input and fingerprint
 * results come back to methods of this class.
 */
public class LockActivity extends ParentActivity implements View.OnClickListener, View.OnKeyListener, AuthenticationListener {
    private final static String TAG = LockActivity.class.getSimpleName();
    /**
     * Compared in onCreate against Util.getScreenHeight; below this value the logo is collapsed
     * while the soft keyboard is shown.
     */
    private final int minScreenWidth = 1200;
    /**
     * Notified through dataChanged after the remote password is re-encrypted into prefs, so the
     * changed preferences are queued for backup.
     */
    private BackupManager backupManager;
    @BindView(R.id.root_layout)
    CoordinatorLayout mRoot;
    @BindView(R.id.lock_logo)
    ImageView mLogo;
    @BindView(R.id.unlock_btn)
    CustomAppCompatTextView mUnlockBtn;
    @BindView(R.id.show_hint_btn)
    CustomAppCompatTextView mShowHintBtn;
    @BindView(R.id.switch_password_btn)
    CustomAppCompatTextView mSwitchToPassword;
    @BindView(R.id.lock_password)
    TextInputEditText mPassword;
    @BindView(R.id.lock_password_container)
    LinearLayout mPasswordContainer;
    @BindView(R.id.password_hint_view)
    AppCompatTextView mPasswordHintView;
    @BindView(R.id.unlock_progress)
    ProgressBar mProgress;
    @BindView(R.id.fingerprint_error)
    AppCompatTextView mFingerprintError;
    @BindView(R.id.fingerprint_error_cause)
    AppCompatTextView mFingerprintErrorCause;
    @BindView(R.id.lock_fingerprint_container)
    LinearLayout mFingerprintContainer;
    @BindView(R.id.btns_container)
    LinearLayout mBtnsContainer;
    @BindView(R.id.lock_fingerprint)
    AppCompatImageView mFingerprint;
    @BindView(R.id.pass_lock_fingerprint)
    AppCompatImageView mFingerprintPass;
    /**
     * The four colors are resolved once in onCreate and used as tints for the fingerprint icons
     * and the snackbar action.
     */
    private int whiteColor;
    private int accentColor;
    private int redColor;
    private int greenColor;
    SharedPreferences prefs;
    /**
     * Read from CHANGE_PASSWORD_LOGIN_REQUIRED; when true, fingerprint is never offered and
     * attemptUnlock logs in to Parse with the stored username instead of checking the local key.
     */
    private boolean changePasswordLoginRequired = false;
    /**
     * Null until the first onResume; set there and by the switch button, and read by the
     * fingerprint callbacks to decide which icon shows the result.
     */
    private UNLOCK_METHOD unlockMethod;
    private boolean fingerprintEnabled;
    /**
     * Taken from the ASK_FOR_PASSWORD intent extra; when true, onResume always chooses the
     * password method.
     */
    private boolean askForPassword = false;
    /**
     * Mirror of FAILED_UNLOCK_TRIES, incremented in onPasswordRejected; once it exceeds
     * maxFailedTries the unlock button stays disabled and fingerprint is not offered.
     */
    private int failedUnlockTries;
    private int maxFailedTries;
    /**
     * Refreshed from ACC_SERVICE in each onResume; when true, a successful unlock clears the flag
     * and closes every activity in the task instead of navigating.
     */
    boolean accServiceEnabled;
    /**
     * Built lazily on the first call to showSelfDestructDialog and reused afterwards.
     */
    AlertDialog selfDestructDialog;

    @Override
    public final void onSuccess(int moduleTag) {
        YoYo.AnimationComposer pulse = YoYo.with(Techniques.Pulse);
        pulse.duration(700L);
        pulse.playOn(mFingerprint);
        setLightCircleBackground(mFingerprint);
        mFingerprintErrorCause.setTag(null);
        mFingerprintErrorCause.setText("");
        mFingerprint.setImageResource(R.drawable.check_circle);
        mFingerprint.setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);
        // A failure posts resetFingerprintRunnable 1600 ms ahead; removing it keeps that pending
        // reset from swapping the check mark back to the fingerprint icon.
        mFingerprint.removeCallbacks(resetFingerprintRunnable);
        mFingerprint.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetFailedTries();
                // When no SHA256PASSWORD is stored, the application password is left as it was.
                String SHA256password = prefs.getString("SHA256PASSWORD", null);
                if (SHA256password != null) {
                    BaroloApplication.setPassword(SHA256password);
                }
                // There are three exits: accessibility-service mode closes the task, a lock screen
                // that is the task root starts MainActivity in a cleared task, and otherwise
                // finishing reveals the activity beneath.
                if (accServiceEnabled) {
                    prefs.edit().putBoolean("ACC_SERVICE", false).apply();
                    finishAffinity();
                } else if (isTaskRoot()) {
                    Intent intent = new Intent(LockActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    startActivity(intent);
                } else {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                // LAST_ACTIVE_T and LOCK_FLAG are written only after the delay, so LOCK_FLAG set
                // in onCreate stays true until the unlock really completes.
                prefs.edit().putLong("LAST_ACTIVE_T", System.currentTimeMillis()).apply();
                prefs.edit().putBoolean("LOCK_FLAG", false).apply();
                Util.startSync(getApplicationContext(), false, false);
            }
        }, 1300);
        // Switching to password mode does not cancel Reprint (only onPause does), so a fingerprint
        // result can still arrive here and is mirrored on the small icon in the password layout.
        if (unlockMethod == UNLOCK_METHOD.PASSWORD) {
            setLightCircleBackground(mFingerprintPass);
            mFingerprintPass.setVisibility(View.VISIBLE);
            mPasswordHintView.setVisibility(View.INVISIBLE);
            YoYo.AnimationComposer passPulse = YoYo.with(Techniques.Pulse);
            passPulse.duration(700L);
            passPulse.playOn(mFingerprintPass);
            mFingerprintPass.setImageResource(R.drawable.check_circle);
            mFingerprintPass.setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);
            mFingerprintPass.removeCallbacks(resetFingerprintRunnable);
            mFingerprintError.setText("");
        }
        MetricsManager.trackEvent("LockFingerprintUnlockAttempt");
        // Stores today's date only when none exists, so daysSinceLastPasswordCheck counts from the
        // first fingerprint unlock instead of returning 0 forever.
        if (AppSettingModel.getLastUserMemoryCheckDate() == null)
            AppSettingModel.prefs.edit().putString("lastUserMemoryCheckDate", AppSettingModel.dateFormat.format(new Date())).apply();
    }

    /**
     * Posted 1600 ms after a failure to put the icons back. In password mode it only hides the
     * small icon and clears its message; in fingerprint mode it restores the dark circle and the
     * white fingerprint icon.
     */
    private Runnable resetFingerprintRunnable = new Runnable() {
        @Override
        public void run() {
            if (unlockMethod == UNLOCK_METHOD.PASSWORD) {
                int padding = SizeHelper.dpToPx(8, LockActivity.this);
                mFingerprintPass.setBackgroundResource(R.drawable.circle_dark);
                mFingerprintPass.setPadding(padding, padding, padding, padding);
                mFingerprintError.setText("");
                mFingerprintPass.setVisibility(View.GONE);
                return;
            }
            // The tag is set to 7 in onFailure and cleared only in onSuccess; while it is set the
            // error cause stays on screen, including for later failures.
            if (mFingerprintErrorCause.getTag() == null) {
                YoYo.AnimationComposer fadeOut = YoYo.with(Techniques.FadeOutDown);
                fadeOut.duration(400L);
                fadeOut.playOn(mFingerprintErrorCause);
            }
            // The 8 dp padding restores the inset that setLightCircleBackground removed.
            int padding = SizeHelper.dpToPx(8, LockActivity.this);
            mFingerprint.setBackgroundResource(R.drawable.circle_dark);
            mFingerprint.setPadding(padding, padding, padding, padding);
            mFingerprint.setImageResource(R.drawable.fingerprint);
            mFingerprint.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            YoYo.AnimationComposer pulse = YoYo.with(Techniques.Pulse);
            pulse.duration(700L);
            pulse.playOn(mFingerprint);
        }
    };

    @Override
    public final void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errString, int moduleTag, int errMsgId) {
        if (errString != null) {
            LogUtil.logDebug(errString.toString());
        }
        setLightCircleBackground(mFingerprint);
        mFingerprint.setImageResource(R.drawable.alert_circle);
        mFingerprint.setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
        YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
        shake.duration(700L);
        shake.playOn(mFingerprint);
        mFingerprint.removeCallbacks(resetFingerprintRunnable);
        mFingerprint.postDelayed(resetFingerprintRunnable, 1600);
        // In password mode a fixed fingerprint-failed message is shown; in fingerprint mode the
        // library's errString is shown under the icon instead.
        if (unlockMethod == UNLOCK_METHOD.PASSWORD) {
            setLightCircleBackground(mFingerprintPass);
            mFingerprintPass.setVisibility(View.VISIBLE);
            mFingerprintPass.setImageResource(R.drawable.alert_circle);
            mFingerprintPass.setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
            YoYo.AnimationComposer passShake = YoYo.with(Techniques.Shake);
            passShake.duration(700L);
            passShake.playOn(mFingerprintPass);
            mFingerprintPass.removeCallbacks(resetFingerprintRunnable);
            mFingerprintPass.postDelayed(resetFingerprintRunnable, 1600);
            mFingerprintError.setText(getString(R.string.err_fingerprint_fail));
            YoYo.AnimationComposer errorPulse = YoYo.with(Techniques.Pulse);
            errorPulse.duration(700L);
            errorPulse.playOn(mFingerprintError);
        } else {
            if (errMsgId == 7) mFingerprintErrorCause.setTag(7);
            mFingerprintErrorCause.setText(errString);
            YoYo.AnimationComposer fadeIn = YoYo.with(Techniques.FadeInUp);
            fadeIn.duration(400L);
            fadeIn.playOn(mFingerprintErrorCause);
        }
        MetricsManager.trackEvent("LockFingerprintUnlockAttempt");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.lock_password:
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    attemptUnlock();
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setContentView must come before ButterKnife.bind, and prefs must be
        // loaded before the failed-try checks and LOCK_FLAG write below.
        super.onCreate(savedInstanceState);
        Util.ensureHatVersion();
        setContentView(R.layout.activity_lock);
        getWindow().setWindowAnimations(0);
        ButterKnife.bind(this);
        backupManager = new BackupManager(this);
        // Target height for ResizeAnimation when the keyboard hides, restoring the logo's 90 dp
        // size in pixels.
        logoSize = SizeHelper.dpToPx(90, this);
        redColor = getResources().getColor(R.color.redColor);
        greenColor = getResources().getColor(R.color.nGreenColor);
        accentColor = getResources().getColor(R.color.colorAccent);
        whiteColor = getResources().getColor(android.R.color.white);
        if (getIntent() != null) {
            askForPassword = getIntent().getBooleanExtra("ASK_FOR_PASSWORD", false);
        }
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Set when the password was changed remotely; the indefinite snackbar's OK action has no
        // handler of its own, so tapping it just dismisses the message.
        if (prefs.contains("CHANGE_PASSWORD_LOGIN_REQUIRED")) {
            changePasswordLoginRequired = prefs.getBoolean("CHANGE_PASSWORD_LOGIN_REQUIRED", false);
            if (changePasswordLoginRequired) {
                Snackbar.make(mRoot, R.string.password_change_remote_msg, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok_str, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).setActionTextColor(accentColor).show();
            }
            // Without a stored username the Parse login in attemptUnlock cannot happen here, so
            // the user is sent to CloudActivity and this task is closed.
            if (changePasswordLoginRequired && !prefs.contains("CURRENT_USERNAME")) {
                Intent intent = new Intent(this, CloudActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finishAffinity();
            }
        }
        mSwitchToPassword.setOnClickListener(this);
        mShowHintBtn.setOnClickListener(this);
        mUnlockBtn.setOnClickListener(this);
        mProgress.setVisibility(View.GONE);
        // Assumes a current Parse user exists; the hint falls back to no_hint_set when the field
        // is missing, null or empty.
        mPasswordHintView.setText(ParseUser.getCurrentUser().has("passwordHint")
                && ParseUser.getCurrentUser().getString("passwordHint") != null
                && !ParseUser.getCurrentUser().getString("passwordHint").equals("")
                ? ParseUser.getCurrentUser().getString("passwordHint") : getString(R.string.no_hint_set));
        // Index 0 or an index outside clearDelayOptions gives Integer.MAX_VALUE, so the
        // self-destruct limit is never reached. If clearDelayOptions[index] were 10, the 11th
        // rejection would trigger it.
        int index = AppSettingModel.getSelfDestructAttempt();
        maxFailedTries = (index > 0 && index < Constants.clearDelayOptions.length) ? Constants.clearDelayOptions[index] : Integer.MAX_VALUE;
        fingerprintEnabled = AppSettingModel.isFingerPrintEnabled();
        mPassword.setOnKeyListener(this);
        // Stays true until a successful unlock writes false.
        prefs.edit().putBoolean("LOCK_FLAG", true).apply();
        failedUnlockTries = prefs.getInt("FAILED_UNLOCK_TRIES", 0);
        enableUnlockButtons();
        // When the stored count is already over the limit at launch, the self-destruct dialog is
        // shown again and unlock stays disabled.
        if (failedUnlockTries > maxFailedTries) {
            showSelfDestructDialog();
            mUnlockBtn.setEnabled(false);
            mUnlockBtn.setAlpha(.65f);
        } else {
            mUnlockBtn.setEnabled(true);
            mUnlockBtn.setAlpha(1f);
        }
        // On short screens the logo shrinks to 0 in 200 ms when the keyboard opens and grows back
        // to logoSize in 300 ms when it closes.
        if (Util.getScreenHeight(this) < minScreenWidth) {
            SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(mRoot, this);
            softKeyboardStateWatcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public final void onKeyboardShown() {
                    ResizeAnimation a = new ResizeAnimation(mLogo, 0);
                    a.setDuration(200);
                    mLogo.startAnimation(a);
                }

                @Override
                public final void onKeyboardHidden() {
                    ResizeAnimation a = new ResizeAnimation(mLogo, logoSize);
                    a.setDuration(300);
                    mLogo.startAnimation(a);
                }
            });
        }
    }

    int logoSize;

    /**
     * The OK handler logs out in the background and, in the callback whether or not logout failed,
     * clears all of PREFS, closes the task and starts Launcher.
     */
    private void showSelfDestructDialog() {
        if (selfDestructDialog == null)
            selfDestructDialog = Util.createAlertDialog(this, getString(R.string.err_self_destroy_title),
                    getString(R.string.err_self_destroy_msg), getString(
                            R.string.ok_str), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ParseUser.logOutInBackground(new LogOutCallback() {
                                @Override
                                public void done(ParseException e) {
                                    prefs.edit().clear().apply();
                                    finishAffinity();
                                    Intent intent = new Intent(LockActivity.this, Launcher.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        }
                    }, null, false, false);
        selfDestructDialog.show();
    }

    /**
     * Whole days via integer division of the millisecond difference by 86,400,000; 36 hours
     * (129,600,000 ms) gives 1. Returns 0 when no check date was ever stored.
     */
    private static int daysSinceLastPasswordCheck() {
        Date dateSince1970 = AppSettingModel.getLastUserMemoryCheckDate();
        if (dateSince1970 == null) return 0;
        long time = (new Date()).getTime() - dateSince1970.getTime();
        int daysConverted = (int) Math.floor(time / 86400000L);
        LogUtil.logDebug("Days since last password check: " + daysConverted);
        return daysConverted;
    }

    @Override
    protected void onResume() {
        super.onResume();
        accServiceEnabled = prefs.getBoolean("ACC_SERVICE", false);
        if (accServiceEnabled)
            Toast.makeText(this, R.string.info_unlock_app, Toast.LENGTH_LONG).show();
        if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered() && fingerprintEnabled && !changePasswordLoginRequired && !askForPassword && daysSinceLastPasswordCheck() < 800 && failedUnlockTries <= maxFailedTries) {
            unlockMethod = UNLOCK_METHOD.FINGERPRINT;
            Reprint.authenticate(this);
            updateUnlockView();
        } else {
            unlockMethod = UNLOCK_METHOD.PASSWORD;
            updateUnlockView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Reprint.cancelAuthentication();
    }

    /**
     * Drops the padding so the result icon fills the light circle; resetFingerprintRunnable puts
     * back the dark circle and the 8 dp padding.
     */
    private static void setLightCircleBackground(AppCompatImageView imgView) {
        imgView.setPadding(0, 0, 0, 0);
        imgView.setBackgroundResource(R.drawable.circle_light);
    }

    /**
     * Only the stored count is zeroed; the failedUnlockTries field keeps its value until onCreate
     * reads the store again.
     */
    public final void resetFailedTries() {
        prefs.edit().putInt("FAILED_UNLOCK_TRIES", 0).apply();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        if (Util.isIntentHandled(this, intent)) startActivity(intent);
        else finishAffinity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unlock_btn:
                attemptUnlock();
                break;
            case R.id.show_hint_btn:
                // The hint exists only in the password layout, so taps in fingerprint mode are
                // ignored.
                if (unlockMethod != UNLOCK_METHOD.PASSWORD) return;
                // Starts only while the hint is invisible, so taps during the roughly 3.2 s
                // fade-in, hold and fade-out sequence do nothing. The fade-out is queued at the
                // same time with a 2500 ms delay.
                if (mPasswordHintView.getVisibility() == View.INVISIBLE) {
                    YoYo.AnimationComposer fadeIn = YoYo.with(Techniques.FadeInUp);
                    fadeIn.duration(700L);
                    fadeIn.withListener(new Animator.AnimatorListener() {
                        @Override
                        public final void onAnimationStart(Animator animator) {
                            mPasswordHintView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public final void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public final void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public final void onAnimationRepeat(Animator animator) {
                        }

                    }).playOn(mPasswordHintView);
                    YoYo.AnimationComposer fadeOut = YoYo.with(Techniques.FadeOutDown);
                    fadeOut.delay(2500L);
                    fadeOut.duration(700L);
                    fadeOut.withListener(new Animator.AnimatorListener() {
                        @Override
                        public final void onAnimationEnd(Animator animator) {
                            mPasswordHintView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public final void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public final void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public final void onAnimationRepeat(Animator animator) {
                        }

                    }).playOn(mPasswordHintView);
                }
                break;
            case R.id.switch_password_btn:
                // Changes only the layout; a running fingerprint scan keeps listening until
                // onPause.
                unlockMethod = UNLOCK_METHOD.PASSWORD;
                updateUnlockView();
                break;
        }
    }

    private void enableUnlockButtons() {
        mUnlockBtn.setEnabled(true);
        mShowHintBtn.setEnabled(true);
        mUnlockBtn.setAlpha(1f);
        mShowHintBtn.setAlpha(1f);
    }

    /**
     * Buttons are disabled and the progress bar shown until a result arrives. Every path either
     * re-enables them through enableUnlockButtons or leaves the screen.
     */
    private void attemptUnlock() {
        mUnlockBtn.setEnabled(false);
        mShowHintBtn.setEnabled(false);
        mUnlockBtn.setAlpha(.65f);
        mShowHintBtn.setAlpha(.65f);
        mProgress.setVisibility(View.VISIBLE);
        final String password = mPassword.getText().toString();
        // After a remote password change the typed password is checked by logging in to Parse with
        // CURRENT_USERNAME rather than against the local key.
        if (changePasswordLoginRequired) {
            String username = prefs.getString("CURRENT_USERNAME", null);
            if (username != null) {
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser parseUser, ParseException e) {
                        if (e == null) {
                            // The remote password is decrypted with getBlowfish(false) before the
                            // new ENCRYPTION_KEY marker is written, then encrypted again with
                            // getBlowfish(true) after it and also encrypted with AES under the
                            // typed password.
                            String remotePasswordV2 = prefs.getString("_REMOTE_PASSWORD", null);
                            if (remotePasswordV2 != null) {
                                Util.storeSecureValue(password);
                                remotePasswordV2 = new String(BaroloApplication.getBlowfish(false)
                                        .decrypt(Blowfish.decode(remotePasswordV2.getBytes())));
                                remotePasswordV2 = Blowfish.sanitize(remotePasswordV2);
                                prefs.edit().putString("SHA256PASSWORD", SHA256.digestHex(password))
                                        .putBoolean("IS_LOGGED_IN", true).apply();
                                BaroloApplication.setPassword(null);

                                String marker = Util.encryptCopyrightMarker(password);
                                prefs.edit().putString("ENCRYPTION_KEY", marker).apply();
                                Blowfish encryption = BaroloApplication.getBlowfish(true);
                                //store re-aes-ed remote password
                                String remotePasswordAES = new String(AES256Native.encryptWithPassword(remotePasswordV2.getBytes(), mPassword.getText().toString()));
                                String remotePasswordBF = Blowfish.encode(encryption.encrypt(remotePasswordV2.getBytes()));
                                prefs.edit().putString("_REMOTE_PASSWORD", remotePasswordBF)
                                        .putString("AES_REMOTE_PASSWORD", remotePasswordAES).apply();

                                backupManager.dataChanged();

                                // The heuristics field is written and saved only when the user
                                // does not have it yet, followed by a PDF key request.
                                if (!ParseUser.getCurrentUser().has("heuristics")) {
                                    String marker2 = new String(AES256Native.encryptWithPassword(Util.COPYRIGHT_MARKER.getBytes(), remotePasswordV2));
                                    ParseUser.getCurrentUser().put("heuristics", marker2);
                                    ParseUser.getCurrentUser().saveInBackground();
                                    Util.requestPdfKey(remotePasswordAES, true, true, false);
                                }
                            }
                            // Reached on any successful login, even without a stored remote
                            // password; it always opens MainActivity, then clears the change flag,
                            // the failure count and LOCK_FLAG.
                            Intent intent = new Intent(LockActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            startActivity(intent);
                            prefs.edit().remove("CHANGE_PASSWORD_LOGIN_REQUIRED").apply();
                            resetFailedTries();
                            prefs.edit().putBoolean("LOCK_FLAG", false).apply();
                        } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            onPasswordRejected();
                        } else {
                            Snackbar.make(mRoot, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                            enableUnlockButtons();
                            mProgress.setVisibility(View.GONE);
                        }
                    }
                });
            } else onPasswordRejected();
            return;
        }
        // Util.checkEncryptionKey runs off the main thread; the callback receives the result back
        // on the main thread and can update views.
        new CheckPassword(new AsyncCheckPasswordResponse() {
            @Override
            public final void onPasswordChecked(boolean output) {
                if (output) {
                    resetFailedTries();
                    prefs.edit().putBoolean("LOCK_FLAG", false).apply();
                    // The application receives the hex SHA-256 of the typed password, the same
                    // form that onSuccess reads from SHA256PASSWORD.
                    String SHA256password = SHA256.toHex(SHA256.digestBytes(password));
                    BaroloApplication.setPassword(SHA256password);
                    if (accServiceEnabled) {
                        prefs.edit().putBoolean("ACC_SERVICE", false).apply();
                        finishAffinity();
                    } else if (isTaskRoot()) {
                        Intent intent = new Intent(LockActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        startActivity(intent);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    // Refreshing the date only after 800 days resets the count that onResume
                    // checks, so fingerprint unlock becomes available again.
                    if (daysSinceLastPasswordCheck() >= 800)
                        AppSettingModel.updateLastUserMemoryCheckDate();
                    prefs.edit().putLong("LAST_ACTIVE_T", System.currentTimeMillis()).apply();
                    Util.startSync(getApplicationContext(), false, false);
                } else {
                    onPasswordRejected();
                }
                MetricsManager.trackEvent("LockPasswordUnlockAttempt");
            }
        }).execute(password);
    }

    /**
     * Shows the error, shrinks the button row to 1% and restores it after 1500 ms, shakes the
     * field, and persists the new count. With maxFailedTries 10, the warning appears at the 7th
     * rejection and data is wiped at the 11th.
     */
    private void onPasswordRejected() {
        Snackbar.make(mRoot, getString(R.string.err_lock), Snackbar.LENGTH_SHORT).show();
        ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder(mBtnsContainer, PropertyValuesHolder.ofFloat("scaleX", 0.01f),
                PropertyValuesHolder.ofFloat("scaleY", 0.01f));
        shrink.start();
        mBtnsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator restore = ObjectAnimator.ofPropertyValuesHolder(mBtnsContainer, PropertyValuesHolder.ofFloat("scaleX", 1),
                        PropertyValuesHolder.ofFloat("scaleY", 1));
                restore.start();
            }
        }, 1500);
        YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
        shake.duration(700L);
        shake.playOn(mPassword);
        // The pre-increment stores the new count, and the checks below use it.
        prefs.edit().putInt("FAILED_UNLOCK_TRIES", ++failedUnlockTries).apply();
        if (maxFailedTries - failedUnlockTries == 3)
            Toast.makeText(this, String.format(getString(R.string.failed_attempts_warning_msg), 3), Toast.LENGTH_LONG).show();
        // Both buttons are re-enabled first, then unlock is disabled again when over the limit,
        // while the hint button stays usable.
        enableUnlockButtons();
        if (failedUnlockTries > maxFailedTries) {
            try {
                // Local data and an app directory under getFilesDir are deleted; a ParseException
                // is only printed, and the dialog is shown regardless.
                Util.deleteData(this, new Date(), Constants.DELETE_VERSION.LOCAL);
                File appDataDir = new File(getFilesDir().getAbsoluteFile() + "/mSecure5/");
                if (appDataDir.isDirectory()) Util.deleteRecursively(appDataDir);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            showSelfDestructDialog();
            mUnlockBtn.setEnabled(false);
            mUnlockBtn.setAlpha(.65f);
        } else {
            mUnlockBtn.setEnabled(true);
            mUnlockBtn.setAlpha(1f);
        }
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Swaps the fingerprint and password layouts; the password branch also opens the keyboard on
     * the field and hides the small fingerprint result icon.
     */
    private void updateUnlockView() {
        if (unlockMethod == UNLOCK_METHOD.FINGERPRINT) {
            mFingerprintContainer.setVisibility(View.VISIBLE);
            mSwitchToPassword.setVisibility(View.VISIBLE);
            mPasswordContainer.setVisibility(View.GONE);
            mBtnsContainer.setVisibility(View.GONE);
            mFingerprintErrorCause.setVisibility(View.VISIBLE);
        } else {
            mFingerprintPass.setVisibility(View.GONE);
            mFingerprintContainer.setVisibility(View.GONE);
            mSwitchToPassword.setVisibility(View.GONE);
            mPasswordContainer.setVisibility(View.VISIBLE);
            mBtnsContainer.setVisibility(View.VISIBLE);
            Util.showKeyboard(this, mPassword);
            mFingerprintErrorCause.setVisibility(View.GONE);
        }
    }

    /**
     * Callback through which CheckPassword hands its result back on the main thread.
     */
    private interface AsyncCheckPasswordResponse {
        void onPasswordChecked(boolean output);
    }

    /**
     * Inner class so doInBackground can pass the activity to Util.checkEncryptionKey; its task
     * keeps a reference to the activity until it finishes.
     */
    private class CheckPassword extends AsyncTask<String, Void, Boolean> {
        AsyncCheckPasswordResponse responseListener = null;

        public CheckPassword(AsyncCheckPasswordResponse listener) {
            this.responseListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean passwordIsCorrect = false;
            if (strings.length > 0)
                passwordIsCorrect = Util.checkEncryptionKey(strings[0], LockActivity.this);
            return passwordIsCorrect;
        }

        @Override
        protected void onPostExecute(Boolean passwordIsCorrect) {
            responseListener.onPasswordChecked(passwordIsCorrect);
        }
    }

    private enum UNLOCK_METHOD {
        FINGERPRINT, PASSWORD
    }
}
