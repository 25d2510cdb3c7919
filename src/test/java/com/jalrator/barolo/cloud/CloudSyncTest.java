package com.jalrator.barolo.cloud;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.*;
import com.jalrator.barolo.localdb.repo.*;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FabAdapter;
import com.jalrator.barolo.qr.KeyMainActivity;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.Util;
import com.parse.*;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cloud sync between two installs of one account through the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Before
    public void forgetEarlierQueues() throws Exception {
        // JobIntentService keeps its queues, tied to the first test's application, in a static map
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
    }

    @Test
    public void itemsMadeOnOneInstallReachAFreshInstallOfTheAccount() throws Exception {
        signUpWithCloudSync();
        String email = ParseUser.getCurrentUser().getUsername();
        LocalTypeRepo.save(Type.fromJson(json("{itemID:900, singularName:Locker, pluralName:Lockers, itemState:1, typeFields:[{fieldID:1, show:true, name:Code, type:8}]}")));
        LocalGroupRepo.saveGroup(Group.fromJson(json("{itemID:900, name:Gym, itemState:1}")));
        write(Attachment.getAttachmentPath(app(), "Scan.pdf"), "scan");
        write(CustomIcon.getFilePath(app(), "lock.png"), "icon");
        CustomIcon icon = new CustomIcon();
        icon.put("customIconFileName", "lock.png");
        icon.put("user", ParseUser.getCurrentUser());
        LocalIconRepo.saveIcon(icon);
        LocalRecordRepo.saveRecord(record(1, "Locker 12", ", attachments:[{attachmentFileName:'Scan.pdf', type:pdf}]"));
        syncFromMainScreen();

        // A fresh install: no local data, files or prefs; the key file on external storage stays
        wipeLocalDb();
        ParseUser.logOut();
        Util.deleteRecursively(new File(app().getFilesDir(), "mSecure5"));
        for (String name : new File(app().getDataDir(), "shared_prefs").list())
            app().getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.login_username)).setText(email);
        ((TextView) signIn.findViewById(R.id.login_password)).setText(PASSWORD);
        signIn.findViewById(R.id.login_btn).performClick();
        waitFor(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
        Intent keyIntent = shadowOf(signIn).getNextStartedActivityForResult().intent;
        KeyMainActivity key = Robolectric.buildActivity(KeyMainActivity.class, keyIntent).setup().get();
        waitFor(key::isFinishing);
        shadowOf(signIn).receiveResult(keyIntent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
        runQueued(new Intent().putExtra("_type", "SYNC_UPLOAD").putExtra("MANUAL_SYNC", false).putExtra("SYNC_SIGNIN", true));
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);

        assertEquals("Locker 12", find(1).getTitleName());
        assertEquals("Locker", LocalTypeRepo.fetchType(900).getSingularName());
        assertEquals("Gym", LocalGroupRepo.getGroup(900).getName());
        assertEquals("scan", read(Attachment.getAttachmentPath(app(), "Scan.pdf")));
        assertEquals("icon", read(LocalIconRepo.getAllIcons().get(0).getFilePath(app())));
        // the downloaded icon is known to the cloud already: not uploaded again
        assertEquals(1, CustomIcon.queryAll().whereEqualTo("user", ParseUser.getCurrentUser()).count());

        // the built-in types are made on sign-in: the Login record shows and saves its fields
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, new Intent().putExtra("RECORD_DETAIL_ID", 1)).setup().get();
        RecyclerView fields = detail.findViewById(R.id.detail_fields);
        waitFor(() -> fields.getChildCount() > 0);
        assertEquals("alice", ((TextView) fields.getChildAt(0).findViewById(R.id.detail_field_value)).getText().toString());
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        EditRecordActivity edit = Robolectric.buildActivity(EditRecordActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        idle(1000);
        ((TextView) edit.findViewById(R.id.edit_record_title)).setText("Locker 13");
        shadowOf(edit).clickMenuItem(R.id.action_new_record);
        waitFor(edit::isFinishing);
        assertEquals("Locker 13", find(1).getTitleName());
        MainActivity main = mainScreen();
        main.findViewById(R.id.new_record).performClick();
        idle();
        assertTrue(((FabAdapter) ((RecyclerView) main.findViewById(R.id.fab_view)).getAdapter()).items.stream().anyMatch(item -> item.iconResId == 17));
    }

    @Test
    public void aChangeAndADeletionOnTheSecondInstallReachTheFirst() throws Exception {
        signUpWithCloudSync();
        LocalRecordRepo.saveRecord(record(1, "Bank", ""));
        LocalRecordRepo.saveRecord(record(2, "Shop", ""));
        sync();
        assertTrue(LocalRecordRepo.getRecordsModifiedAfter(null).isEmpty()); // their object ids came back
        Realm realm = Realm.getDefaultInstance();
        List<LocalRecord> first = realm.copyFromRealm(realm.where(LocalRecord.class).findAll());
        String firstDate = prefs().getString("lastCloudUpdateDate", null);

        // The second install downloads everything, then changes one record and deletes the other
        wipeLocalDb();
        prefs().edit().remove("lastCloudUpdateDate").commit();
        sync();
        assertEquals("Bank", find(1).getTitleName());
        Thread.sleep(1100); // the sync dates have whole seconds
        LocalRecordRepo.saveRecord(record(1, "Bank 2", ""));
        LocalRecordRepo.permanentlyDeleteRecord(2, null);
        sync();

        // Back on the first install
        wipeLocalDb();
        realm.beginTransaction();
        first.forEach(realm::copyToRealm);
        realm.commitTransaction();
        prefs().edit().putString("lastCloudUpdateDate", firstDate).commit();
        sync();
        assertEquals("Bank 2", find(1).getTitleName());
        assertEquals(Constants.ITEM_STATES.PERMANENTLY_DELETED.value, find(2).getItemState());
    }

    @Test
    public void turningSyncOffClearsTheCloudCopyAndKeepsTheLocalData() throws Exception {
        signUpWithCloudSync();
        LocalRecordRepo.saveRecord(record(1, "Bank", ""));
        sync();
        assertEquals(1, ParseQuery.getQuery(Record.class).whereEqualTo("user", ParseUser.getCurrentUser()).count());
        pickSyncOption(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runQueued(new Intent().putExtra("_type", "CLEAR_CLOUD"));
        assertEquals(0, ParseQuery.getQuery(Record.class).whereEqualTo("user", ParseUser.getCurrentUser()).count());
        assertEquals("Bank", find(1).getTitleName());
        assertEquals(1, LocalRecordRepo.getRecordsModifiedAfter(null).size()); // uploaded again if the cloud comes back
    }

    @Test
    public void aPushFromAnotherInstallationStartsASyncButOnesOwnDoesNot() throws Exception {
        signUpWithCloudSync();
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        jobs.cancelAll();
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName());
        app().sendBroadcast(push.putExtra("com.parse.Data", new JSONObject().put("_installationId", ParseInstallation.getCurrentInstallation().getInstallationId()).toString()));
        idle();
        assertNull(jobs.getPendingJob(1987));
        app().sendBroadcast(push.putExtra("com.parse.Data", "{\"_installationId\": \"another\"}"));
        idle();
        assertNotNull(jobs.getPendingJob(1987));
    }

    @Test
    public void withoutNetworkTheSyncReportsItsError() throws Exception {
        signUpWithCloudSync();
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("barolo").server("http://127.0.0.1:9/parse/").maxRetries(0).build());
        sync();
        Intent report = shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.hasExtra("SYNC_ERR_MSG")).findFirst().get();
        assertEquals("com.jalrator.barolo.action.SYNC", report.getAction());
        assertEquals(app().getResources().getStringArray(R.array.SYNC_ERRORS)[1], report.getStringExtra("SYNC_ERR_MSG"));
    }

    /** A new account that picks Cloud in Settings → Sync. */
    private static void signUpWithCloudSync() throws Exception {
        signUp();
        pickSyncOption(0);
        assertEquals(Constants.SYNC_SETTING.CLOUD_SYNC, AppSettingModel.getSyncSetting());
    }

    /** Settings → Sync: picks the option (0 cloud ... 3 none) and presses OK. */
    private static void pickSyncOption(int option) {
        Robolectric.buildActivity(SettingsSyncActivity.class).setup().get().findViewById(R.id.sync_change_btn).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.sync_options);
        list.performItemClick(list, option, option);
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_ok_btn).performClick();
    }

    /** The main screen's sync button, once the screen knows the account syncs with the cloud. */
    private static void syncFromMainScreen() throws Exception {
        View button = mainScreen().findViewById(R.id.nav_action_sync);
        waitFor(() -> AppSettingModel.getSyncSetting() == Constants.SYNC_SETTING.CLOUD_SYNC);
        button.performClick();
        runQueuedSync();
    }

    private static void sync() {
        Util.startSync(app(), true, false);
        runQueuedSync();
    }

    /** Runs the job that was queued, with the intent Util.startSync sends. */
    private static void runQueuedSync() {
        runQueued(new Intent().putExtra("_type", "SYNC_UPLOAD").putExtra("MANUAL_SYNC", true).putExtra("SYNC_SIGNIN", false));
    }

    /** Runs the job that was queued with the given intent (the scheduler keeps the job, not its intent). */
    private static void runQueued(Intent intent) {
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(1987));
        jobs.cancel(1987);
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(intent);
    }

    private static Record record(int id, String title, String more) throws Exception {
        String data = LocalRecord.RecordUtil.encrypt(json("{recordFields:[{fieldID:2, val:alice}]}").put("title", title), Util.getHeuristicsPrefix(app()));
        return Record.fromJson(json("{itemID:" + id + ", typeID:17, groupID:1" + more + "}").put("encryptedData", data));
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text).put("modifiedDate", AppSettingModel.dateFormat.format(new Date()));
    }

    private static LocalRecord find(int id) {
        return LocalRecordRepo.findRecord(Realm.getDefaultInstance(), id);
    }

    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
