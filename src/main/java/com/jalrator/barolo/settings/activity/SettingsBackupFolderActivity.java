/*
 * Lets the user choose a storage folder with the system document-tree picker, stores its URI
 * through BackupFolderUtil and shows the folder's last path segment. A pick runs through the
 * inherited activityLauncher, is checked and saved, is reported to ActivityUtils, and then the
 * screen closes. showReminder is a static entry point for other screens. Its dialog either reopens
 * this activity or logs that no folder was chosen.
 */
package com.jalrator.barolo.settings.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.activity.result.ActivityResult;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Settings;
import com.jalrator.barolo.util.ActivityUtils;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.BackupFolderUtil;
import com.parse.ParseUser;

import databinding.BackupFolderBinding;

import base.BaseActivity;

import analytics.Analytics;

public class SettingsBackupFolderActivity extends BaseActivity {

    BackupFolderBinding binding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BackupFolderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().C(R.string.backup_folder_title);
            getSupportActionBar().t(true);
            getSupportActionBar().w(true);
        }

        binding.selectFolderButton.setOnClickListener(this::pickFolder);
        binding.helpButton.setOnClickListener(this::openHelp);

        updateFolderLabel();
    }


    /**
     * A cancel, missing data or a folder rejected by canUseFolder returns quietly and keeps the
     * screen open. Only an accepted folder is saved, announced and followed by finish.
     */
    private void onFolderPicked(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) return;
        Intent intent = result.getData();
        if (intent == null) return;
        Uri folderUri = intent.getData();
        if (!BackupFolderUtil.canUseFolder(this, folderUri)) return;
        BackupFolderUtil.saveFolderUri(this, folderUri);
        ActivityUtils.onBackupFolderChanged(this);
        updateFolderLabel();
        finish();
    }

    private void pickFolder(View view) {
        Uri initialUri = BackupFolderUtil.getFolderUri(this);
        Intent askUri = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default location. Otherwise the picker starts at the current folder, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            askUri.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        activityLauncher.launch(askUri, this::onFolderPicked);
    }

    private void openHelp(View view) {
        Analytics.logEvent("SettingsGetHelpSupportLink");
        AppUtils.openUri(this, Uri.parse(getString(R.string.set_backup_folder_help_link)));
    }

    private void updateFolderLabel() {
        // A failure while reading the stored URI is logged and leaves the label unchanged, so the
        // screen still opens.
        try {
            Uri uri = BackupFolderUtil.getFolderUri(this);
            binding.folderText.setText(uri != null ? uri.getLastPathSegment() : "not selected");
        } catch (Exception e) {
            Analytics.logException("SettingsBackupFolderActivity", e);
        }
    }

    /**
     * Dismisses the reminder and starts a new instance of this screen from the calling activity.
     */
    private static void restartActivity(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startActivity(new Intent(activity, SettingsBackupFolderActivity.class));
    }

    private static void logNotSelected(DialogInterface _dialog, int _which) {
        try {
            // The sync type comes from the current Parse user's syncSetting and is reported as
            // unknown when that key is absent. The catch covers the whole body, so a logging
            // failure never reaches the dialog.
            String s = "unknown";
            if (ParseUser.getCurrentUser().has("syncSetting")) {
                Settings.SyncType t = Settings.SyncType.fromValue(ParseUser.getCurrentUser().getInt("syncSetting"));
                s = t.toString();
            }
            Bundle parameters = new Bundle();
            parameters.putString("sync type", s);
            parameters.putString("method", "Settings");
            Analytics.logEventWithParams("BackupFolderNotSelected", parameters);
        } catch (Exception e) {
            // ignored
        }
    }

    public static void showReminder(Activity activity) {
        AppUtils.createDialog(activity,
                activity.getString(R.string.important),
                activity.getString(R.string.backup_folder_reminder),
                activity.getString(R.string.set_folder),
                activity.getString(R.string.later_btn),
                (dialog, which) -> restartActivity(activity, dialog, which),
                (dialog, which) -> logNotSelected(dialog, which)).show();
    }
}
