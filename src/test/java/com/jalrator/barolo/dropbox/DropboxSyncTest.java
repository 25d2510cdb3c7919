package com.jalrator.barolo.dropbox;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Dropbox link, sync and unlink against the Dropbox service stand-in. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    private static final String EMAIL = "owner@example.com";
    private static final byte[] SCAN = "scanned page".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxStandIn dropbox;
    private ActivityController<SettingsSyncActivity> settings;

    @Before
    public void setUp() throws Exception {
        dropbox = new DropboxStandIn(Uri.parse(app().getString(R.string.dropbox_api_url)).getPort(), folder.getRoot(), EMAIL);
        // The app's Dropbox singletons outlive a test's application
        Field instance = Dropbox.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DropboxClientFactory.clearClient();
        AuthActivity.result = null;

        signUp();

        // Settings: choose Dropbox in the sync picker
        CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
        settings = Robolectric.buildActivity(SettingsSyncActivity.class).setup();
        settings.get().findViewById(R.id.sync_change_btn).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.sync_options);
        list.performItemClick(list, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_ok_btn).performClick();
        assertEquals(Constants.SYNC_SETTING.DROPBOX_SYNC, AppSettingModel.getSyncSetting());
    }

    @After
    public void tearDown() {
        dropbox.stop();
    }

    @Test
    public void linkedSyncUploadsAFreshInstallDownloadsAndItsChangeComesBack() throws Exception {
        link();
        waitFor(() -> EMAIL.equals(((TextView) settings.get().findViewById(R.id.dropbox_account_email)).getText().toString()));
        String dir = "/" + ParseUser.getCurrentUser().getObjectId();
        File scan = new File(Attachment.getAttachmentPath(app(), "Scan.pdf"));
        scan.getParentFile().mkdirs();
        Files.write(scan.toPath(), SCAN);
        LocalRecordRepo.saveRecord(record("Bank", "2020-01-02T10.00.00+0000"));
        Util.startSync(app(), true, false);
        assertNotNull(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1986));
        sync();
        JSONArray records = new JSONObject(new String(Base64.decode(Files.readAllBytes(dropbox.file(dir + "/data.mssb").toPath()), Base64.DEFAULT)))
                .getJSONArray("recordsList");
        assertEquals(1, records.length());
        assertArrayEquals(SCAN, Files.readAllBytes(dropbox.file(dir + "/attachments/Scan.pdf").toPath()));
        String firstLastSync = prefs().getString("LAST_DROPBOX_SYNC_DATE", null), firstChange = prefs().getString("dropboxLastLocalChangeDate", null);

        // A fresh install of the same account: no local data, no sync dates, not linked yet
        wipeLocalDb();
        scan.delete();
        prefs().edit().remove("LAST_DROPBOX_SYNC_DATE").remove("dropboxLastLocalChangeDate").remove("ACCESS_TOKEN").commit();
        DropboxClientFactory.clearClient();
        AuthActivity.result = null;
        settings = Robolectric.buildActivity(SettingsSyncActivity.class).setup();
        link();
        sync();
        assertEquals("Bank", title());
        assertArrayEquals(SCAN, Files.readAllBytes(scan.toPath()));

        // It changes the record (dates have whole seconds) and syncs it up
        Thread.sleep(1100);
        LocalRecordRepo.saveRecord(record("Bank 2", "2020-01-03T10.00.00+0000"));
        sync();

        // Back on the first install, which holds the old record and its own sync dates
        wipeLocalDb();
        LocalRecordRepo.saveRecord(record("Bank", "2020-01-02T10.00.00+0000"));
        prefs().edit().putString("LAST_DROPBOX_SYNC_DATE", firstLastSync).putString("dropboxLastLocalChangeDate", firstChange).commit();
        sync();
        assertEquals("Bank 2", title());
    }

    @Test
    public void unlinkRevokesAndForgetsTheToken() throws Exception {
        String token = link();
        settings.get().findViewById(R.id.dropbox_link_btn).performClick();
        waitFor(() -> !prefs().contains("ACCESS_TOKEN"));
        assertFalse(dropbox.accepts(token));
        settings.pause().resume();
        assertFalse(Dropbox.getInstance().isLinked());
        assertEquals(app().getString(R.string.link_dropbox_account), ((TextView) settings.get().findViewById(R.id.dropbox_link_btn)).getText().toString());
    }

    /** The settings' link button, then the sign-in as Android hands it along; returns the stored token. */
    private String link() throws Exception {
        while (shadowOf(settings.get()).getNextStartedActivity() != null) ;
        settings.get().findViewById(R.id.dropbox_link_btn).performClick();
        ActivityController<? extends Activity> auth = open(shadowOf(settings.get()).getNextStartedActivity());
        waitFor(() -> shadowOf(auth.get()).peekNextStartedActivity() != null);
        Activity page = open(shadowOf(auth.get()).getNextStartedActivity()).get();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        auth.newIntent(back);
        assertTrue(auth.get().isFinishing());
        settings.pause().resume();
        String token = prefs().getString("ACCESS_TOKEN", null);
        assertTrue(dropbox.accepts(token));
        return token;
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    private static void sync() {
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent().putExtra("MANUAL_SYNC", false));
    }

    private static Record record(String title, String modified) throws Exception {
        JSONObject data = new JSONObject().put("title", title).put("recordFields", new JSONArray());
        return Record.fromJson(new JSONObject().put("itemID", 1).put("typeID", 1).put("groupID", 1).put("modifiedDate", modified)
                .put("encryptedData", LocalRecord.RecordUtil.encrypt(data, Util.getHeuristicsPrefix(app())))
                .put("attachments", new JSONArray().put(new JSONObject().put("attachmentFileName", "Scan.pdf").put("type", "pdf"))));
    }

    private static String title() {
        return LocalRecordRepo.getModifiedRecords(false).get(0).getTitleName();
    }
}
