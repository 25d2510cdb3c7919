package com.jalrator.barolo.wifi;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FastScrollRecordAdapter;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import wifipeer.WifiSyncPeer;

/** Wi-Fi sync with the desktop program stand-in (stubs/wifipeer). Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WifiSyncPeer peer;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        peer = new WifiSyncPeer(Util.getSyncPort(), folder.getRoot());
        // JobIntentService keeps the first application's job scheduler for the rest of the process
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        signUp();
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Settings: choose Wi-Fi in the sync picker; the desktop program publishes itself on the account
        CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
        SettingsSyncActivity settings = Robolectric.buildActivity(SettingsSyncActivity.class).setup().get();
        settings.findViewById(R.id.sync_change_btn).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.sync_options);
        list.performItemClick(list, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_ok_btn).performClick();
        assertEquals(Constants.SYNC_SETTING.WIFI_SYNC, AppSettingModel.getSyncSetting());
        ParseUser user = ParseUser.getCurrentUser();
        user.put("syncServerName", "Office PC");
        user.put("syncIPAddresses", "127.0.0.1");
        user.put("syncSSID", "Office");
        user.save();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
    }

    @Test
    public void syncSendsTheAppsRecordAndFilesAndTakesThePeersIntoTheList() throws Exception {
        byte[] scan = "scanned page".getBytes(), appIcon = "app icon".getBytes(), photo = "desk photo".getBytes(), deskIcon = "desk icon".getBytes();
        write(new File(Attachment.getAttachmentPath(app(), "Scan.pdf")), scan);
        write(new File(CustomIcon.getFilePath(app(), "mc_app.png")), appIcon);
        LocalRecordRepo.saveRecord(Record.fromJson(record(1, "Bank", "mc_app.png", "Scan.pdf")));
        write(peer.attachment("Photo.pdf"), photo);
        write(peer.customIcon("mc_desk.png"), deskIcon);
        peer.put("recordsList", record(2, "Desk note", "mc_desk.png", "Photo.pdf"));

        waitFor(() -> main.findViewById(R.id.sync_warning).getVisibility() == View.GONE);
        syncFromMenu();
        waitFor(() -> titles().contains("Desk note") && titles().contains("Bank"));

        assertEquals(1, peer.list("recordsList").getJSONObject(1).getInt("itemID"));
        assertArrayEquals(scan, read(peer.attachment("Scan.pdf")));
        assertArrayEquals(appIcon, read(peer.customIcon("mc_app.png")));
        assertArrayEquals(photo, read(new File(Attachment.getAttachmentPath(app(), "Photo.pdf"))));
        assertArrayEquals(deskIcon, read(new File(CustomIcon.getFilePath(app(), "mc_desk.png"))));
        String lastSync = prefs().getString("lastWifiSyncDate", null);
        assertNotNull(lastSync);

        // An automatic sync with no change on either side since stops after the date; a local change goes out
        Thread.sleep(1100);
        runSync(false);
        assertEquals(lastSync, prefs().getString("lastWifiSyncDate", null));
        LocalRecordRepo.saveRecord(Record.fromJson(record(3, "Shop", "mc_app.png", "Scan.pdf")));
        runSync(false);
        assertEquals(3, peer.list("recordsList").length());
    }

    @Test
    public void aPeerTypesSensitiveFieldStaysSensitive() throws Exception {
        peer.put("typesList", new JSONObject("{itemID:40,singularName:'Pet',pluralName:'Pets',typeFields:[{fieldID:1,show:true,sensitive:true,name:'Chip',type:0}]}"));
        syncFromMenu();
        assertTrue(LocalTypeRepo.fetchType(40).getTypeFields().get(0).sensitive);
    }

    @Test
    public void automaticSyncRunsWhenItsAlarmFires() throws Exception {
        LocalRecordRepo.saveRecord(Record.fromJson(record(1, "Bank", "mc_app.png", "Scan.pdf")));
        peer.put("recordsList", record(2, "Desk note", "mc_desk.png", "Photo.pdf"));
        SettingsSyncActivity settings = Robolectric.buildActivity(SettingsSyncActivity.class).setup().get();
        CompoundButton autoSync = settings.findViewById(R.id.sync_settings_wifi_autosync_toggle);
        waitFor(autoSync::isEnabled);
        autoSync.performClick();
        autoSync.performClick();
        assertTrue(autoSync.isChecked());

        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancelAll();
        shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        waitFor(() -> jobs.getPendingJob(1988) != null);
        runSync(false);
        waitFor(() -> titles().contains("Desk note"));
        assertEquals(2, peer.list("recordsList").length());
    }

    @Test
    public void peerRefusalsShowTheirMessages() throws Exception {
        String[][] cases = {{"unauthorized", main.getString(R.string.wifi_err_msg_unauth)}, {"incorrectAccountKey", main.getString(R.string.wifi_err_msg_badkey)}};
        for (String[] refusal : cases) {
            peer.errorReply = refusal[0];
            syncFromMenu();
            waitFor(() -> refusal[1].equals(snackbarText()));
            main.findViewById(android.support.design.R.id.snackbar_action).performClick();
            // past the screen's retitling of its sync snackbar, 2 s after a sync starts
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    @Test
    public void peerDownShowsNotReachable() throws Exception {
        peer.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView warning = main.findViewById(R.id.sync_warning);
        waitFor(() -> warning.getVisibility() == View.VISIBLE && warning.getText().toString().equals(main.getString(R.string.wifi_not_reachable)));

        SettingsSyncActivity settings = Robolectric.buildActivity(SettingsSyncActivity.class).setup().get();
        TextView ip = settings.findViewById(R.id.sync_settings_wifi_server_ip);
        assertEquals("Office PC", ((TextView) settings.findViewById(R.id.sync_settings_wifi_server_name)).getText().toString());
        waitFor(() -> ip.getCurrentTextColor() == settings.getResources().getColor(R.color.otherYellowColor));
    }

    @Test
    public void peerHangingUpMidSyncEndsTheSyncWithAnError() throws Exception {
        peer.stop();
        idle(); // the port is freed once the peer's accept has returned
        try (ServerSocket hangUp = new ServerSocket(Util.getSyncPort(), 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket socket = hangUp.accept()) {
                        socket.getOutputStream().write("{\"mSecureSyncMessage\":\"welcome\",\"version\":1}\r\n".getBytes());
                        socket.shutdownOutput();
                        while (socket.getInputStream().read() != -1) ;
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            answer.setDaemon(true);
            answer.start();
            SyncService service = Robolectric.buildService(SyncService.class).create().get();
            Thread sync = new Thread(() -> service.onHandleWork(new Intent().putExtra("MANUAL_SYNC", true)));
            sync.setDaemon(true);
            sync.start();
            sync.join(15000);
            assertFalse("the sync still runs", sync.isAlive());
        }
        assertNull(prefs().getString("lastWifiSyncDate", null));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> main.getString(R.string.wifi_sync_err_failed).equals(i.getStringExtra("SYNC_ERR_MSG"))));
    }

    /** The menu's sync item checks the peer is reachable and enqueues the sync job, which the host then runs. */
    private void syncFromMenu() throws Exception {
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancelAll();
        main.findViewById(R.id.nav_action_sync).performClick();
        waitFor(() -> jobs.getPendingJob(1988) != null);
        runSync(true);
    }

    private static void runSync(boolean manual) {
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent().putExtra("MANUAL_SYNC", manual));
    }

    private static JSONObject record(int id, String title, String icon, String attachment) throws Exception {
        JSONObject data = new JSONObject().put("title", title).put("recordFields", new JSONArray());
        return new JSONObject().put("itemID", id).put("typeID", 1).put("groupID", 1).put("modifiedDate", "2020-01-02T10.00.00+0000").put("iconName", icon)
                .put("encryptedData", LocalRecord.RecordUtil.encrypt(data, Util.getHeuristicsPrefix(app())))
                .put("attachments", new JSONArray().put(new JSONObject().put("attachmentFileName", attachment).put("type", "pdf")));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        FastScrollRecordAdapter adapter = (FastScrollRecordAdapter) ((RecyclerView) main.findViewById(R.id.records_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).record != null)
                titles.add(adapter.getItem(i).record.getTitleName());
        return titles;
    }

    private String snackbarText() {
        TextView text = main.findViewById(android.support.design.R.id.snackbar_text);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
