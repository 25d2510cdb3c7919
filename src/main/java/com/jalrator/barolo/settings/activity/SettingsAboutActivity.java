/*
 * Shows the about screen: a version line and three tappable texts for a web link, a support email
 * and the privacy policy. onCreate binds the views, fills in the version and makes this activity
 * the click listener for the three texts. onClick builds an intent for the tapped text and starts
 * it only if some app can handle it; otherwise it shows a toast with a matching error message.
 */
package com.jalrator.barolo.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.util.Util;

public class SettingsAboutActivity extends RootCompatActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.about_link)
    AppCompatTextView mLink;

    @BindView(R.id.about_version_value)
    AppCompatTextView mVersion;

    @BindView(R.id.about_email)
    AppCompatTextView mEmail;

    @BindView(R.id.about_privacy)
    AppCompatTextView mPrivacyLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        // Bind views
        ButterKnife.bind(this);

        // Set Toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.about_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        // Display apps current version
        mVersion.setText(String.format(getString(R.string.about_version), "5.5.6", Integer.valueOf(1149)));

        mPrivacyLink.setOnClickListener(this);
        mLink.setOnClickListener(this);
        mEmail.setOnClickListener(this);

        // Hide the soft keyboard
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {

        // Get ID of the clicked view
        int id = v.getId();

        // Create new intent and error message strings
        Intent intent;
        String errorMessage;

        // Determine which view was clicked
        if (id == R.id.about_link) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.msecure_link)));
            errorMessage = getString(R.string.err_missing_browser);

        } else if (id == R.id.about_email) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.msecure_email_address)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_email_subject));
            // The body lists device manufacturer and model, the Android release, and the app name
            // with its build number, one per line, then a blank line and the device-info title.
            // The build number here is a literal that matches the one in onCreate's version line,
            // so both must change together.
            intent.putExtra(Intent.EXTRA_TEXT, "Device " + android.os.Build.MANUFACTURER + "(" + android.os.Build.MODEL + ")" + "\n" +
                    "Android OS: " + android.os.Build.VERSION.RELEASE + "\n" +
                    getString(R.string.app_name) + " Version: 1149" + "\n\n" +
                    getString(R.string.device_info_title) + "\n");
            errorMessage = getString(R.string.err_email_app);

        } else {
            // Any ID other than the two above lands here, so the privacy text needs no explicit
            // check. Its resource is parsed as a full URI, scheme included.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_link)));
            errorMessage = getString(R.string.err_missing_browser);
        }

        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // app handles the intent. errorMessage was already set to fit the branch taken.
        if (Util.isIntentHandled(this, intent)) {
            startActivity(intent);

        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
