package com.jalrator.barolo.qr;

import android.Manifest;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.backup.msib.MSIBParser;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.KeyUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.parse.ParseUser;

import java.io.File;
import java.util.regex.Pattern;

import com.nbsp.materialfilepicker.MaterialFilePicker;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import net.hockeyapp.android.metrics.MetricsManager;

public class KeyMainActivity extends RootCompatActivity implements View.OnClickListener {


    @BindView(R.id.qr_main_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.locate_key_btn)
    CustomAppCompatButton mLocalKeyBtn;

    @BindView(R.id.scan_key_btn)
    CustomAppCompatButton mScanKeyBtn;

    @BindView(R.id.loading_view)
    LinearLayout mLoadingView;

    @BindView(R.id.display_key_more_info_btn)
    CustomAppCompatTextView mNeedHelpBtn;

    /**
     * Password used to decrypt every candidate key. It comes from saved state or from the
     * launching intent, and the screen cancels itself if neither supplies it.
     */
    String qrRamz = null;

    /**
     * Private TEMP_PREFS store whose AES_REMOTE_PASSWORD entry holds an encrypted key. The whole
     * store is cleared once a key is accepted.
     */
    SharedPreferences prefs;

    /**
     * Asks the Android backup service to restore app data when the preference holds no usable key.
     */
    BackupManager backupManager;

    public static final Object PREFS_LOCK = new Object();

