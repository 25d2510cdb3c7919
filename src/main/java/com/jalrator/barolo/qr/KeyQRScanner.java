package com.jalrator.barolo.qr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import net.hockeyapp.android.metrics.MetricsManager;

public class KeyQRScanner extends RootCompatActivity implements QRCodeView.Delegate, View.OnClickListener {

    private static final String TAG = KeyQRScanner.class.getSimpleName();

    @BindView(R.id.zxingview)
    ZXingView mQRCodeView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.loading_view)
    FrameLayout mLoadingView;

    /**
     * Key used to decrypt the scanned text; it is written back into the saved state under the same
     * "QR_CODE_RAMZ" name the intent uses, so it survives recreation.
     */
    String encryptionKey = null;

    /**
     * Set when a scan result is accepted and cleared at the end of onPostExecute, so only one
     * check runs at a time and navigation waits for it.
     */
    boolean scanning = false;
    /**
     * Captured in onCreateOptionsMenu, so it stays null until the menu is built; the scan path
     * checks for that before touching it.
     */
    MenuItem flashItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no signed-in Parse user the screen closes before inflating anything; super.onCreate
        // must still run first, because an Activity that skips it throws.
        if (ParseUser.getCurrentUser() == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_key_qrscanner);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.qr_scan_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If we're recreated from saved instance state, load the saved encryption key
        if (savedInstanceState != null)
            encryptionKey = savedInstanceState.getString("QR_CODE_RAMZ", null);

        // A key passed in the intent extras takes precedence over the saved one
        if (getIntent() != null) {
            if (getIntent().hasExtra("QR_CODE_RAMZ"))
                encryptionKey = getIntent().getStringExtra("QR_CODE_RAMZ");
        }


        // Without a key nothing can be decrypted, so the caller receives RESULT_CANCELED.
        if (encryptionKey == null) {
            setCancelResult();
            finish();
        }

        mQRCodeView.setDelegate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qr_camera_menu, menu);
        flashItem = menu.findItem(R.id.qr_camera_flash_action);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.qr_camera_flash_action) {
            // The item's title doubles as the flash state: "ON" means the light is lit, so a tap
            // turns it off and flips the title and icon; any other title turns it on.
            if (flashItem.getTitle().equals("ON")) {
                flashItem.setIcon(R.drawable.flash);
                mQRCodeView.closeFlashlight();
                flashItem.setTitle("OFF");
            } else {
                flashItem.setIcon(R.drawable.flash_off);
                mQRCodeView.openFlashlight();
                flashItem.setTitle("ON");
            }

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // While a scan is being checked, Up is consumed and does nothing; otherwise the cancel
            // result is set and the superclass handles the item.
            if (scanning)
                return true;

            setCancelResult();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Camera and spotting start here and stop in onStop, so the camera is held only while the
        // screen is visible.
        mQRCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mQRCodeView != null) mQRCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    public final void onScanQRCodeSuccess(final String result) {
        Vibrator vibrator = (Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);

        // The decoder can report again before the background check ends; later results are dropped
        // until `scanning` is cleared.
        if (scanning)
            return;

        scanning = true;

        // The flash is forced off and the item is dimmed to half alpha and disabled for the
        // duration of the check; onPostExecute restores both.
        mQRCodeView.closeFlashlight();
        if (flashItem != null) {
            flashItem.setIcon(R.drawable.flash);
            flashItem.setTitle("OFF");
            flashItem.getIcon().setAlpha(128);
            flashItem.setEnabled(false);
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mQRCodeView.startSpot();

        // Decryption runs off the main thread; `decryptedKey` is kept in a field so onPostExecute
        // can return it.
        new AsyncTask<String, Void, Object>() {

            String decryptedKey,
                    scannedText;

            @Override
            protected Object doInBackground(String[] params) {
                scannedText = params[0];
                // The decrypted key from QR Code
                decryptedKey = AES256Native.decryptWithPassword(scannedText.getBytes(), encryptionKey);
                // The heuristics key from Parse
                String heuristicsKey = ParseUser.getCurrentUser().getString("heuristics");

                // If we haven't entered the correct encryptionKey, decryptedKey should be ""
                if (decryptedKey.equals(""))
                    return false;

                // See if we can obtain the original heuristics from our dummy
                return AES256Native.decryptWithPassword(heuristicsKey.getBytes(), decryptedKey)
                        .equals(Util.COPYRIGHT_MARKER);
            }

            @Override
            protected final void onPostExecute(Object result) {
                // doInBackground only ever returns a Boolean, either the literal false or the
                // result of equals.
                if ((Boolean) result) {
                    Intent intent = new Intent();
                    // Success reports through the parent when the screen is embedded, the same way
                    // setCancelResult does.
                    intent.putExtra("QR_CODE", decryptedKey);
                    // An embedded activity reports through its parent.
                    if (getParent() == null)
                        KeyQRScanner.this.setResult(RESULT_OK, intent);
                    else
                        KeyQRScanner.this.getParent().setResult(RESULT_OK, intent);
                    finish();

                    MetricsManager.trackEvent("WelcomeQRKeyAuthenticationSuccess");

                } else {
                    MetricsManager.trackEvent("WelcomeQRKeyAuthenticationFailure");

                    // The message is formatted with the current username; the dialog's button
                    // restarts spotting with the framing rectangle.
                    Util.createHelpDialog(KeyQRScanner.this,
                            getString(R.string.err_wrong_qrcode_title),
                            String.format(getString(R.string.err_wrong_qrcode_msg), ParseUser.getCurrentUser().getUsername()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    mQRCodeView.startSpotAndShowRect();
                                    dialog.dismiss();
                                }
                            }).show();
                }

                // This cleanup runs on both outcomes, and `scanning` is cleared last so new scan
                // results are accepted only after the UI is restored.
                if (flashItem != null) {
                    flashItem.getIcon().setAlpha(255);
                    flashItem.setEnabled(true);
                }

                mLoadingView.setVisibility(View.GONE);
                scanning = false;
            }
        }.execute(result);
    }

    @Override
    public final void onScanQRCodeOpenCameraError() {
        // If the camera cannot be opened, the caller gets RESULT_CANCELED.
        setCancelResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a check is running, matching the Up handling.
        if (scanning)
            return;

        setCancelResult();

        super.onBackPressed();
    }

    /**
     * Reports a cancel to the parent activity when there is one, otherwise to this one.
     */
    private void setCancelResult() {
        if (getParent() == null)
            setResult(RESULT_CANCELED);
        else
            getParent().setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.locate_key_btn)
            mQRCodeView.startSpot();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved only when present, and onCreate reads it back with a null default.
        if (encryptionKey != null)
            outState.putString("QR_CODE_RAMZ", encryptionKey);
    }
}
