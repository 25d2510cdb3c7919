package com.jalrator.barolo.settings;

import static com.jalrator.barolo.TestSupport.*;
import static com.jalrator.barolo.settings.SettingsTest.drain;
import static com.jalrator.barolo.settings.SettingsTest.subtitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.backup.BackupService;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.activity.AccountSettingsActivity;
import com.jalrator.barolo.settings.activity.BrowserSettingsActivity;
import com.jalrator.barolo.settings.activity.SettingsChangePasswordActivity;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;
import com.parse.Parse;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The screens that settings rows open. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void changedPasswordUnlocksAndTheOldOneNoLonger() throws Exception {
        signUp();
        String email = ParseUser.getCurrentUser().getUsername(), dataKey = Util.getHeuristicsPrefix(app());
        SettingsChangePasswordActivity change = Robolectric.buildActivity(SettingsChangePasswordActivity.class).setup().get();
        TextView current = change.findViewById(R.id.change_password_current_password), fresh = change.findViewById(R.id.change_password_new_password);
        View button = change.findViewById(R.id.change_password_btn);
        current.setText("Wrong-Pass-1");
        fresh.setText("New-Pass-77!");
        button.performClick();
        assertNotNull(((TextInputLayout) change.findViewById(R.id.change_password_current_password_container)).getError());
        current.setText(PASSWORD);
        fresh.setText("");
        button.performClick();
        assertEquals(change.getString(R.string.err_required), ((TextInputLayout) change.findViewById(R.id.change_password_new_password_container)).getError().toString());
        fresh.setText("New-Pass-88!");
        button.performClick();
        assertTrue(change.findViewById(R.id.change_password_step2).isShown());
        TextView confirm = change.findViewById(R.id.change_password_confirm_password);
        confirm.setText("New-Pass-88!");
        ((TextView) change.findViewById(R.id.change_password_password_hint)).setText("new hint");
        change.onBackPressed();
        fresh.setText("New-Pass-77!");
        button.performClick();
        button.performClick();
        assertEquals(change.getString(R.string.err_password_match), String.valueOf(((TextInputLayout) change.findViewById(R.id.change_password_confirm_password_container)).getError()));
        assertTrue(button.isEnabled());
        assertFalse(change.isFinishing());
        confirm.setText("New-Pass-77!");
        button.performClick();
        waitFor(change::isFinishing);

        assertEquals(1, unlock(PASSWORD).getInt("FAILED_UNLOCK_TRIES", 0));
        assertEquals(0, unlock("New-Pass-77!").getInt("FAILED_UNLOCK_TRIES", 0));
        assertNotNull(shadowOf(change).getNextStartedActivity());
        assertEquals(dataKey, Util.getHeuristicsPrefix(app()));
        ParseUser.logOut();
        assertEquals(email, ParseUser.logIn(email, "New-Pass-77!").getUsername());
    }

    @Test
    public void aPasswordChangeTheLostServerDidNotSaveLeavesTheOldPasswordUnlocking() throws Exception {
        signUp();
        String dataKey = Util.getHeuristicsPrefix(app());
        SettingsChangePasswordActivity change = Robolectric.buildActivity(SettingsChangePasswordActivity.class).setup().get();
        ((TextView) change.findViewById(R.id.change_password_current_password)).setText(PASSWORD);
        ((TextView) change.findViewById(R.id.change_password_new_password)).setText("New-Pass-77!");
        View button = change.findViewById(R.id.change_password_btn);
        button.performClick();
        ((TextView) change.findViewById(R.id.change_password_confirm_password)).setText("New-Pass-77!");
        ((TextView) change.findViewById(R.id.change_password_password_hint)).setText("new hint");
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("barolo").server("http://127.0.0.1:9/parse/").maxRetries(0).build());
        button.performClick();
        waitFor(button::isEnabled);

        assertFalse(change.isFinishing());
        assertEquals(0, unlock(PASSWORD).getInt("FAILED_UNLOCK_TRIES", 0));
        assertEquals(dataKey, Util.getHeuristicsPrefix(app()));
        assertFalse(ParseUser.getCurrentUser().isDirty());
    }

    @Test
    public void browserSettingsAreKeptAndClearDataCleansOnce() throws Exception {
        signUp();
        ShadowSettings.setCanDrawOverlays(true);
        BrowserSettingsActivity browser = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        choose(browser, R.id.browser_settings_homepage, R.id.homepage_options, 2, R.id.homepage_ok_btn);
        choose(browser, R.id.browser_settings_login_assist, R.id.login_assist_options, 3, R.id.login_assist_ok_btn);
        ((CompoundButton) browser.findViewById(R.id.browser_settings_auto_submit_switch)).setChecked(true);
        browser.findViewById(R.id.browser_settings_clear_data).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("BROWSER_CLEAN_CACHE", false));

        Robolectric.buildActivity(BrowserActivity.class).setup();
        waitFor(() -> !prefs.getBoolean("BROWSER_CLEAN_CACHE", true));
        BrowserSettingsActivity again = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.browser_settings_auto_submit_switch)).isChecked());
        assertEquals(again.getResources().getStringArray(R.array.browser_login_options)[3],
                ((TextView) again.findViewById(R.id.browser_settings_login_assist_selected)).getText().toString());
        assertEquals(2, AppSettingModel.getBrowserHomepage());
    }

    @Test
    public void accountEmailChangeRefusesATakenAddressAndUpgradeStaysUnpaid() throws Exception {
        signUp();
        String taken = ParseUser.getCurrentUser().getUsername(), fresh = "moved" + System.nanoTime() + "@example.com";
        signUp();
        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        account.findViewById(R.id.edit_username_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.change_username_text);
        text.setText(taken);
        dialog.findViewById(R.id.change_username_ok_btn).performClick();
        TextInputLayout layout = dialog.findViewById(R.id.change_username_text_container);
        waitFor(() -> layout.getError() != null);
        assertEquals(account.getString(R.string.err_duplicate_email), layout.getError().toString());
        text.setText(fresh);
        dialog.findViewById(R.id.change_username_ok_btn).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(fresh, ((TextView) account.findViewById(R.id.account_settings_username)).getText().toString());
        assertEquals(fresh, ParseUser.getCurrentUser().getUsername());

        account.findViewById(R.id.account_settings_upgrade_btn).performClick();
        waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("BuyPremiumDialog") != null);
        ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("BuyPremiumDialog")).getDialog().findViewById(R.id.buy_license).performClick();
        idle();
        ParseUser.getCurrentUser().fetch();
        assertFalse(ParseUser.getCurrentUser().has("paidLevel"));
        assertTrue(((TextView) account.findViewById(R.id.account_settings_account_type)).getText().toString().startsWith(account.getString(R.string.trial_str)));
    }

    @Test
    public void syncChoiceAndBackupRowsReachTheirServices() throws Exception {
        signUp();
        CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
        SettingsSyncActivity sync = Robolectric.buildActivity(SettingsSyncActivity.class).setup().get();
        choose(sync, R.id.sync_change_btn, R.id.sync_options, 1, R.id.sync_ok_btn);
        assertEquals(Constants.SYNC_SETTING.WIFI_SYNC, AppSettingModel.getSyncSetting());
        assertTrue(sync.findViewById(R.id.sync_settings_wifi_option).isShown());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getResources().getStringArray(R.array.sync_options_strings)[1], subtitle(settings, 15));
        while (shadowOf(app()).getNextStartedService() != null) ;
        row(settings, 16).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BackupService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        drain(settings);
        row(settings, 17).itemView.performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(137, picker.requestCode);
        File backup = new File(app().getFilesDir(), "saved.msib");
        Files.write(backup.toPath(), new byte[] {1});
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("result_file_path", backup.getPath()));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.old_password)).setText(PASSWORD);
        while (shadowOf(app()).getNextStartedService() != null) ;
        ShadowDialog.getLatestDialog().findViewById(R.id.restore_password_ok_btn).performClick();
        idle();
        Intent restore = shadowOf(app()).getNextStartedService();
        assertTrue(restore.getBooleanExtra("IS_RESTORE", false));
        assertEquals(PASSWORD, restore.getStringExtra("RESTORE_PASSWORD"));
        assertEquals(backup.getPath(), restore.getStringExtra("RESTORE_FILE_PATH"));
    }

    private static void choose(Activity screen, int itemId, int listId, int entry, int okId) throws Exception {
        screen.findViewById(itemId).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        list.performItemClick(list, entry, entry);
        ShadowDialog.getLatestDialog().findViewById(okId).performClick();
        idle();
    }

    /** Types the password on the lock screen; returns the prefs after the answer. */
    private static SharedPreferences unlock(String password) throws Exception {
        SharedPreferences prefs = prefs();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        drain(lock);
        int tries = prefs.getInt("FAILED_UNLOCK_TRIES", 0);
        ((TextView) lock.findViewById(R.id.lock_password)).setText(password);
        lock.findViewById(R.id.unlock_btn).performClick();
        waitFor(() -> shadowOf(lock).peekNextStartedActivity() != null || prefs.getInt("FAILED_UNLOCK_TRIES", 0) > tries);
        return prefs;
    }
}
