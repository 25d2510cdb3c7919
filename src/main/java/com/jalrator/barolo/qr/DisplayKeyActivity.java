/*
 * Shows the user's QR key image, which is loaded from the key directory and retried every 500 ms
 * until the file exists, and then sends the user on to the next screen. onCreate reads the
 * SKIP_MIGRATE and FROM_SIGNIN flags from the intent or saved state and uses them to choose and
 * store the next intent. Tapping the QR button starts that intent and clears the key directory. A
 * screenshot listener runs between onStart and onStop and tracks one metric event for the first
 * screenshot taken.
 */
package com.jalrator.barolo.qr;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.util.Snapper;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;
import com.jalrator.barolo.welcome.GDPREmailActivity;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.ParseUser;

import java.io.File;

import net.hockeyapp.android.metrics.MetricsManager;

public class DisplayKeyActivity extends RootCompatActivity implements View.OnClickListener {

  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.title_text_view)
  TitleTextView mTitleTextView;
  @BindView(R.id.qrcode_view)
  AppCompatImageView mQRCodeView;
  @BindView(R.id.qrcode_view_btn)
  CustomAppCompatButton mQRCodeBtn;
  @BindView(R.id.qrcode_loading)
  ProgressBar mQRCodeLoading;
  @BindView(R.id.display_key_more_info_btn)
  CustomAppCompatTextView mMoreInfoBtn;
  @BindView(R.id.display_key_username)
  TitleTextView mUsername;

  /**
   * Created at the end of onCreate; onStart and onStop null-check it before starting or stopping
   * listening.
   */
  Snapper screenshotSnapper;

  /**
   * Static, so every instance shares it; onCreate sets it last and onClick launches it.
   */
  private static Intent nextIntent;

  /**
   * Built from the key owner's name, e.g. username "demo" gives "demo_key.png" inside the key
   * directory.
   */
  private File qrCodeFile;

  private boolean skipMigrate = false;

  private boolean fromSignIn = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_display_key);

    // Fall back to the stored username when no user is signed in
    ParseUser keyOwnerUser = ParseUser.getCurrentUser();
    String keyOwner = keyOwnerUser != null
        ? keyOwnerUser.getUsername()
        : getSharedPreferences("PREFS", MODE_PRIVATE).getString("CURRENT_USERNAME", null);
    qrCodeFile = new File(Util.getKeyDirectory(), keyOwner + "_key.png");

    // Must run before any bound view is used, so before mUsername is set and before loadQrCode
    // touches the image and progress views.
    ButterKnife.bind(this);

    if (ParseUser.getCurrentUser() != null) {
      mUsername.setText(ParseUser.getCurrentUser().getUsername());
    } else {
      String currentUser = getSharedPreferences("PREFS", MODE_PRIVATE).getString("CURRENT_USERNAME", null);

      if (currentUser != null) {
        mUsername.setText(currentUser);
      }
    }

    mQRCodeBtn.setOnClickListener(this);
    mMoreInfoBtn.setOnClickListener(this);

    loadQrCode();

    File migrationFile =
        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure/msecure4-migration.msim");
    if (getIntent() != null) {
      skipMigrate = getIntent().getBooleanExtra("SKIP_MIGRATE", false);

      fromSignIn = getIntent().getBooleanExtra("FROM_SIGNIN", false);
    }

    // On recreation the saved values replace the intent extras; the keys match those written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      skipMigrate = savedInstanceState.getBoolean("SKIP_MIGRATE", false);
      fromSignIn = savedInstanceState.getBoolean("FROM_SIGNIN", false);
    }

    /**
     * Set the toolbar for this activity
     */
    setSupportActionBar(mToolbar);
    /**
     * Disabling back press arrow
     */
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(false);

    /**
     * Hiding the app title
     */
    getSupportActionBar().setTitle("");

    // The sign-in flow gets the alternate title string.
    mTitleTextView.setText(fromSignIn ? R.string.display_key_title_alt : R.string.display_key_title);

    screenshotSnapper = new Snapper(this, new Snapper.OnScreenshotTakenListener() {

      @Override
      public void onScreenshotTaken() {
        MetricsManager.trackEvent("WelcomeAccountCreatedQRScreenshotTaken");
        // Stopping here means one event per visible session; onStart registers the listener again.
        screenshotSnapper.stopListening();
      }
    });

    // Sign-in goes to MigrateActivity only when the migration file exists and migration is not
    // skipped, otherwise to MainActivity; any other entry goes to GDPREmailActivity.
    if (fromSignIn) {
      if (migrationFile.exists() && !skipMigrate) {
        nextIntent = new Intent(this, MigrateActivity.class);
      } else {
        nextIntent = new Intent(this, MainActivity.class);
      }
    } else {
      nextIntent = new Intent(this, GDPREmailActivity.class);
    }

    // Clearing the task means back from the next screen does not return here.
    nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (screenshotSnapper != null) {
      screenshotSnapper.startListening();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (screenshotSnapper != null) {
      screenshotSnapper.stopListening();
    }
  }

  /**
   * When the file exists, Picasso loads it; success hides the spinner and animates the image to
   * grayscale, while an error leaves the spinner visible with no further retry. When the file is
   * missing, the method reposts itself on the image view after 500 ms and repeats until the file
   * appears.
   */
  private void loadQrCode() {
    if (qrCodeFile.exists()) {

      Picasso.with(this)
          .load(qrCodeFile)
          .into(mQRCodeView, new Callback() {
            @Override
            public void onSuccess() {
              mQRCodeLoading.setVisibility(View.GONE);

              Util.animateGrayscale((BitmapDrawable) mQRCodeView.getDrawable());
            }

            @Override
            public void onError() {
              mQRCodeLoading.setVisibility(View.VISIBLE);
            }
          });
    } else {
      mQRCodeLoading.setVisibility(View.VISIBLE);

      // Retry until the key image has been written
      mQRCodeView.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadQrCode();
        }
      }, 500);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.qrcode_view_btn: {
        startActivity(nextIntent);

        Util.clearKeyDirectory();
        break;
      }
      case R.id.display_key_more_info_btn: {
        MetricsManager.trackEvent("WelcomeQRKeyMoreInfo");

        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.display_key_more_info_link)));
        String error = getString(R.string.err_missing_browser);

        // The link opens only when some installed app can handle the view intent; otherwise a
        // short toast shows the missing-browser error.
        if (Util.isIntentHandled(this, browserIntent)) {
          startActivity(browserIntent);
        } else {
          Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        break;
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Kept so the next-screen choice and the title survive recreation.
    outState.putBoolean("SKIP_MIGRATE", skipMigrate);
    outState.putBoolean("FROM_SIGNIN", fromSignIn);
  }
}
