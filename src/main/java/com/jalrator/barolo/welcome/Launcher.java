package com.jalrator.barolo.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.ParseUser;

/**
 * The app's entry (MAIN/LAUNCHER): shows nothing, opens the screen the app's state calls for and
 * finishes.
 */
public class Launcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        Intent intent;

        if (ParseUser.getCurrentUser() == null) {
            // first run, or signed out
            intent = new Intent(this, WelcomeActivity.class);
        } else if (getIntent().getBooleanExtra("LOCALE_CHANGED", false)) {
            // restart after the types and groups were re-labelled for a new system language
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!prefs.contains("SHA256PASSWORD") || !prefs.contains("ENCRYPTION_KEY")) {
            // a cloud user without a local password on this device: choose the account again
            intent = new Intent(this, CloudActivity.class);
        } else if (!prefs.contains("AES_REMOTE_PASSWORD")) {
            // signed in, but the account key was never set up here
            intent = new Intent(this, SignInActivity.class);
        } else if (BaroloApplication.getInstance().debugMode) {
            // a migration is running
            intent = new Intent(this, MigrateActivity.class);
        } else {
            intent = new Intent(this, LockActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
