package com.jalrator.barolo.backup;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.*;

import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.*;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.SettingsActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.*;
import com.jalrator.barolo.util.*;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.parse.*;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.Deflater;

import okhttp3.OkHttpClient;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Backup now and Restore from the Settings screen, signed in. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    final byte[] scan = "scanned passport page, 48 bytes of image data...".getBytes();
    File backups;
    String key;
    SettingsActivity settings;

    @Before
    public void signUpAndOpenSettings() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app's singletons keep the previous test's application
        ReflectionHelpers.setStaticField(com.jalrator.barolo.backup.msib.MSIBBuilder.class, "instance", null);
        ReflectionHelpers.setStaticField(com.jalrator.barolo.backup.msim.MSIMParser.class, "instance", null);
        signUp();
        key = Util.getHeuristicsPrefix(app());
        backups = new File(Environment.getExternalStorageDirectory(), "mSecure5/backups");
        backups.mkdirs();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void backupNowWritesAnMsibThatRestoreBringsBackWithTheRightPasswordOnly() throws Exception {
        LocalGroupRepo.saveGroup(Group.fromJson(new JSONObject("{itemID:3,name:'Travel'}")));
        LocalTypeRepo.save(Type.fromJson(new JSONObject("{itemID:25,singularName:'Document',pluralName:'Documents',iconName:'ic_type_note',"
                + "typeFields:[{fieldID:1,show:true,name:'Number',type:0}]}")));
        LocalRecordRepo.saveRecord(Record.fromJson(new JSONObject("{itemID:901,typeID:25,groupID:3,attachments:[{attachmentFileName:'ms_1.encjpg',type:'image'}]}")
                .put("encryptedData", LocalRecord.RecordUtil.encrypt(new JSONObject("{title:'Passport',recordFields:[]}"), key))));
        File file = new File(Attachment.getAttachmentPath(settings, "ms_1.encjpg"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AES256Native.encryptRaw(scan, key));
        // a small custom icon, the backup's last entry
        CustomIcon icon = new CustomIcon();
        icon.put("customIconFileName", "mc_1.png");
        icon.put("user", ParseUser.getCurrentUser());
        LocalIconRepo.saveIcon(icon);
        File iconFile = new File(CustomIcon.getFilePath(settings, "mc_1.png"));
        iconFile.getParentFile().mkdirs();
        Files.write(iconFile.toPath(), "tiny icon".getBytes());
        for (int i = 0; i < 5; i++)
            assertTrue(new File(backups, "old" + i + ".msib").createNewFile() && new File(backups, "old" + i + ".msib").setLastModified(1000000L * (i + 1)));

        row(settings, 16).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService();
        assertEquals(settings.getString(R.string.backup_success_msg), ShadowToast.getTextOfLatestToast());
        // a sixth backup file: the oldest goes
        assertFalse(new File(backups, "old0.msib").exists());
        assertEquals(5, backups.list().length);
        File backup = backups.listFiles((dir, name) -> !name.startsWith("old"))[0];
        ByteBuffer msib = ByteBuffer.wrap(Files.readAllBytes(backup.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        JSONObject json = new JSONObject(new String(Base64.decode(Arrays.copyOfRange(msib.array(), 0x30, 0x30 + msib.getInt(8)), Base64.DEFAULT)));
        assertTrue(json.getJSONArray("recordsList").toString().contains("ms_1.encjpg"));
        assertTrue(json.getJSONArray("typesList").toString().contains("Document"));
        assertTrue(json.getJSONArray("groupsList").toString().contains("Travel"));
        assertTrue(new String(msib.array()).contains("ms_1.encjpg"));

        wipeLocalDb();
        file.delete();
        iconFile.delete();
        restore(backup, "wrong-one", "wrong-two");
        assertEquals(settings.getString(R.string.err_migration_authentication), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalRecordRepo.getAllRecords().isEmpty());
        typePassword(PASSWORD);
        waitFor(settings::isFinishing); // on to the main screen
        LocalRecord restored = LocalRecordRepo.getAllRecords().get(0);
        assertEquals("Passport", restored.getTitleName());
        assertEquals("ms_1.encjpg", restored.getAttachments().get(0).getAttachmentFileName());
        assertEquals("Travel", LocalGroupRepo.getGroup(3).getName());
        assertEquals("Document", LocalTypeRepo.fetchType(25).getSingularName());
        assertArrayEquals(scan, AES256Native.decryptRaw(Files.readAllBytes(file.toPath()), key));
        assertEquals("tiny icon", new String(Files.readAllBytes(iconFile.toPath())));
        assertEquals("mc_1.png", LocalIconRepo.getAllIcons().get(0).getFileName());
    }

    @Test
    public void restoreImportsAnMsimFileOnceItsPasswordIsGiven() throws Exception {
        Blowfish bf = new Blowfish(SHA256.digestHex("old-pass"));
        String fields = "<array>" + dict("ID", "<integer>1</integer>", "val", text(bf, "Beagle")) + "</array>";
        String plist = "<plist version=\"1.0\">" + dict("heuristic", text(bf, Util.COPYRIGHT_MARKER),
                "groupsList", "<array>" + dict("ID", "<integer>5</integer>", "name", "<string>Pets</string>", "modDate", "<string></string>") + "</array>",
                "typesList", "<array>" + dict("ID", "<integer>30</integer>", "name", "<string>Pet</string>", "icon", "<string>note</string>", "modDate", DATE,
                        "fields", "<array>" + dict("ID", "<integer>1</integer>", "type", "<integer>0</integer>", "name", "<string>Breed</string>",
                                "show", "<true/>", "sensitive", "<false/>") + "</array>") + "</array>",
                "recordsList", "<array>" + dict("ID", "<integer>1001</integer>", "typeID", "<integer>30</integer>", "groupID", "<integer>5</integer>",
                        "favorite", "<false/>", "description", text(bf, "Rex"), "modDate", DATE, "fields", fields, "imageContext", text(bf, "rex-photo"),
                        "attachments", "\n<array>\n<key>ms_9</key>\n</array>")
                + dict("ID", "<integer>1002</integer>", "typeID", "<integer>30</integer>", "groupID", "<integer>5</integer>",
                        "favorite", "<true/>", "description", text(bf, "Tom"), "modDate", DATE, "fields", fields) + "</array>") + "</plist>";
        Deflater deflater = new Deflater();
        deflater.setInput(plist.getBytes());
        deflater.finish();
        byte[] zipped = new byte[plist.length() + 64];
        zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
        byte[] photo = new Blowfish(SHA256.digestHex("rex-photo")).encrypt("tiny jpg".getBytes());
        int block = 12 + 4 + photo.length;
        ByteBuffer msim = ByteBuffer.allocate(24 + zipped.length + block).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, zipped.length + block).putInt(8, zipped.length).putInt(16, block);
        ((Buffer) msim).position(24);
        msim.put(zipped).putInt(4).putInt(photo.length).putInt(4 + photo.length).put("ms_9".getBytes()).put(photo);
        File file = new File(backups, "export.msim");
        Files.write(file.toPath(), msim.array());

        // an MSIM restore starts at once and asks for the password when the file has one
        restore(file);
        typePassword("old-pass");
        waitFor(settings::isFinishing); // on to the main screen
        assertEquals("Pets", LocalGroupRepo.getGroup(5).getName());
        assertEquals("Pet", LocalTypeRepo.fetchType(30).getSingularName());
        assertEquals(2, LocalRecordRepo.getAllRecords().size());
        assertEquals("Rex", title(1001));
        assertEquals("Tom", title(1002));
        byte[] stored = Files.readAllBytes(new File(Attachment.getAttachmentPath(settings, "ms_9")).toPath());
        assertEquals("tiny jpg", new String(AES256Native.decryptRaw(stored, key)));
    }

    @Test
    public void restoreWithCloudSyncFailsWhenTheUploadIsLost() throws Exception {
        row(settings, 16).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService();
        AppSettingModel.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
        // the connection drops on the restored objects' batch upload only
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("barolo").server("http://127.0.0.1:1337/parse/").maxRetries(0)
                .clientBuilder(new OkHttpClient.Builder().addInterceptor(chain -> {
                    if (chain.request().url().encodedPath().endsWith("/batch")) throw new IOException("connection lost");
                    return chain.proceed(chain.request());
                })).build());
        restore(backups.listFiles()[0], PASSWORD);
        assertEquals(settings.getString(R.string.err_restore_failed), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("lastCloudUpdateDate", null));
    }

    static final String DATE = "<string>2024-01-31T13.05.00+0000</string>";

    private static String dict(String... entries) {
        StringBuilder xml = new StringBuilder("<dict>");
        for (int i = 0; i < entries.length; i += 2)
            xml.append("\n<key>").append(entries[i]).append("</key>").append(entries[i + 1]);
        return xml.append("\n</dict>").toString();
    }

    private static String text(Blowfish blowfish, String value) {
        return "<string>" + Blowfish.encode(blowfish.encrypt(value.getBytes())) + "</string>";
    }

    private static String title(int id) {
        for (LocalRecord record : LocalRecordRepo.getAllRecords())
            if (record.getItemId() == id)
                return record.getTitleName();
        return null;
    }

    /** Restore row, file picker, warning, then the given passwords typed one after another. */
    private void restore(File file, String... passwords) throws Exception {
        row(settings, 17).itemView.performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(file.getName()))
                list.performItemClick(list, i, i);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (file.getName().endsWith(".msim"))
            runService();
        for (String password : passwords)
            typePassword(password);
    }

    private void typePassword(String password) throws Exception {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.old_password)).setText(password);
        dialog.findViewById(R.id.restore_password_ok_btn).performClick();
        runService();
    }

    /** Runs the service the screen started, as the system would, and lets its broadcast arrive. */
    private void runService() throws Exception {
        idle();
        Intent started;
        do started = shadowOf(app()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(BackupService.class.getName()));
        Robolectric.buildIntentService(BackupService.class, started).create().handleIntent();
        idle();
    }
}
