package com.jalrator.barolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrator.barolo.authenticate.SignUpActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalIcon;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.SettingsActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers the screen tests share: waiting on the main looper, signing up, the main screen. */
public final class TestSupport {

    /** The password of the accounts the tests sign up. */
    public static final String PASSWORD = "Vault-Test-42!";

    /** The application of the running test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's "PREFS" preferences. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    /** Lets the main looper run 100 ms at a time until done holds; fails after 60 s of it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            idle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main looper run for the given time, giving background threads time too. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Lets the main looper run for half a second. */
    public static void idle() throws InterruptedException {
        idle(500);
    }

    /** Signs up through both steps of SignUpActivity; returns the intent of the key screen it opens. */
    public static Intent signUp(String email, String password) throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) signUp.findViewById(R.id.signup_email)).setText(email);
        ((TextView) signUp.findViewById(R.id.signup_original_password)).setText(password);
        signUp.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> signUp.findViewById(R.id.signup_step2).isShown());
        ((TextView) signUp.findViewById(R.id.signup_confirm_password)).setText(password);
        ((TextView) signUp.findViewById(R.id.signup_password_hint)).setText("hint");
        signUp.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        Intent next = shadowOf(signUp).getNextStartedActivity();
        shadowOf(signUp).getNextStartedActivityForResult(); // the same start, in Robolectric's other list
        assertEquals(DisplayKeyActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs up a new account with PASSWORD, set up and just active, with storage permissions. */
    public static void signUp() throws Exception {
        signUp("user" + System.nanoTime() + "@example.com", PASSWORD);
        assertNotNull(ParseUser.getCurrentUser());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setUpAndActive();
    }

    /** Starts the signed-in user's trial 31 days ago: the app takes the account as an ended trial. */
    public static void endTrial() throws Exception {
        ParseUser.getCurrentUser().put("trialStartDate", AppSettingModel.dateFormat.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31))));
        ParseUser.getCurrentUser().save();
        AppSettingModel.setAccountType(Constants.ACCOUNT_TYPE.TRIAL);
    }

    /** The main screen of the signed-in user, within the lock timeout, once its list is there. */
    public static MainActivity mainScreen() throws InterruptedException {
        setUpAndActive();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.records_list) != null);
        return main;
    }

    /** The row at pos of the settings list, scrolled into view. */
    public static RecyclerView.ViewHolder row(SettingsActivity settings, int pos) throws InterruptedException {
        RecyclerView list = settings.findViewById(R.id.settings_list);
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos);
    }

    /** Prefs past the first-run, setup and fingerprint screens, last active now. */
    private static void setUpAndActive() {
        prefs().edit().putBoolean("FIRST_TIME", false).putBoolean("SETUP_COMPLETE", false)
                .putBoolean("FINGERPRINT_VIEW", false).putLong("LAST_ACTIVE_T", System.currentTimeMillis()).commit();
    }

    /** Empties the local database, as on a fresh install. */
    public static void wipeLocalDb() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Class<? extends RealmObject> table : Arrays.asList(LocalRecord.class, LocalType.class, LocalGroup.class, LocalIcon.class))
            realm.where(table).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }
}
