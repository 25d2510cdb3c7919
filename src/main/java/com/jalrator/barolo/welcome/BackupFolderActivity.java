/*
 * A welcome step that asks the user to choose a backup folder with the system tree picker or to
 * postpone. A picked folder is accepted only when BackupFolderUtil reports it accessible. It is
 * then saved, its label is refreshed, ActivityUtils is notified, the event is logged and the flow
 * moves on. Postponing shows a confirm dialog: one button only dismisses it, and the other logs
 * the user's sync setting, stores a reminder time and also moves on. Both routes end in
 * openNextScreen, which starts the next screen and finishes this task's affinity stack.
 */
package com.jalrator.barolo.welcome;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.activity.result.ActivityResult;

import com.jalrator.barolo.R;
import com.jalrator.barolo.backup.BackupService;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.util.ActivityUtils;
import com.jalrator.barolo.util.AppSettings;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.BackupFolderUtil;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.ParseUser;

import java.util.Calendar;

import databinding.BackupFolderBinding2;

import base.BaseActivity;

import com.jalrator.barolo.settings.Settings;

import analytics.Analytics;

public class BackupFolderActivity extends BaseActivity {
    BackupFolderBinding2 binding;

    // Goes to the migration screen while a backup service instance exists, otherwise to the main screen.
    private void openNextScreen() {
        // The SKIP_MIGRATE extra defaults to false; when it is true, the main screen opens even if
        // a backup service instance exists.
        boolean skipMigrate = getIntent().getBooleanExtra("SKIP_MIGRATE", false);
        Intent intent;
        if(skipMigrate || BackupService.getInstance() == null) {
            intent = new Intent(BackupFolderActivity.this, MainActivity.class);
            // The main screen becomes the root of a fresh, cleared task, so nothing from the
            // welcome flow remains beneath it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(BackupFolderActivity.this, MigrateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        // finishAffinity closes this activity and those below it with the same affinity, so Back
        // cannot return to the welcome steps.
        finishAffinity();
    }

    private void onFolderPicked(ActivityResult result) {
        // If the picker is cancelled, returns no data or gives an inaccessible folder, nothing is
        // saved and the user stays here to try again.
        if (result.getResultCode() == RESULT_OK) {
            Intent backupIntent = result.getData();
            if(backupIntent != null) {
                Uri uri = backupIntent.getData();
                if (BackupFolderUtil.isFolderAccessible(this, uri)) {
                    BackupFolderUtil.saveFolderUri(this, uri);
                    updateFolderLabel();
                    ActivityUtils.onBackupFolderChanged(this);
                    Analytics.logEvent("BackupFolderSelected");
                    openNextScreen();
                }
            }
        }
    }

    private void pickBackupFolder(View view) {
        // Any folder saved earlier is offered as the picker's starting location. EXTRA_INITIAL_URI
        // exists only from API 26 (O), so older devices open the picker at its default location.
        Uri initialUri = BackupFolderUtil.getFolderUri(this);
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pickIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }

        activityLauncher.launchForResult(pickIntent, result -> {
            onFolderPicked(result);
        });
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onFolderNotSetConfirmed(DialogInterface dialog, int which) {
        // The analytics block is wrapped so that any exception from the user lookup or the
        // sync-type mapping is ignored. The reminder time and navigation below still run either
        // way.
        try {
            String syncTypeStr = "unknown";
            // The sync type is logged as "unknown" when the current user has no syncSetting value.
            if(ParseUser.getCurrentUser().has("syncSetting")) {
                Settings.SyncType syncType = Settings.SyncType.fromValue(ParseUser.getCurrentUser().getInt("syncSetting"));
                syncTypeStr = syncType.toString();
            }
            Bundle bundle = new Bundle();
            bundle.putString("sync type", syncTypeStr);
            bundle.putString("method", "Settings");
            Analytics.logEventWithParams("BackupFolderNotSelected", bundle);
        } catch(Exception ex) {
            //do nothing
        }
        // The current wall-clock time in milliseconds is stored as the backup-folder reminder time
        // before moving on.
        long remindTime = Calendar.getInstance().getTimeInMillis();
        AppSettings.BACKUP_FOLDER_REMINDER.setReminderTime(remindTime);
        openNextScreen();
    }

    private void showFolderNotSetDialog(View view) {
        // dismissDialog only closes the dialog and leaves the user on this screen.
        // onFolderNotSetConfirmed records the skip and leaves the welcome step.
        AppUtils.showConfirmDialog(this, this.getString(R.string.important), getString(R.string.backup_folder_is_not_set), getString(R.string.set_folder), getString(R.string.later_btn),
                BackupFolderActivity::dismissDialog,
                this::onFolderNotSetConfirmed, true, false).show();
    }

    private void openHelpLink(View view) {
        Analytics.logEvent("BackupFolderGetHelpLinkPressed");
        AppUtils.openUrl(this, Uri.parse(getString(R.string.set_backup_folder_help_link)));
    }

    private void updateFolderLabel() {
        Uri uri = BackupFolderUtil.getFolderUri(this);
        if(uri != null) {
            // Only the URI's last path segment is shown; the label is cleared when no folder has
            // been saved.
            String folderName = uri.getLastPathSegment();
            binding.folderName.setText(folderName);
        } else {
            binding.folderName.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BackupFolderBinding2.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.setFolderButton.setOnClickListener(this::pickBackupFolder);
        binding.laterButton.setOnClickListener(this::showFolderNotSetDialog);
        binding.helpLink.setOnClickListener(this::openHelpLink);
        updateFolderLabel();
    }
}
