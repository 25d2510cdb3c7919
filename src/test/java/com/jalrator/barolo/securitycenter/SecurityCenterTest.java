package com.jalrator.barolo.securitycenter;

import static com.jalrator.barolo.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.securitycenter.adapter.SecurityMessageAdapter;
import com.jalrator.barolo.settings.Constants.ACCOUNT_TYPE;
import com.jalrator.barolo.settings.Constants.Pro_Feature;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Security center and the main screen's badge over saved logins. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCenterTest {

    private static final String SHARED = "Gx7#pL2$wQ9!mZ4&";

    @Test
    public void tabsListWeakSharedAndOldPasswordsAndIgnoringOneTakesItOut() throws Exception {
        signUp();
        save(1, "Mail", "password", 10);
        save(2, "Shop", SHARED, 10);
        save(3, "Forum", SHARED, 10);
        save(4, "Bank", "Vb8@nK3%tR6^yH1*", 200);
        endTrial();

        MainActivity free = mainScreen();
        waitFor(() -> AppSettingModel.getAccountType() == ACCOUNT_TYPE.FREE);
        free.findViewById(R.id.nav_action_security).performClick();
        idle(500);
        String proWarning = String.format(free.getString(R.string.pro_feature_msg), free.getResources().getStringArray(R.array.pro_feature_names)[Pro_Feature.security_center.ordinal()]);
        assertEquals(proWarning, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(started(free, SecurityCenterActivity.class));

        makePaid();
        MainActivity main = mainScreen();
        waitFor(() -> Util.isPaidAccount() && "4".equals(text(main, R.id.nav_security_center_count)));
        main.findViewById(R.id.nav_action_security).performClick();
        idle(500);
        SecurityCenterActivity center = Robolectric.buildActivity(SecurityCenterActivity.class, started(main, SecurityCenterActivity.class).intent).setup().get();
        waitFor(() -> !groups(center, 0).isEmpty() && !groups(center, 1).isEmpty() && !groups(center, 2).isEmpty());
        assertEquals(asList("1", "2", "1"), tabs(center));
        assertEquals(asList("Very weak (1): [Mail]", "Ignored: []"), groups(center, 0));
        assertEquals(asList(SHARED + " (2): [Forum, Shop]", "Ignored: []"), groups(center, 1));
        assertEquals(asList("Older than 6 months (1): [Bank]", "Ignored: []"), groups(center, 2));

        RecyclerView weak = center.tabFragments.get(0).getView().findViewById(R.id.security_tab_records);
        weak.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.security_message_ignore_btn).performClick();
        waitFor(() -> groups(center, 0).equals(asList("Ignored (1): [Mail]")));
        assertEquals(asList("0", "2", "1"), tabs(center));
        waitFor(() -> "3".equals(text(main, R.id.nav_security_center_count)));
    }

    @Test
    public void countsLeaveOutIgnoredDeletedAndRecentPasswords() throws Exception {
        signUp();
        save(1, "Mail", "password", 10);
        save(2, "Shop", SHARED, 10);
        save(3, "Forum", SHARED, 10);
        save(4, "Club", SHARED, 10);
        save(5, "Bank", "Vb8@nK3%tR6^yH1*", 91);
        save(6, "Gym", "Vb8@nK3%tR6^yH1-", 89);
        assertArrayEquals(new int[]{1, 3, 1}, count(LocalRecordRepo.getAllRecords()));

        ILocalRecordRepo.OnChangeRecordCallback changed = new ILocalRecordRepo.OnChangeRecordCallback() {
            public void onRecordChanged() { }
            public void onRecordChangeFailed(String errorMessage) { throw new AssertionError(errorMessage); }
        };
        LocalRecordRepo.toggleRecordIgnored(4, changed);
        LocalRecordRepo.toggleRecordIgnored(5, changed);
        LocalRecordRepo.deleteRecord(1, new ILocalRecordRepo.OnDeleteRecordCallback() {
            public void onRecordDeleted() { }
            public void onRecordDeleteFailed(String errorMessage) { throw new AssertionError(errorMessage); }
        });
        assertArrayEquals(new int[]{0, 2, 0}, count(LocalRecordRepo.getAllRecords()));
        assertArrayEquals(new int[]{0, 0, 0}, count(new ArrayList<LocalRecord>()));
    }

    @Test
    public void changePasswordOpensTheSiteAndAnUnchangedPasswordLeadsToTheEditor() throws Exception {
        signUp();
        save(2, "Shop", SHARED, 10);
        save(3, "Forum", SHARED, 10);
        SecurityCenterActivity center = Robolectric.buildActivity(SecurityCenterActivity.class, new Intent().putExtra("1", 2)).setup().get();
        waitFor(() -> groups(center, 1).size() == 2);
        RecyclerView shared = center.tabFragments.get(1).getView().findViewById(R.id.security_tab_records);
        shared.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.security_message_change_password_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.change_password_warning_continue_btn).performClick();
        IntentForResult browser = started(center, BrowserActivity.class);
        assertEquals(141, browser.requestCode);
        assertEquals("https://shop.example/", browser.intent.getStringExtra("OPEN_BROWSER_URL"));
        assertEquals(2, browser.intent.getIntExtra("OPEN_BROWSER_RECORDID", -1));

        shadowOf(center).receiveResult(browser.intent, Activity.RESULT_OK, null);
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        IntentForResult edit = started(center, EditRecordActivity.class);
        assertEquals(130, edit.requestCode);
        assertEquals(2, edit.intent.getIntExtra("RECORD_ID", -1));
        assertTrue(center.isFinishing());
    }

    /** Writes paidLevel 2 on the signed-in user through the server with the master key. */
    private static void makePaid() throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(app().getString(R.string.parse_server_url) + "/users/" + ParseUser.getCurrentUser().getObjectId()).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Parse-Application-Id", app().getString(R.string.parse_app_id));
        put.setRequestProperty("X-Parse-Master-Key", System.getenv().getOrDefault("PARSE_MASTER_KEY", "barolo-master-key"));
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"paidLevel\":2}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
    }

    private static int[] count(List<LocalRecord> records) {
        Map<Integer, LocalType> types = new HashMap<>();
        for (LocalType type : LocalTypeRepo.getTypes(true))
            types.put(type.getItemId(), type);
        int[] counts = {-1, -1, -1};
        new CountSecurityIssuesRunnable(app(), records, types, (weak, reused, old) -> {
            counts[0] = weak;
            counts[1] = reused;
            counts[2] = old;
        }).run();
        return counts;
    }

    /** A login (type 17) whose password changed daysAgo days ago (less a minute). */
    private static void save(int id, String title, String password, int daysAgo) throws Exception {
        JSONObject data = new JSONObject().put("title", title).put("recordFields", new JSONArray()
                .put(new JSONObject().put("fieldID", 1).put("val", "https://" + title.toLowerCase() + ".example/"))
                .put(new JSONObject().put("fieldID", 3).put("val", password)));
        Record record = Record.fromJson(new JSONObject().put("itemID", id).put("typeID", 17).put("groupID", 0).put("itemState", 1)
                .put("encryptedData", LocalRecord.RecordUtil.encrypt(data, Util.getHeuristicsPrefix(app()))));
        record.put("user", ParseUser.getCurrentUser());
        record.setPasswordChangedDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) + 60000));
        LocalRecordRepo.saveRecord(record);
    }

    private static List<String> tabs(SecurityCenterActivity center) {
        List<String> counts = new ArrayList<>();
        TabLayout tabs = center.findViewById(R.id.security_center_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            counts.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.security_category_count)).getText().toString());
        return counts;
    }

    /** The tab's groups as "title: [record titles]". */
    private static List<String> groups(SecurityCenterActivity center, int tab) {
        List<String> groups = new ArrayList<>();
        RecyclerView list = center.tabFragments.get(tab) == null || center.tabFragments.get(tab).getView() == null ? null
                : (RecyclerView) center.tabFragments.get(tab).getView().findViewById(R.id.security_tab_records);
        if (list == null || list.getAdapter() == null)
            return groups;
        for (Object item : ((SecurityMessageAdapter) list.getAdapter()).getParentItemList()) {
            List<String> titles = new ArrayList<>();
            for (LocalRecord record : ((RecordParent) item).records)
                titles.add(record.getTitleName());
            groups.add(((RecordParent) item).title + ": " + titles);
        }
        return groups;
    }

    /** The next activity that activity started with the given class, or null. */
    private static IntentForResult started(Activity activity, Class<?> screen) {
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName()))
                return next;
        return null;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