    /**
     * Set from the picker result before any validator task starts, because the background
     * validators read this field and not their input argument.
     */
    private String selectedFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_key_main);
        ButterKnife.bind(this);
        // Prefs must be open before any branch below reads AES_REMOTE_PASSWORD.
        prefs = getSharedPreferences("TEMP_PREFS", Context.MODE_PRIVATE);
        backupManager = new BackupManager(this);
        this.setSupportActionBar(mToolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setHomeButtonEnabled(false);
        this.getSupportActionBar().setTitle("");

        if (savedInstanceState != null) {
            qrRamz = savedInstanceState.getString("QR_CODE_RAMZ", null);
        }

        // The intent extra is read second, so it overrides a value restored from saved state.
        if (this.getIntent() != null && this.getIntent().hasExtra("QR_CODE_RAMZ")) {
            qrRamz = this.getIntent().getStringExtra("QR_CODE_RAMZ");
        }

        // Without qrRamz nothing can be decrypted, so the screen reports RESULT_CANCELED and ends
        // before any listeners or tasks are set up.
        if (qrRamz == null) {
            cancelWithResult();
            finish();
            return;
        }

        mLocalKeyBtn.setOnClickListener(this);

        mScanKeyBtn.setOnClickListener(this);

        mNeedHelpBtn.setOnClickListener(this);

        // The scan button is dimmed to 20% opacity and disabled on devices without a camera.
        if (!Util.hasCamera(this)) {
            mScanKeyBtn.setEnabled(false);
            mScanKeyBtn.setAlpha(.2f);
        } else {
            mScanKeyBtn.setEnabled(true);
            mScanKeyBtn.setAlpha(1f);
        }

        // Assumes a signed-in Parse user: a null current user would throw here. The key file path
        // is built from the external storage root, a fixed folder and the user's objectId.
        final String userId = ParseUser.getCurrentUser().getObjectId();
        final String startPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5";
        final String keyFilePath = startPath + "/" + userId + "/mSecure.msecurekey";

        // First choice is a key file already at the per-user path. Any exception makes this
        // validator return null rather than a marker. It passes triedBackup=true and
        // restoreBackup=false, so a failure leads on to a backup restore instead of an error
        // dialog.
        if (Util.fileExists(keyFilePath)) {
            showLoading();
            new KeyCheckTask(new KeyValidator() {
                @Override
                public String validate(String input) {
                    String output = null;
                    try {
                        String content = KeyUtil.readKeyFile(keyFilePath);
                        if (TextUtils.isEmpty(content)) {
                            return "barolo.key_empty";
                        }
                        // The key file content is decrypted with qrRamz. The output is only a
                        // candidate key until it decrypts the heuristics field to the expected
                        // marker.
                        output = AES256Native.decryptWithPassword(content.getBytes(), qrRamz);
                        // A missing heuristics field or a decryption error ends in the catch below
                        // and gives null.
                        String decryptHeuristicsText = AES256Native.decryptWithPassword(ParseUser.getCurrentUser().getString("heuristics").getBytes(), output);
                        if (!decryptHeuristicsText.equals(Util.COPYRIGHT_MARKER))
                            output = null;
                    } catch (Exception e) {
                        return null;
                    }
                    return output;
                }

                @Override
                public void onResult(String result) {
                    showAuthResult(result, true, false);
                }
            }, keyFilePath).execute();

        } else {
            // Second choice is the key stored in preferences. validateKey reports with both flags
            // true, so a failure here starts no further restore and shows no dialog.
            if (prefs.contains("AES_REMOTE_PASSWORD")) {
                showLoading();
                validateKey(prefs.getString("AES_REMOTE_PASSWORD", null));
            } else {
                // Third choice is to request a restore and then read the preference, whatever
                // error code comes back. If no key was restored, the null text becomes the
                // "barolo.empty" marker in validateKey.
                backupManager.requestRestore(new RestoreObserver() {
                    @Override
                    public void restoreFinished(int error) {
                        showLoading();
                        String keyText = prefs.getString("AES_REMOTE_PASSWORD", null);
                        validateKey(keyText);
                    }
                });
            }
        }
    }

    /**
     * Checks an encrypted key string from preferences. Null or empty text gives "barolo.empty". An
     * exception or a marker mismatch gives null, and a match gives the decrypted key. Because both
     * flags are true, showAuthResult never starts another restore from this path, so restores
     * cannot loop.
     */
    final void validateKey(final String keyText) {
        new KeyCheckTask(new KeyValidator() {
            @Override
            public String validate(String input) {
                String outKey = null;
                try {
                    if (!TextUtils.isEmpty(keyText)) {
                        outKey = AES256Native.decryptWithPassword(keyText.getBytes(), qrRamz);
                        String decryptHeuristicsText = AES256Native.decryptWithPassword(ParseUser.getCurrentUser().getString("heuristics").getBytes(), outKey);
                        if (!decryptHeuristicsText.equals(Util.COPYRIGHT_MARKER))
                            outKey = null;
                    } else {
                        outKey = "barolo.empty";
                    }
                } catch (Exception e) {
                    return null;
                }
                return outKey;
            }

            @Override
            public void onResult(String result) {
                showAuthResult(result, true, true);
            }
        }, keyText).execute();
    }


    /**
     * Dims and disables the key buttons and shows the loading view while a check runs.
     * showAuthResult undoes each of these settings.
     */
    final void showLoading() {
        mScanKeyBtn.setAlpha(.65f);
        mScanKeyBtn.setEnabled(false);

        mLoadingView.setAlpha(.65f);
        mLoadingView.setEnabled(false);

        mLocalKeyBtn.setAlpha(.65f);
        mLocalKeyBtn.setEnabled(false);

        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Picking a file needs READ_EXTERNAL_STORAGE. Dexter requests it, and the picker opens
        // only once the permission is granted.
        if (id == R.id.locate_key_btn) {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            openFilePicker();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial, a long snackbar explains the reason and offers a shortcut
                            // to the app's system settings.
                            final Snackbar snackbar = Snackbar.make(mRoot, R.string.rationale_wes, Snackbar.LENGTH_LONG);
                            snackbar.setActionTextColor((getResources().getColor(R.color.colorAccent)));
                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.openAppSettings();
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing lets the system permission dialog appear again without a
                            // custom rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else if (id == R.id.scan_key_btn) {
            // Scanning needs CAMERA and is handled the same way as the storage permission above.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            openQRScanner();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            final Snackbar snackbar = Snackbar.make(mRoot, R.string.rationale_camera_qr, Snackbar.LENGTH_LONG);
                            snackbar.setActionTextColor((getResources().getColor(R.color.colorAccent)));
                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Util.openAppSettings();
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else if (id == R.id.display_key_more_info_btn) {
            MetricsManager.trackEvent("WelcomeQRKeyMoreInfo");
            // The help link opens in a browser. If no app can handle ACTION_VIEW for it, a toast
            // is shown instead.
            Intent launchBarolo = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.display_key_more_info_link)));
            String err_no_browser_app_str = getString(R.string.err_missing_browser);
            if (Util.isIntentHandled(this, launchBarolo)) {
                startActivity(launchBarolo);
            } else {
                Toast.makeText(this, err_no_browser_app_str, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 137 belongs to the file picker started in openFilePicker, and 138 to
        // KeyQRScanner started in openQRScanner.
        if (resultCode == RESULT_OK && requestCode == 137 && data != null) {
            selectedFilePath = data.getStringExtra("result_file_path");
            if (selectedFilePath != null) {
                showLoading();
                // The extension decides how the encrypted key text is read: decoded from an image
                // QR code, taken from an .msib file's heuristic, or read as a key file.
                switch (Util.getFileExtension(selectedFilePath)) {
                    case "jpeg":
                    case "jpg":
                    case "png":
                        new KeyCheckTask(new KeyValidator() {
                            @Override
                            public String validate(String input) {
                                String outKey = null;
                                try {
                                    // Decodes the QR code from the image file synchronously, which
                                    // is why this runs inside the background task.
                                    String imageQRText = QRCodeDecoder.syncDecodeQRCode(selectedFilePath);
                                    if (TextUtils.isEmpty(imageQRText)) {
                                        // An image with no QR text gives the generic marker, so
                                        // showAuthResult logs the generic failure event.
                                        return "barolo.empty";
                                    }
                                    outKey = AES256Native.decryptWithPassword(imageQRText.getBytes(), qrRamz);
                                    String decryptHeuristicsText = AES256Native.decryptWithPassword(ParseUser.getCurrentUser().getString("heuristics").getBytes(), outKey);
                                    // On this manual path a wrong key becomes a marker instead of
                                    // null, so showAuthResult can log a failure event named for
                                    // the source.
                                    if (!decryptHeuristicsText.equals(Util.COPYRIGHT_MARKER))
                                        outKey = "barolo.msib_empty";
                                } catch (Exception e) {
                                    return "barolo.msib_empty";
                                }
                                return outKey;
                            }

                            @Override
                            public void onResult(String result) {
                                // triedBackup=false makes any failure log an analytics event and
                                // show the help dialog.
                                showAuthResult(result, false, false);
                            }
                        }, selectedFilePath).execute();
                        break;
                    case "msib":
                        new KeyCheckTask(new KeyValidator() {
                            @Override
                            public String validate(String input) {
                                String outKey = null;
                                try {
                                    File msibFile = new File(selectedFilePath);
                                    // The text that readHeuristic returns from the chosen .msib
                                    // file is treated as the encrypted key.
                                    String imageQRText = MSIBParser.getInstance().setSourceFile(msibFile).readHeuristic();
                                    if (TextUtils.isEmpty(imageQRText)) {
                                        return "barolo.msib_empty";
                                    }
                                    outKey = AES256Native.decryptWithPassword(imageQRText.getBytes(), qrRamz);
                                    String decryptHeuristicsText = AES256Native.decryptWithPassword(ParseUser.getCurrentUser().getString("heuristics").getBytes(), outKey);
                                    if (!decryptHeuristicsText.equals(Util.COPYRIGHT_MARKER))
                                        outKey = "barolo.msib_empty";
                                } catch (Exception e) {
                                    return "barolo.msib_empty";
                                }
                                return outKey;
                            }

                            @Override
                            public void onResult(String result) {
                                showAuthResult(result, false, false);
                            }
                        }, selectedFilePath).execute();
                        break;
                    case "msecurekey":
                        new KeyCheckTask(new KeyValidator() {
                            @Override
                            public String validate(String input) {
                                String outKey = null;
                                try {
                                    // A key file picked by hand gets the same check as the one at
                                    // startup, but every failure here maps to the key_empty
                                    // marker.
                                    String content = KeyUtil.readKeyFile(selectedFilePath);
                                    if (TextUtils.isEmpty(content)) {
                                        return "barolo.key_empty";
                                    }
                                    outKey = AES256Native.decryptWithPassword(content.getBytes(), qrRamz);
                                    String decryptHeuristicsText = AES256Native.decryptWithPassword(ParseUser.getCurrentUser().getString("heuristics").getBytes(), outKey);
                                    if (!decryptHeuristicsText.equals(Util.COPYRIGHT_MARKER))
                                        outKey = "barolo.key_empty";
                                } catch (Exception e) {
                                    return "barolo.key_empty";
                                }
                                return outKey;
                            }

                            @Override
                            public void onResult(String result) {
                                showAuthResult(result, false, false);
                            }
                        }, selectedFilePath).execute();
                        break;
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 138 && data != null) {
            // The scanner's QR_CODE value is returned unchanged. It is set on the parent activity
            // when this one is embedded.
            String rawQR = data.getStringExtra("QR_CODE");
            final Intent i = new Intent();
            i.putExtra("QR_CODE", rawQR);
            if (this.getParent() == null) {
                this.setResult(RESULT_OK, i);
            } else {
                this.getParent().setResult(RESULT_OK, i);
            }
            this.finish();
        } else {
            // Any other outcome, such as a cancelled picker or scanner, sets RESULT_CANCELED but
            // leaves the screen open for another try.
            cancelWithResult();
        }
    }


    @Override
    public void onBackPressed() {
        // The cancel result is set before the default handling finishes the activity, so the
        // caller receives RESULT_CANCELED.
        cancelWithResult();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelWithResult();
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps qrRamz across recreation so that onCreate does not cancel after a configuration
        // change or a process restore.
        if (qrRamz != null) {
            outState.putString("QR_CODE_RAMZ", qrRamz);
        }
    }

    /**
     * Sets RESULT_CANCELED on the parent activity when this one is embedded, and on itself
     * otherwise. It does not finish the activity.
     */
    private void cancelWithResult() {
        if (this.getParent() == null) {
            this.setResult(RESULT_CANCELED);
        } else {
            this.getParent().setResult(RESULT_CANCELED);
        }
    }

    // Any of the "barolo.*" markers means the key could not be read or did not match.
    private void showAuthResult(String result, boolean triedBackup, boolean restoreBackup) {
        // A result counts as a key only when it is non-null and contains none of the three marker
        // strings.
        if (result != null && !result.contains("barolo.empty") && !result.contains("barolo.key_empty") && !result.contains("barolo.msib_empty")) {
            // Clears all of TEMP_PREFS, including AES_REMOTE_PASSWORD, once a key is accepted.
            prefs.edit().clear().apply();
            MetricsManager.trackEvent("WelcomeQRKeyAuthenticationSuccess");
            final Intent i = new Intent();
            i.putExtra("QR_CODE", result);
            this.setResult(RESULT_OK, i);
            this.finish();
        } else {
            // The flags choose what happens on failure. triedBackup=true with restoreBackup=false
            // comes from the startup key file and retries through a backup restore. Both true
            // comes from validateKey and stops silently. triedBackup=false comes from a user pick
            // and reports the failure.
            if (triedBackup && !restoreBackup) {
                backupManager.requestRestore(new RestoreObserver() {
                    @Override
                    public void restoreFinished(int error) {
                        String keyText = prefs.getString("AES_REMOTE_PASSWORD", null);
                        validateKey(keyText);
                    }
                });
            } else {
                if (!triedBackup) {
                    String failureEvent = "WelcomeQRKeyAuthenticationFailure";
                    // Results other than the msib and key_empty markers, including null and
                    // "barolo.empty", keep the generic event name.
                    if (result != null) {
                        switch (result) {
                            case "barolo.msib_empty":
                                failureEvent = "WelcomeMSIBKeyAuthenticationFailure";
                                break;
                            case "barolo.key_empty":
                                failureEvent = "WelcomeMSecureKeyAuthenticationFailure";
                                break;
                        }
                        MetricsManager.trackEvent(failureEvent);
                    } else {
                        MetricsManager.trackEvent(failureEvent);
                    }
                    // The help dialog's message is formatted with the signed-in user's username.
                    Dialog invalidQRKeyDialog = Util.createHelpDialog(KeyMainActivity.this, getString(R.string.err_no_qrcode_title),
                            String.format(getString(R.string.err_no_qrcode_msg), ParseUser.getCurrentUser().getUsername()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int i) {
                                    d.dismiss();
                                }
                            });
                    invalidQRKeyDialog.show();
                }
            }
        }
        // Every outcome, including one that has just requested a restore, re-enables the controls
        // and hides the loading view.
        mScanKeyBtn.setAlpha(1f);
        mScanKeyBtn.setEnabled(true);
        mLoadingView.setAlpha(1f);
        mLoadingView.setEnabled(true);
        mLocalKeyBtn.setAlpha(1f);
        mLocalKeyBtn.setEnabled(true);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Opens the picker at the app's folder on external storage. A regex limits it to .msib, .jpg,
     * .jpeg, .png and .msecurekey names, and the choice returns to onActivityResult under request
     * code 137.
     */
    private void openFilePicker() {
        MetricsManager.trackEvent("WelcomeQRKeyImportTaken");
        String startPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/";
        String files_filter = ".*\\.(msib|jpg|jpeg|png|msecurekey)$";
        MaterialFilePicker picker = new MaterialFilePicker().withActivity(this).withRootPath(startPath).withRequestCode(137);
        picker.withFilter(Pattern.compile(files_filter));
        picker.start();
    }

    /**
     * Passes qrRamz on to KeyQRScanner. Its result comes back under request code 138.
     */
    private void openQRScanner() {
        MetricsManager.trackEvent("WelcomeQRKeyScan");
        Intent intent = new Intent(this, KeyQRScanner.class);
        intent.putExtra("QR_CODE_RAMZ", qrRamz);
        startActivityForResult(intent, 138);
    }

    // validate() runs in the background, onResult() on the UI thread.
    private interface KeyValidator {
        /**
         * Returns the decrypted key on success, otherwise null or a "barolo.*" marker. input is
         * the value given to KeyCheckTask, but the validators shown read their captured values
         * instead.
         */
        String validate(String input);

        void onResult(String result);
    }

    /**
     * Uses raw AsyncTask types, so doInBackground takes and returns Object. Being static, the task
     * holds the activity only through the callback it is given.
     */
    @SuppressWarnings("rawtypes")
    private static final class KeyCheckTask extends AsyncTask {

        private KeyValidator callback;
        private String input;

        KeyCheckTask(KeyValidator callback, String input) {
            this.callback = callback;
            this.input = input;
        }

        @Override
        protected Object doInBackground(final Object[] objects) {
            // validate runs on AsyncTask's worker thread, so it must not touch views.
            return callback.validate(input);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns only validate's String, so this cast holds. onPostExecute
            // runs on the UI thread, where showAuthResult may update views.
            final String result = (String) o;
            callback.onResult(result);
        }
    }
}
