package com.jalrator.barolo.settings;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.settings.activity.*;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.helper.BackgroundManager;

import java.lang.reflect.Field;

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

    static CompoundButton toggle(SettingsActivity settings, int pos) throws Exception {
        return row(settings, pos).itemView.findViewById(R.id.setting_item_active);
    }

    static String subtitle(SettingsActivity settings, int pos) throws Exception {
        return ((TextView) row(settings, pos).itemView.findViewById(R.id.setting_item_description)).getText().toString();
    }
}
