package com.jalrator.barolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.authenticate.SignUpActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.settings.activity.*;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.helper.BackgroundManager;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Settings opened from the main screen's drawer, signed in. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static final String PASSWORD = "Settings-Test-42!";

    @Test
    public void drawerOpensSettingsWhoseRowsOpenToggleAndKeepTheirValues() throws Exception {
        signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_action_settings).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        Class<?>[] screens = {null, AccountSettingsActivity.class, SettingsChangePasswordActivity.class, null, null, null, null, null, null, null, null,
                SettingsDeletedItemsActivity.class, SettingsGroupViewActivity.class, SettingsTypeViewActivity.class, null, SettingsSyncActivity.class,
                null, null, null, BrowserSettingsActivity.class, null, null, SettingsGetHelpActivity.class, SettingsAboutActivity.class};
        for (int pos = 0; pos < screens.length; pos++) {
            if (screens[pos] == null) continue;
            drain(settings);
            row(settings, pos).itemView.performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals("row " + pos, screens[pos].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[pos].asSubclass(Activity.class), intent).setup().get();
            assertFalse(screen.isFinishing());
        }

        // No fingerprint hardware here: the fingerprint switch is disabled
        assertFalse(toggle(settings, 4).isEnabled());
        toggle(settings, 7).performClick();
        toggle(settings, 8).performClick();
        toggle(settings, 9).performClick();
        pick(settings, 5, R.id.auto_lock_options, 1, R.id.auto_lock_ok_btn);
        pick(settings, 6, R.id.self_destruct_options, 2, R.id.self_destruct_cancel_btn);
        ShadowSettings.setCanDrawOverlays(true);
        toggle(settings, 20).performClick();
        assertTrue(AppSettingModel.isAppsAutoFill());

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(toggle(again, 7).isChecked());
        assertTrue(toggle(again, 8).isChecked());
        assertTrue(toggle(again, 9).isChecked());
        assertEquals("Lock after 1 minute", subtitle(again, 5));
        assertEquals("Off", subtitle(again, 6));
        // Shown on only while the accessibility service is on as well
        assertFalse(toggle(again, 20).isChecked());
        assertFalse(AppSettingModel.getHideSensitiveData());
        assertEquals(1, AppSettingModel.getAutoLockDelay());
        assertEquals(0, AppSettingModel.getSelfDestructAttempt());
    }

    @Test
    public void shortestAutoLockDelayLocksTheAppAfterIt() throws Exception {
        // The lock watcher is made once per process; tie it to this test's application, not an earlier test's
        Field instance = BackgroundManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BackgroundManager.getInstance(RuntimeEnvironment.getApplication());
        signUp();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        pick(controller.get(), 5, R.id.auto_lock_options, 0, R.id.auto_lock_ok_btn);
        drain(controller.get());

        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause();
        Thread.sleep(Constants.timeoutOptions[0] + 500);
        controller.resume();
        Intent lock = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
    }

    static void signUp() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) signUp.findViewById(R.id.signup_email)).setText("settings" + System.nanoTime() + "@example.com");
        ((TextView) signUp.findViewById(R.id.signup_original_password)).setText(PASSWORD);
        signUp.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> signUp.findViewById(R.id.signup_step2).isShown());
        ((TextView) signUp.findViewById(R.id.signup_confirm_password)).setText(PASSWORD);
        ((TextView) signUp.findViewById(R.id.signup_password_hint)).setText("hint");
        signUp.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        // Sign-up shows the account key next; consume that screen's start
        assertEquals(DisplayKeyActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ParseUser.getCurrentUser());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", 0).edit().putBoolean("FIRST_TIME", false).putBoolean("SETUP_COMPLETE", false)
                .putBoolean("FINGERPRINT_VIEW", false).putLong("LAST_ACTIVE_T", System.currentTimeMillis()).commit();
    }

    /** Taps a list row, picks an entry of its dialog and closes the dialog with the given button. */
    static void pick(SettingsActivity settings, int pos, int listId, int entry, int buttonId) throws Exception {
        row(settings, pos).itemView.performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        list.performItemClick(list, entry, entry);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    static RecyclerView.ViewHolder row(SettingsActivity settings, int pos) throws Exception {
        RecyclerView list = settings.findViewById(R.id.settings_list);
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos);
    }

    static CompoundButton toggle(SettingsActivity settings, int pos) throws Exception {
        return row(settings, pos).itemView.findViewById(R.id.setting_item_active);
    }

    static String subtitle(SettingsActivity settings, int pos) throws Exception {
        return ((TextView) row(settings, pos).itemView.findViewById(R.id.setting_item_description)).getText().toString();
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
