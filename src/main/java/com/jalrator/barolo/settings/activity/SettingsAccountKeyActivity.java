/*
 * Shows the account's QR key image and lets the user have it emailed again. onCreate requests the
 * key, and loadQrCode then checks once a second until the expected file exists before loading it
 * with Picasso. The resend button sends a new request and stays locked for ten seconds. The key
 * directory is cleared on destroy, on back and on the home button.
 */
package com.jalrator.barolo.settings.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.parse.ParseUser;

import java.io.File;

import net.hockeyapp.android.metrics.MetricsManager;

public class SettingsAccountKeyActivity extends RootCompatActivity implements View.OnClickListener {

    @BindView(R.id.qr_account_settings_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.qr_view)
    AppCompatImageView mQRView;

    @BindView(R.id.qrcode_loading)
    ProgressBar mQRLoading;

    @BindView(R.id.qr_resend_btn)
    CustomAppCompatTextView mResendEmail;


    /**
     * Expected path of the key image, built in onCreate from Util.getKeyDirectory and the current
     * Parse user's username plus "_key.png", so a signed-in user is required. Each check in
     * loadQrCode tests this file.
     */
    private File keyFile = null;
    /**
     * Guards resend; it is false during the ten-second lockout after a tap.
     */
    private boolean resendAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account_key);

        ButterKnife.bind(this);

        // Setup Toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.qr_code_str);

        // Initialize key file
        keyFile = new File(Util.getKeyDirectory(), ParseUser.getCurrentUser().getUsername() + "_key.png");

        mResendEmail.setOnClickListener(this);

        // Request the key file
        Util.requestPdfKey(Util.getAesRemotePassword(this), false, false, true);

        // Attempt to load QR code
        loadQrCode();
    }


    /**
     * Load the QR Key image from storage
     */
    private void loadQrCode() {
        // Show loading screen if not shown yet.
        mQRLoading.setVisibility(View.VISIBLE);

        // Check if key file exists
        if (keyFile.exists()) {
            // The progress bar was made visible above and stays visible through every retry until
            // a load succeeds. Loading starts only once the file exists; the request made in
            // onCreate is never read directly.
            Picasso.with(this)
                    .load(keyFile)
                    .into(mQRView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Hide loading, show image
                            mQRLoading.setVisibility(View.GONE);
                            // The cast assumes Picasso placed a BitmapDrawable in the view.
                            Util.animateGrayscale((BitmapDrawable) mQRView.getDrawable());
                        }

                        @Override
                        public void onError() {
                            // Trigger loading if not already shown
                            mQRLoading.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Key file not there yet, try again after 1s
            mQRView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posting on the image view runs the retry on the UI thread. For example, a
                    // file that appears 2.5 s after the first check is found by the fourth check,
                    // at about 3 s.
                    loadQrCode();
                }
            }, 1000);
        }
    }


    @Override
    protected void onDestroy() {
        // Back and home also clear the directory, so it may already be empty here; this call
        // covers any other way the activity is destroyed.
        super.onDestroy();

        // Clear local key file store
        Util.clearKeyDirectory();
    }


    @Override
    public void onClick(View v) {
        // Determine which view was clicked
        if (v.getId() == R.id.qr_resend_btn && resendAllowed) {

            // record resend button clicked
            MetricsManager.trackEvent("SettingsAccountResendQRKeyEmailTapped");

            // The lockout starts at once, so a second tap is ignored both by this flag and by the
            // dimmed, disabled button.
            resendAllowed = false;
            mResendEmail.setAlpha(0.65f);
            mResendEmail.setEnabled(false);
            mResendEmail.setClickable(false);

            // Same request as in onCreate, except that the first boolean argument is true.
            Util.requestPdfKey(Util.getAesRemotePassword(this), true, false, true);

            // Show Notification on bottom of screen
            Snackbar.make(mRoot, R.string.qr_email_notif_str, Snackbar.LENGTH_LONG).show();

            // Remove request limit after 10 seconds
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs ten seconds (10 * 1000 ms) after the tap and undoes each lockout step
                    // in turn.
                    resendAllowed = true;
                    mResendEmail.setAlpha(1.0f);
                    mResendEmail.setEnabled(true);
                    mResendEmail.setClickable(true);
                }

            }, 10 * 1000);
        }
    }


    @Override
    public void onBackPressed() {

        // Clear local key file store
        Util.clearKeyDirectory();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button clears the key directory here; other items go straight to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            // Clear local key file store
            Util.clearKeyDirectory();
        }

        return super.onOptionsItemSelected(item);
    }
}
