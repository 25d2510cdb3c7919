package com.jalrator.barolo.localdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalGroupRepo;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.migration.BaroloRealmMigration;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Records, types and groups through the repos the screens use, and the Realm migration. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {

    private static final String LOGIN_FIELDS = "[{fieldID:1, show:false, name:'URL', type:2}, {fieldID:2, show:false, name:'User', type:7},"
            + " {fieldID:3, show:false, name:'Password', type:8}]";
    private String key;

    @Before
    public void signUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String remotePassword = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJ";
        app.getSharedPreferences("PREFS", 0).edit().putString("SHA256PASSWORD", "hash")
                .putString("_REMOTE_PASSWORD", Blowfish.encode(new Blowfish("hash").encrypt(remotePassword.getBytes()))).commit();
        BaroloApplication.getBlowfish(true);
        key = Util.getHeuristicsPrefix(app);
        ParseUser user = new ParseUser();
        user.setUsername("db" + System.nanoTime() + "@example.com");
        user.setPassword("Db-Test-42!");
        user.signUp();
    }

    private Record record(int id, String title, String modified) throws Exception {
        JSONObject data = new JSONObject().put("title", title).put("recordFields", new JSONArray()
                .put(new JSONObject().put("fieldID", 1).put("val", "bank.example"))
                .put(new JSONObject().put("fieldID", 2).put("val", "alice"))
                .put(new JSONObject().put("fieldID", 3).put("val", "s3cret")));
        return Record.fromJson(new JSONObject().put("itemID", id).put("typeID", 17).put("groupID", 1)
                .put("modifiedDate", modified).put("encryptedData", LocalRecord.RecordUtil.encrypt(data, key)));
    }

    private static Type type(String name, int state, String modified) throws Exception {
        return Type.fromJson(new JSONObject().put("itemID", 17).put("singularName", name).put("pluralName", name + "s")
                .put("itemState", state).put("modifiedDate", modified).put("typeFields", new JSONArray(LOGIN_FIELDS)));
    }

    private static Group group(String name, int state, String modified) throws Exception {
        return Group.fromJson(new JSONObject().put("itemID", 5).put("name", name).put("itemState", state).put("modifiedDate", modified));
    }

    private static LocalRecord load(int id) {
        LocalRecord[] found = new LocalRecord[1];
        LocalRecordRepo.getRecordById(id, new ILocalRecordRepo.OnGetRecordByIdCallback() {
            public void onRecordLoaded(LocalRecord record) { found[0] = record; }
            public void onRecordLoadFailed(String errorMessage) { }
        });
        return found[0];
    }

    @Test
    public void recordIsSavedUpdatedDeletedAndRestored() throws Exception {
        LocalTypeRepo.save(type("Login", 1, "2020-01-01T10.00.00+0000"));
        LocalRecordRepo.saveRecord(record(7, "Bank", "2020-01-02T10.00.00+0000"));
        LocalRecord saved = load(7);
        assertEquals("Bank", saved.getTitleName());
        assertTrue(LocalRecord.RecordUtil.decrypt(saved.getEncryptedData(), key).contains("\"alice\""));
        assertEquals(1, LocalRecordRepo.getLoginRecords().size());

        LocalRecordRepo.saveRecord(record(7, "Bank 2", "2020-01-03T10.00.00+0000"));
        LocalRecordRepo.saveRecord(record(7, "Older", "2020-01-01T10.00.00+0000"));
        assertEquals("Bank 2", load(7).getTitleName());

        ILocalRecordRepo.OnChangeRecordCallback changed = new ILocalRecordRepo.OnChangeRecordCallback() {
            public void onRecordChanged() { }
            public void onRecordChangeFailed(String errorMessage) { }
        };
        LocalRecordRepo.toggleFavorite(7, changed);
        assertTrue(load(7).isFavorite() && !load(7).isIgnored());
        LocalRecordRepo.toggleRecordIgnored(7, changed);
        assertTrue(load(7).isIgnored());

        LocalRecordRepo.deleteRecord(7, new ILocalRecordRepo.OnDeleteRecordCallback() {
            public void onRecordDeleted() { }
            public void onRecordDeleteFailed(String errorMessage) { }
        });
        assertEquals(0, LocalRecordRepo.getActiveRecordCount());
        List<LocalRecord> deleted = new ArrayList<>();
        LocalRecordRepo.getDeletedRecords(deleted::addAll);
        assertEquals(1, deleted.size());
        LocalRecordRepo.restoreRecord(7, null);
        assertEquals(1, LocalRecordRepo.getActiveRecordCount());
    }

    @Test
    public void typeInUseCannotBeDeletedAndComesBackFromSync() throws Exception {
        LocalTypeRepo.save(type("Login", 1, "2020-01-01T10.00.00+0000"));
        LocalTypeRepo.save(type("Web login", 1, "2020-01-02T10.00.00+0000"));
        LocalType saved = LocalTypeRepo.fetchType(17);
        assertEquals("Web login", saved.getSingularName());
        assertEquals(3, saved.getTypeFields().size());

        LocalRecordRepo.saveRecord(record(7, "Bank", "2020-01-02T10.00.00+0000"));
        List<String> outcome = new ArrayList<>();
        ILocalTypeRepo.OnDeleteTypeCallback callback = new ILocalTypeRepo.OnDeleteTypeCallback() {
            public void onTypeDeleted() { outcome.add("deleted"); }
            public void onTypeDeleteFailed(String errorMessage) { outcome.add(errorMessage); }
        };
        LocalTypeRepo.deleteType(17, callback);
        LocalRecordRepo.permanentlyDeleteRecord(7, null);
        LocalTypeRepo.deleteType(17, callback);
        assertEquals("[Some records are using this type, deleted]", outcome.toString());
        assertTrue(LocalTypeRepo.getTypes(true).isEmpty());

        LocalTypeRepo.save(type("Login", 1, "2100-01-01T10.00.00+0000"));
        assertEquals("Login", LocalTypeRepo.getTypes(true).get(0).getSingularName());
    }

    @Test
    public void groupIsRenamedDeletedAndComesBackFromSync() throws Exception {
        LocalGroupRepo.saveGroup(group("Work", 1, "2020-01-01T10.00.00+0000"));
        LocalGroupRepo.saveGroup(group("Office", 1, "2020-01-02T10.00.00+0000"));
        assertEquals("Office", LocalGroupRepo.getGroup(5).getName());

        LocalGroupRepo.deleteGroup(5, new ILocalGroupRepo.OnDeleteGroupCallback() {
            public void onGroupDeleted() { }
            public void onGroupNotFound() { }
        });
        assertTrue(LocalGroupRepo.getActiveGroups().isEmpty());
        assertEquals(Constants.ITEM_STATES.PERMANENTLY_DELETED.value, LocalGroupRepo.getGroup(5).getItemState());

        LocalGroupRepo.saveGroup(group("Office", 1, "2100-01-01T10.00.00+0000"));
        assertEquals(1, LocalGroupRepo.getActiveGroups().size());
    }

    @Test
    public void anotherAccountsChangesAreNotUploaded() throws Exception {
        LocalTypeRepo.save(type("Login", 1, "2020-01-01T10.00.00+0000"));
        LocalGroupRepo.saveGroup(group("Work", 1, "2020-01-01T10.00.00+0000"));
        LocalRecordRepo.saveRecord(record(7, "Bank", "2020-01-02T10.00.00+0000"));
        Date since = new Date(0);
        assertEquals("[1, 1, 1]", toUpload(since));
        ParseUser.logOut();
        signUp();
        assertEquals("[0, 0, 0]", toUpload(since));
    }

    private static String toUpload(Date since) {
        return "[" + LocalRecordRepo.getRecordsModifiedAfter(since).size() + ", " + LocalTypeRepo.getTypesModifiedSince(since).size()
                + ", " + LocalGroupRepo.getGroupsModifiedSince(since).size() + "]";
    }

    @Test
    public void migrationFillsTheFieldsAVersionZeroFileLacks() throws Exception {
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(0).build());
        LocalTypeRepo.save(type("Login", 1, "2020-01-01T10.00.00+0000"));
        LocalRecordRepo.saveRecord(record(7, "Bank", "2020-01-02T10.00.00+0000"));

        // A version 0 file has none of the fields later versions added.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(5).migration((realm, oldVersion, newVersion) -> {
            RealmObjectSchema records = realm.getSchema().get("LocalRecord");
            for (String field : new String[] {"searchTerms", "isLogin", "isCreditCard", "hasPassword", "titleName"})
                records.removeField(field);
            new BaroloRealmMigration().migrate(realm, oldVersion, newVersion);
        }).build());

        LocalRecord migrated = load(7);
        assertEquals("Bank", migrated.getTitleName());
        assertEquals(1, LocalRecordRepo.getLoginRecords().size());
        assertTrue(LocalTypeRepo.fetchType(17).getTypeFields().get(0).show);
    }

    @Test
    public void rawCipherNamesSayWhatTheyDo() {
        byte[] plain = "attachment bytes".getBytes();
        byte[] encrypted = AES256Native.encryptRaw(plain, key);
        assertFalse(new String(encrypted).contains("attachment"));
        assertArrayEquals(plain, AES256Native.decryptRaw(encrypted, key));
        assertEquals(Constants.SORT_ORDER.RECENT, Constants.SORT_ORDER.sortOrderFromValue(Constants.SORT_ORDER.RECENT.value));
    }
}
