package com.jalrator.barolo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.validator.ValidatorFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilRulesTest {

    private SharedPreferences prefs;

    /** A BaroloApplication on Robolectric's context (its onCreate, which starts the servers' clients, is not run). */
    @Before
    public void setUp() throws Exception {
        BaroloApplication app = new BaroloApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        Field instance = BaroloApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app);
        prefs = app.prefs = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        AppSettingModel.getInstance(app, "tester");
    }

    @Test
    public void freeAccountLosesProFeaturesAndSync() {
        Context context = RuntimeEnvironment.getApplication();
        Util.applyAccountType(Constants.ACCOUNT_TYPE.TRIAL, context);
        AppSettingModel.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
        assertTrue(Util.isPaidAccount());

        Util.applyAccountType(Constants.ACCOUNT_TYPE.FREE, context);
        assertFalse(Util.isPaidAccount());
        assertEquals(Constants.SYNC_SETTING.NO_SYNC, AppSettingModel.getSyncSetting());

        Util.applyAccountType(Constants.ACCOUNT_TYPE.Pro, context);
        assertTrue(Util.isPaidAccount());
    }

    @Test
    public void generatedPasswordsFollowTheChosenSets() {
        String digitsAndUpper = Util.generatePassword(46, false, true, true, false, true);
        assertEquals(46, digitsAndUpper.length());
        assertTrue(digitsAndUpper.matches("[A-Z2-9]+") && digitsAndUpper.matches(".*[A-Z].*") && digitsAndUpper.matches(".*[2-9].*"));
        assertFalse(digitsAndUpper.matches(".*[0O1I].*"));

        String all = Util.generatePassword(4, true, true, true, true, false);
        assertTrue(all.matches(".*[a-z].*") && all.matches(".*[A-Z].*") && all.matches(".*[0-9].*") && all.matches(".*[^A-Za-z0-9].*"));
        assertEquals("", Util.generatePassword(10, false, false, false, false, false));
    }

    @Test
    public void markerCheckAcceptsTheRightKeyAndRefusesAWrongOne() {
        Context context = RuntimeEnvironment.getApplication();
        prefs.edit().putString("ENCRYPTION_KEY", Util.encryptCopyrightMarker("right horse")).commit();
        assertTrue(Util.checkEncryptionKey("right horse", context));
        assertFalse(Util.checkEncryptionKey("wrong horse", context));

        // An MSIM backup's heuristic: the marker under the backup password
        String heuristic = Blowfish.encode(Util.createBlowfish("backup pw").encrypt(Util.COPYRIGHT_MARKER.getBytes()));
        assertTrue(Util.checkPassword(heuristic, "backup pw"));
        assertFalse(Util.checkPassword(heuristic, "other pw"));
    }

    @Test
    public void localKeyIsTheRemotePasswordSplit30And8() {
        String remote = Util.generatePassword(46, false, true, true, false, true);
        BaroloApplication.setPassword(SHA256.digestHex("master"));
        prefs.edit().putString("_REMOTE_PASSWORD", Blowfish.encode(BaroloApplication.getBlowfish(false).encrypt(remote.getBytes()))).commit();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(remote.substring(0, 30), Util.getHeuristicsPrefix(context));
        assertEquals(remote.substring(30, 38), Util.getHeuristicsMiddle(context));
        assertEquals(remote.substring(38), Util.getHeuristicsSuffix(context));
    }

    @Test
    public void fileNameRules() {
        assertEquals("photo.JPG", Util.getFileName("/a/b/photo.JPG"));
        assertTrue(Util.isImageName("photo.JPG"));
        assertFalse(Util.isImageName("notes.txt"));
        assertEquals("photo.png", Util.toPngName("photo.JPG"));
        assertNull(Util.toPngName("notes.txt"));
        assertEquals("archive.tar", Util.stripExtension("archive.tar.gz"));
        assertEquals(R.drawable.file_pdf, Util.getFileIcon("kit.PDF"));
        assertEquals(R.drawable.file_document, Util.getFileIcon("notes.txt"));
    }

    @Test
    public void dateAndMonthFieldsMustNameARealDay() {
        assertTrue(ValidatorFactory.getValidator(Constants.FIELD_TYPE.Date).validate("02/29/2024"));
        assertFalse(ValidatorFactory.getValidator(Constants.FIELD_TYPE.Date).validate("02/30/2024"));
        assertTrue(ValidatorFactory.getValidator(Constants.FIELD_TYPE.YearMonth).validate("12/2030"));
        assertFalse(ValidatorFactory.getValidator(Constants.FIELD_TYPE.YearMonth).validate("13/2030"));
        assertFalse(ValidatorFactory.getValidator(Constants.FIELD_TYPE.YearMonth).validate("12/30"));
    }
}
