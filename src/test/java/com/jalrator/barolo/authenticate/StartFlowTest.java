package com.jalrator.barolo.authenticate;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.jalrator.barolo.R;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.qr.KeyMainActivity;
import com.jalrator.barolo.welcome.GDPREmailActivity;
import com.jalrator.barolo.welcome.Launcher;
import com.jalrator.barolo.welcome.WelcomeActivity;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The start flow from the launcher against the Parse server stand-in (stubs/parse-server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void freshInstall() {
        // a save of the previous test's user may still land after its end
        ParseUser.logOut();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Intent started(Activity from, Class<?> expected) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    private static Activity launch() {
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private static WelcomeActivity welcome() throws InterruptedException {
        return next(launch(), WelcomeActivity.class);
    }

    /** From the launcher's welcome screen through both sign-up steps; returns the key screen's intent. */
    private static Intent signUp(String confirmation) throws InterruptedException {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.create_account_btn).performClick();
        SignUpActivity signUp = next(welcome, SignUpActivity.class);
        String email = "user" + System.nanoTime() + "@example.com";
        signUp.mEmail.setText(email);
        signUp.mButton.performClick();
        assertEquals(signUp.getString(R.string.err_min_length_password), String.valueOf(signUp.mPasswordContainer.getError()));
        signUp.mPassword.setText(PASSWORD);
        signUp.mButton.performClick();
        waitFor(() -> signUp.currentStep == 2);
        signUp.mPasswordHint.setText("my hint");
        if (confirmation != null) {
            signUp.mPasswordConfirm.setText(confirmation);
            signUp.mButton.performClick();
            assertEquals(signUp.getString(R.string.err_password_match), String.valueOf(signUp.mPasswordConfirmContainer.getError()));
            assertNull(ParseUser.getCurrentUser());
        }
        signUp.mPasswordConfirm.setText(PASSWORD);
        signUp.mButton.performClick();
        Intent keyScreen = started(signUp, DisplayKeyActivity.class);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        return keyScreen;
    }

    /** Waits for the user's saves in flight: a save of the unchanged hint queues behind them. */
    private static void settle() throws ParseException {
        ParseUser.getCurrentUser().put("passwordHint", "my hint");
        ParseUser.getCurrentUser().save();
    }

    private static ActivityController<LockActivity> lockScreen() throws InterruptedException {
        return Robolectric.buildActivity(LockActivity.class, started(launch(), LockActivity.class)).setup();
    }

    /** Types the password and waits for the answer: the next screen, or one more failed try. */
    private static LockActivity unlock(LockActivity lock, String password) throws InterruptedException {
        lock.mPassword.setText(password);
        lock.mUnlockBtn.performClick();
        int tries = prefs().getInt("FAILED_UNLOCK_TRIES", 0);
        waitFor(() -> shadowOf(lock).peekNextStartedActivity() != null || prefs().getInt("FAILED_UNLOCK_TRIES", 0) > tries);
        return lock;
    }

    @Test
    public void newUserSignsUpAfterEmptyAndMismatchedPasswordsAreRefused() throws Exception {
        Intent keyScreen = signUp("Other-Pass1");
        assertTrue(ParseUser.getCurrentUser().has("heuristics"));
        assertTrue(prefs().contains("ENCRYPTION_KEY"));

        DisplayKeyActivity key = Robolectric.buildActivity(DisplayKeyActivity.class, keyScreen).setup().get();
        key.findViewById(R.id.qrcode_view_btn).performClick();
        GDPREmailActivity gdpr = next(key, GDPREmailActivity.class);
        ((CheckBox) gdpr.findViewById(R.id.gdpr_consent)).setChecked(true);
        gdpr.findViewById(R.id.gdpr_continue_btn).performClick();
        started(gdpr, MainActivity.class);
        settle();
        assertTrue(ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getBoolean("emailConsent"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneUnlocks() throws Exception {
        signUp(null);
        ActivityController<LockActivity> lock = lockScreen();
        assertNull(shadowOf(unlock(lock.get(), "Wrong-Pass1")).getNextStartedActivity());
        assertEquals(1, prefs().getInt("FAILED_UNLOCK_TRIES", 0));
        started(unlock(lock.get(), PASSWORD), MainActivity.class);
        assertEquals(0, prefs().getInt("FAILED_UNLOCK_TRIES", 0));
        assertFalse(prefs().getBoolean("LOCK_FLAG", true));

        // leaving the app starts the auto-lock timer; when it fires, the app is locked
        lock.pause().stop();
        Context app = app();
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        waitFor(() -> prefs().getBoolean("LOCK_FLAG", false));

        // with fingerprint unlock on, a recognised finger unlocks too
        AppSettingModel.setFingerPrintEnabled(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        LockActivity fingerprintLock = lockScreen().get();
        fingerprints.authenticationSucceeds();
        started(fingerprintLock, MainActivity.class);
    }

    @Test
    public void afterAPasswordChangeElsewhereTheAccountLoginUnlocksAndALostServerIsNoWrongTry() throws Exception {
        signUp(null);
        settle();
        prefs().edit().putBoolean("CHANGE_PASSWORD_LOGIN_REQUIRED", true).commit();
        LockActivity lock = lockScreen().get();
        unlock(lock, "Wrong-Pass1");
        assertEquals(1, prefs().getInt("FAILED_UNLOCK_TRIES", 0));
        started(unlock(lock, PASSWORD), MainActivity.class);
        assertEquals(0, prefs().getInt("FAILED_UNLOCK_TRIES", 0));
        assertFalse(prefs().getBoolean("LOCK_FLAG", true));

        prefs().edit().putBoolean("CHANGE_PASSWORD_LOGIN_REQUIRED", true).commit();
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("barolo").server("http://127.0.0.1:9/parse/").maxRetries(0).build());
        LockActivity offline = lockScreen().get();
        offline.mPassword.setText(PASSWORD);
        offline.mUnlockBtn.performClick();
        waitFor(offline.mUnlockBtn::isEnabled);
        assertEquals(0, prefs().getInt("FAILED_UNLOCK_TRIES", 0));
    }

    @Test
    public void tooManyWrongPasswordsEraseTheDataAndSignOut() throws Exception {
        signUp(null);
        AppSettingModel.setSelfDestructAttempt(1); // more than 5 failed tries erase
        LockActivity lock = lockScreen().get();
        for (int i = 0; i < 6; i++) {
            unlock(lock, "Wrong-Pass1");
        }
        assertFalse(lock.mUnlockBtn.isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(lock, Launcher.class);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(prefs().contains("ENCRYPTION_KEY"));
    }

    @Test
    public void signsOutAndSignsInOnAFreshInstallWithTheSameAccountAndKey() throws Exception {
        signUp(null);
        String email = ParseUser.getCurrentUser().getUsername();
        settle();
        ParseUser.logOut();
        // fresh install: the app's private data goes; the key file on external storage stays
        Context app = app();
        for (String name : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }

        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.sign_in_btn).performClick();
        SignInActivity signIn = next(welcome, SignInActivity.class);
        signIn.mResetPassword.performClick();
        ResetPasswordActivity reset = next(signIn, ResetPasswordActivity.class);
        reset.mEmail.setText(email);
        reset.mResetBtn.performClick();
        waitFor(reset::isFinishing);
        signIn.mUsername.setText(email);
        signIn.mPassword.setText(PASSWORD);
        signIn.mLoginBtn.performClick();
        Intent keyIntent = started(signIn, KeyMainActivity.class);
        KeyMainActivity key = Robolectric.buildActivity(KeyMainActivity.class, keyIntent).setup().get();
        waitFor(key::isFinishing);
        shadowOf(signIn).receiveResult(keyIntent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
        assertTrue(prefs().getBoolean("QR_SETUP_COMPLETE", false));

        started(signIn, MainActivity.class);
        Path outbox = Paths.get("/tmp/barolo-parse-mail.log");
        waitFor(() -> Files.exists(outbox) && read(outbox).contains("To: " + email + "\nSubject: New sign-in"));
        started(unlock(lockScreen().get(), PASSWORD), MainActivity.class);
    }
}
