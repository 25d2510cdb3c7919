package com.jalrator.barolo.welcome.migrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.util.helper.widget.MigrationLoading;

/**
 * Imports the old version's data: asks that version's password, lets BackupService migrate the
 * migration file and waits for its MIGRATION_DONE broadcast; then opens the main screen, or shows
 * the error with retry and skip (skipping is remembered as SKIP_MIGRATE).
 */
public class MigrateActivity extends RootCompatActivity implements View.OnClickListener {

    public static final String ACTION_MIGRATION_DONE = "com.jalrator.barolo.action.MIGRATION_DONE";

    private EditText mPassword;
    private TextView mMessage;
    private ProgressBar mProgress;
    private Button mMigrateBtn;
    private Button mSkipBtn;

    private final BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("MIGRATION_ERR");
            if (error == null) {
                openMain();
            } else {
                showForm(error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate);

        mPassword = findViewById(R.id.migrate_password);
        mMessage = findViewById(R.id.migrate_message);
        mProgress = findViewById(R.id.migrate_progress);
        mMigrateBtn = findViewById(R.id.migrate_btn);
        mSkipBtn = findViewById(R.id.migrate_skip_btn);

        mProgress.setIndeterminateDrawable(new MigrationLoading());
        mMigrateBtn.setOnClickListener(this);
        mSkipBtn.setOnClickListener(this);

        IntentFilter filter = new IntentFilter(ACTION_MIGRATION_DONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(migrationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(migrationReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(migrationReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.migrate_btn) {
            String password = mPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                mPassword.setError(getString(R.string.err_required));
                return;
            }
            mProgress.setVisibility(View.VISIBLE);
            mMigrateBtn.setEnabled(false);
            mSkipBtn.setEnabled(false);
            mPassword.setEnabled(false);

            // BackupService (backup/) is named, not linked: it is built with the backup area
            Intent migrateIntent = new Intent().setClassName(this, "com.jalrator.barolo.backup.BackupService");
            migrateIntent.putExtra("IS_MIGRATE", true);
            // The old version's backup key is the SHA-256 hex of its password, as in a restore from Settings
            migrateIntent.putExtra("MIGRATE_PASSWORD", SHA256.digestHex(password));
            startService(migrateIntent);
        } else if (v.getId() == R.id.migrate_skip_btn) {
            getSharedPreferences("PREFS", MODE_PRIVATE).edit().putBoolean("SKIP_MIGRATE", true).apply();
            openMain();
        }
    }

    private void showForm(String error) {
        mProgress.setVisibility(View.GONE);
        mMessage.setText(error);
        mMigrateBtn.setText(R.string.migrate_retry_str);
        mMigrateBtn.setEnabled(true);
        mSkipBtn.setEnabled(true);
        mPassword.setEnabled(true);
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
