/*
 * Scans a QR code with the camera view in binding.e and returns the decoded text to the caller,
 * together with the OTP position the scanner was opened for. The position comes from saved state
 * or, taking precedence, from the launch intent; without a non-negative position the activity
 * cancels and finishes. A scan arrives through onScanQRCodeSuccess, which vibrates and calls
 * onCodeScanned. scanInProgress guards that path and makes back and home presses ignored while it
 * is set. Results and cancellations go to the parent activity when one exists, and onStart, onStop
 * and onDestroy drive the camera view.
 */
package com.jalrator.barolo.qr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.jalrator.barolo.R;

import o9.ActivityQrScanBinding;

import z8.BaseActivity;

public class OtpQRScanner extends BaseActivity implements QRCodeView.Delegate, View.OnClickListener {
    private static final String OTP_POSITION = "OTPPosition";

    ActivityQrScanBinding binding;
    MenuItem flashMenuItem;
    /**
     * True only for the duration of onCodeScanned; checked there and by the back and home
     * handlers.
     */
    private boolean scanInProgress = false;

    /**
     * The position of the OTP entry the scanned QR-code is returned for.
     */
    private int otpPosition = -1;

    /**
     * Vibrates for 200 milliseconds as feedback that a code was decoded.
     */
    private void vibrateDevice() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
    }

    /**
     * Sets the result of this activity to {@link #RESULT_CANCELED}.
     * Properly delivers the result code to the parent activity (if any)
     */
    private void setResultCanceled() {
        if (getParent() == null) {
            setResult(RESULT_CANCELED);
        } else {
            getParent().setResult(RESULT_CANCELED);
        }
    }

    /**
     * Exits the activity when a QR-code is detected.
     * @param qrCode String representing the decoded QR-code.
     */
    private void onCodeScanned(String qrCode) {
        // A second code arriving while one is being handled is dropped.
        if (scanInProgress) {
            return;
        }

        // Order matters: the view enters its busy state, the result is set and finish is
        // requested, then the menu item and progress view are restored and the flag is cleared.
        scanInProgress = true;
        beginScanning();
        returnScanResult(qrCode);
        endScanning();
        scanInProgress = false;
    }

    /**
     * Re-enables the flash menu item and hides the progress view.
     */
    private void endScanning() {
        if (flashMenuItem != null) {
            // Undoes beginScanning, which dims the icon to alpha 128 and disables the item; the
            // null check is needed because the item is null until onCreateOptionsMenu runs.
            flashMenuItem.getIcon().setAlpha(1);
            flashMenuItem.setEnabled(true);
        }
        binding.c.setVisibility(View.GONE);
    }


    private void setupToolbar() {
        W(binding.d);
        if (N() != null) {
            N().A(true);
            N().t(true);
        }
    }

    /**
     * Returns the scanned QR code to the caller and finishes.
     * @param qrCode The scanned QR code.
     */
    private void returnScanResult(String qrCode) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("QR_CODE", qrCode);
        // Keyed by the same constant used for the launch intent and the saved state, so the caller
        // can match the code to its entry.
        resultIntent.putExtra(OTP_POSITION, otpPosition);

        if (getParent() == null) {
            setResult(RESULT_OK, resultIntent);
        } else {
            getParent().setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Disables the flash menu item and shows the progress view.
     */
    private void beginScanning() {
        binding.e.c();

        if (flashMenuItem != null) {
            flashMenuItem.getIcon().setAlpha(128);
            flashMenuItem.setEnabled(false);
        }
        binding.c.setVisibility(View.VISIBLE);
        binding.e.C();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        setResultCanceled();
        finish();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrateDevice();
        onCodeScanned(result);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a scan is being handled; otherwise a cancel result is set
        // before the default back handling.
        if(scanInProgress){
            return;
        }
        setResultCanceled();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Calls the same binding.e.C() that beginScanning ends with.
        if (view.getId() == R.id.locate_key_btn) {
            binding.e.C();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        binding = ActivityQrScanBinding.c(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar();

        // The intent extra below overrides any saved value; for example, a saved 3 and an intent
        // extra of 5 leave otpPosition at 5, and with neither it stays -1.
        if (bundle != null) {
            otpPosition = bundle.getInt(OTP_POSITION, -1);
        }

        if (getIntent() != null && getIntent().hasExtra(OTP_POSITION)) {
            otpPosition = getIntent().getIntExtra(OTP_POSITION, -1);
        }

        // finish() does not leave onCreate, so the delegate below is still set on this path.
        if (otpPosition < 0) {
            setResultCanceled();
            finish();
        }

        binding.e.setDelegate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qr_camera_menu, menu);
        flashMenuItem = menu.findItem(R.id.qr_camera_flash_action);
        return true;
    }

    @Override
    protected void onDestroy() {
        binding.e.k();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.qr_camera_flash_action) {
            // The item's title serves as the flash state: "ON" switches the icon to flash, calls
            // e.c() and changes the title to "OFF", and any other title takes the opposite branch.
            // flashMenuItem is assigned in onCreateOptionsMenu, which runs before any item can be
            // selected.
            if (flashMenuItem.getTitle().equals("ON")) {
                flashMenuItem.setIcon(R.drawable.flash);
                binding.e.c();
                flashMenuItem.setTitle("OFF");
            } else {
                flashMenuItem.setIcon(R.drawable.flash_off);
                binding.e.o();
                flashMenuItem.setTitle("ON");
            }
            return true;
        } else if (menuItem.getItemId() == android.R.id.home) {
            // Home is consumed while a scan is being handled; otherwise the cancel result is set
            // and the superclass handles the navigation.
            if(scanInProgress){
                return true;
            }
            setResultCanceled();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Lets onCreate restore the position after recreation when the intent carries no such
        // extra.
        savedInstance.putInt(OTP_POSITION, otpPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.e.z();
    }

    @Override
    protected void onStop() {
        binding.e.A();
        super.onStop();
    }
}
