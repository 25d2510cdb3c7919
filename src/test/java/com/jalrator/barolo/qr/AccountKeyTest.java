package com.jalrator.barolo.qr;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.settings.activity.SettingsAccountKeyActivity;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.KeyUtil;
import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The account key: shown after sign-up, shown again in settings, asked for at sign-in on a new install. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountKeyTest {

    @Test
    public void signUpShowsKeyAndSettingsShowItAgain() throws Exception {
        String email = "key" + System.nanoTime() + "@example.com";
        DisplayKeyActivity display = Robolectric.buildActivity(DisplayKeyActivity.class, signUp(email, PASSWORD)).setup().get();
        waitFor(() -> ((ImageView) display.findViewById(R.id.qrcode_view)).getDrawable() != null);
        File png = find(app().getFilesDir(), f -> f.getName().equals(email + "_key.png"));
        assertNotNull(png); // in the app's own storage
        // a decode of the fresh image now and then gives nothing (cause not found), so it is tried again
        waitFor(() -> QRCodeDecoder.syncDecodeQRCode(png.getPath()) != null);
        assertEquals(prefs().getString("AES_REMOTE_PASSWORD", null), QRCodeDecoder.syncDecodeQRCode(png.getPath()));

        display.findViewById(R.id.qrcode_view_btn).performClick();
        assertFalse(png.exists());

        SettingsAccountKeyActivity settings = Robolectric.buildActivity(SettingsAccountKeyActivity.class).setup().get();
        waitFor(() -> ((ImageView) settings.findViewById(R.id.qr_view)).getDrawable() != null);
        assertTrue(png.exists());
    }

    @Test
    public void signInOnNewInstallAcceptsKeyFileAndRefusesWrongKey() throws Exception {
        signUp("key" + System.nanoTime() + "@example.com", PASSWORD);
        String email = ParseUser.getCurrentUser().getUsername();
        String aesKey = prefs().getString("AES_REMOTE_PASSWORD", null);
        File keyFile = find(f -> f.getParentFile().getName().equals(ParseUser.getCurrentUser().getObjectId()));
        byte[] rightKeyFile = Files.readAllBytes(keyFile.toPath());

        // New install: nobody signed in, no prefs; the key file is still on the device
        ParseUser.logOut();
        prefs().edit().clear().commit();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.login_username)).setText(email);
        ((TextView) signIn.findViewById(R.id.login_password)).setText(PASSWORD);
        signIn.findViewById(R.id.login_btn).performClick();
        waitFor(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult keyRequest = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(139, keyRequest.requestCode);

        // A key file that holds another key is refused
        prefs().edit().putString("AES_REMOTE_PASSWORD", new String(AES256Native.encryptWithPassword("other".getBytes(), PASSWORD))).commit();
        KeyUtil.writeKeyFile(signIn);
        KeyMainActivity wrong = Robolectric.buildActivity(KeyMainActivity.class, keyRequest.intent).setup().get();
        waitFor(() -> wrong.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertFalse(wrong.isFinishing());

        // The right key file gives the account's remote password back to sign-in
        Files.write(keyFile.toPath(), rightKeyFile);
        KeyMainActivity right = Robolectric.buildActivity(KeyMainActivity.class, keyRequest.intent).setup().get();
        waitFor(right::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        Intent result = shadowOf(right).getResultIntent();
        assertEquals(AES256Native.decryptWithPassword(aesKey.getBytes(), PASSWORD), result.getStringExtra("QR_CODE"));
        shadowOf(signIn).receiveResult(keyRequest.intent, Activity.RESULT_OK, result);
        assertTrue(prefs().getBoolean("QR_SETUP_COMPLETE", false));

        // The scanner checks a scanned key QR the same way
        KeyQRScanner scanner = Robolectric.buildActivity(KeyQRScanner.class, keyRequest.intent).setup().get();
        scanner.onScanQRCodeSuccess(aesKey);
        waitFor(scanner::isFinishing);
        assertEquals(result.getStringExtra("QR_CODE"), shadowOf(scanner).getResultIntent().getStringExtra("QR_CODE"));
    }

    /** The first file on external storage that matches. */
    private static File find(Predicate<File> match) {
        File found = find(Environment.getExternalStorageDirectory(), match);
        assertNotNull(found);
        return found;
    }

    private static File find(File dir, Predicate<File> match) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], match) : match.test(files[i]) ? files[i] : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
