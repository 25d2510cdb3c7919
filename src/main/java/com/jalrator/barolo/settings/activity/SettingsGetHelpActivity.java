package com.jalrator.barolo.settings.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.util.Util;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * Settings "Get help" screen: opens the support site.
 */
public class SettingsGetHelpActivity extends RootCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_get_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.get_help_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        findViewById(R.id.get_help_support_link).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        MetricsManager.trackEvent("SettingsGetHelpSupportLink");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.get_help_link)));
        if (Util.isIntentHandled(this, intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.err_missing_browser), Toast.LENGTH_SHORT).show();
        }
    }
}
