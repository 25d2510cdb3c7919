/*
 * Hosts the settings screen and runs the restore-from-backup flow. onCreate binds the views,
 * builds categories from a string array and items from a JSON string resource, and adds them in
 * order to a SettingsItemsAdapter that shares the items list. A picked backup file first gets a
 * confirmation dialog, then either starts BackupService at once or shows a password dialog whose
 * OK button starts it. Starting the service acquires a wake lock and shows a loading overlay whose
 * message changes on a timer. The service answers with a RESTORE_DONE broadcast, which releases
 * the wake lock and then either reopens the password dialog or, after a failure toast or success
 * message, restarts MainActivity in a new task.
 */
package com.jalrator.barolo.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.backup.BackupService;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.settings.adapter.SettingsItemsAdapter;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.settings.model.SettingCategory;
import com.jalrator.barolo.settings.model.SettingItem;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.MigrationLoading;

import java.io.File;
import java.util.ArrayList;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends RootCompatActivity {
    private final String tag = SettingsActivity.class.getSimpleName();

    /**
     * Keys for the settings JSON: the top-level "items" object holds one object per lowercased
     * category name, each with its own "items" array whose entries carry "title", "description"
     * and "switch".
     */
    private final String itemsKey = "items";
    private final String titleKey = "title";
    private final String descriptionKey = "description";
    private final String switchKey = "switch";

    @BindView(R.id.settings_root_layout)
    CoordinatorLayout mRoot;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.settings_list)
    RecyclerView mSettingsRecyclerView;
    @BindView(R.id.restore_loading)
    LinearLayout mLoading;
    @BindView(R.id.restore_progress)
    ProgressBar mProgress;
    @BindView(R.id.restore_message)
    AppCompatTextView mLoadingMessage;

    /**
     * layoutManager, adapter, items and categories are created in onCreate; the adapter receives
     * the same items list that loadItems later fills through adapter.addItem.
     */
    private LinearLayoutManager layoutManager;
    private SettingsItemsAdapter adapter;
    private ArrayList<Object> items;
    private ArrayList<SettingCategory> categories;

    /**
     * Public, so code outside this class can set them; onResume acts on each flag once and then
     * clears it.
     */
    public boolean refreshOnResume = false, checkOnResume = false;
    /**
     * True from the moment the confirmation is accepted until RESTORE_DONE arrives or
     * resetRestoreState runs; it blocks the back button and is kept across recreation under
     * "RESTORE_STARTED".
     */
    private boolean restoreStarted = false;

    @Override
    protected void onResume() {
        super.onResume();
        // When checkOnResume is set, a disabled accessibility service turns the apps auto-fill
        // setting off before row 20 is redrawn; without the flag, row 20 is redrawn only once the
        // adapter exists.
        if (checkOnResume) {
            if (!Util.isAccessibilityServiceEnabled(this)) {
                AppSettingModel.setAppsAutoFill(false);
                adapter.notifyItemChanged(20);
            }
            checkOnResume = false;
        } else if (adapter != null) {
            adapter.notifyItemChanged(20);
        }
        // Row 15 is redrawn once per request, since the flag is cleared right after.
        if (refreshOnResume) {
            if (adapter != null)
                adapter.notifyItemChanged(15);
            refreshOnResume = false;
        }
    }

    @Override
    protected void onStop() {
        // A password dialog still open when the screen stops is dismissed and the path, password
        // and restoreStarted are cleared, so the flow has to start again from the file picker.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
            resetRestoreState();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both save overloads store restoreStarted, so whichever one the platform calls, the
        // back-button block survives recreation.
        outState.putBoolean("RESTORE_STARTED", restoreStarted);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("RESTORE_STARTED", restoreStarted);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean yields false when the key is absent.
        restoreStarted = savedInstanceState.getBoolean("RESTORE_STARTED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        checkOnResume = false;

        items = new ArrayList<>();
        categories = new ArrayList<>();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MigrationLoading d = new MigrationLoading();
        mProgress.setIndeterminateDrawable(d);

        // The adapter must exist before loadItems runs, because loadItems inserts every row
        // through it rather than into items directly.
        adapter = new SettingsItemsAdapter(this, items, mRoot);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSettingsRecyclerView.setNestedScrollingEnabled(false);
        mSettingsRecyclerView.setLayoutManager(layoutManager);
        mSettingsRecyclerView.setAdapter(adapter);

        // loadCategories has to run first: loadItems walks the categories list and finds nothing
        // to add if it is empty.
        loadCategories();
        loadItems();

        // The restore result comes through a context-registered receiver, while backup results
        // come through LocalBroadcastManager; onDestroy unregisters each through the same route.
        registerReceiver(restoreReceiver, new IntentFilter("com.jalrator.barolo.action.RESTORE_DONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(backupReceiver, new IntentFilter("BACKUP_RESULTS"));
    }

    @Override
    protected void onDestroy() {
        if (restoreReceiver != null) {
            unregisterReceiver(restoreReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backupReceiver);
        // Releases the wake lock if the activity is destroyed before restoreReceiver has released
        // it.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    /**
     * Builds one SettingCategory per entry of settings_categories, in array order; clearing first
     * keeps a repeated call from duplicating categories.
     */
    private void loadCategories() {
        if (categories == null)
            categories = new ArrayList<>();
        else
            categories.clear();
        String[] cats = getResources().getStringArray(R.array.settings_categories);
        for (String c : cats)
            categories.add(new SettingCategory(c));
    }

    /**
     * Flattens categories and their items into one list, with i counting across both: a first
     * category with two items takes positions 0, 1 and 2, and the next category starts at 3.
     */
    private void loadItems() {
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();

        try {
            String settingsString = getString(R.string.settings_json);
            JSONObject jsonObject = new JSONObject(settingsString);
            JSONObject itemsObject = jsonObject.getJSONObject(itemsKey);

            int i = 0;
            for (SettingCategory category : categories) {
                adapter.addItem(category, i++);
                // The JSON key is the category name in lower case, so a category "General" reads
                // the object under "general".
                JSONObject catObject = itemsObject.getJSONObject(category.name.toLowerCase());
                JSONArray array = catObject.getJSONArray(itemsKey);
                for (int j = 0; j < array.length(); j++) {
                    JSONObject m = array.getJSONObject(j);
                    String title = m.getString(titleKey);
                    String description = m.getString(descriptionKey);
                    // "switch" gives the item's initial checked state.
                    boolean onByDefault = m.getBoolean(switchKey);
                    SettingItem item = new SettingItem(title, description);
                    item.checked = onByDefault;
                    adapter.addItem(item, i++);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * State of one restore attempt: the file's backup type, its path and the password, all cleared
     * again by resetRestoreState; the request code is the one onActivityResult matches.
     */
    Constants.BACKUP_TYPE backupType;
    String restoreFilePath = null, restorePassword = null;
    private AlertDialog passwordDialog;
    final private int RESTORE_FILE_PICKER_REQUEST_CODE = 137;
    PowerManager.WakeLock wakeLock;
    /**
     * Set to true whenever the confirmation is accepted and to false after the first "Wrong
     * password!" result, so only later wrong passwords show a toast.
     */
    private boolean firstAttempt = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only an OK result for request code 137 is handled; a null path or a file that no longer
        // exists ends the flow silently.
        if (resultCode == RESULT_OK && requestCode == RESTORE_FILE_PICKER_REQUEST_CODE) {
            restoreFilePath = result.getStringExtra("result_file_path");
            if (restoreFilePath == null || !new File(restoreFilePath).exists())
                return;
            backupType = Util.getBackupType(restoreFilePath);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom_Dark);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_restore_password, null);

            dialogBuilder.setView(dialogView);
            final TextInputEditText mDialogPassword = dialogView.findViewById(R.id.old_password);
            final CustomAppCompatTextView okBtn = dialogView.findViewById(R.id.restore_password_ok_btn);
            final CustomAppCompatTextView cancelBtn = dialogView.findViewById(R.id.restore_password_cancel_btn);
            final AppCompatTextView content = dialogView.findViewById(R.id.restore_dialog_content);
            // MSIM backups show the v4 body text and every other backup type the v5 text.
            String st = getString(backupType == Constants.BACKUP_TYPE.MSIM ?
                    R.string.restore_password_body_v4 : R.string.restore_password_body_v5);
            content.setText(st);

            final AlertDialog dialog = dialogBuilder.create();
            // Neither touching outside nor the back key closes the dialog, so it ends only through
            // its OK or cancel button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // For MSIM backups the typed password is replaced by its SHA-256 hex digest
                    // before it is sent; other types send it as typed.
                    restorePassword = mDialogPassword.getText().toString();
                    if (backupType == Constants.BACKUP_TYPE.MSIM) {
                        restorePassword = SHA256.digestHex(restorePassword);
                    }

                    // After 200 ms the service is started, provided the path was not cleared in
                    // the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (restoreFilePath != null) {
                                Intent i = new Intent(SettingsActivity.this, BackupService.class);
                                i.putExtra("IS_RESTORE", true);
                                if (restorePassword != null) {
                                    i.putExtra("RESTORE_PASSWORD", restorePassword);
                                }
                                i.putExtra("RESTORE_FILE_PATH", restoreFilePath);

                                // BackupService receives IS_RESTORE, the file path and the
                                // password if one is set; the partial wake lock it then takes is
                                // released by restoreReceiver or onDestroy.
                                startService(i);

                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RestoreWakeLock");
                                wakeLock.acquire();

                                // Only paths containing "msim" or "msib" are tracked, and the
                                // event name depends only on a ".msim" suffix: "a.msib" tracks
                                // MSIB, and so does a path that contains "msim" but does not end
                                // in ".msim".
                                if (restoreFilePath != null &&
                                        (restoreFilePath.contains("msim") || restoreFilePath.contains("msib"))) {
                                    MetricsManager.trackEvent(restoreFilePath.endsWith(".msim") ?
                                            "SettingsRestoreMSIMTapped" : "SettingsRestoreMSIBTapped");
                                }

                                // The overlay shows message 1 at once, message 2 at animDuration +
                                // 1000 ms and message 3 at animDuration + 2000 ms; with
                                // animDuration 300 these fall at 1300 and 2300 ms.
                                long animDuration = Util.showLoadingOverlay(mLoading, getSupportActionBar());
                                mLoadingMessage.setText(R.string.migration_msg1);

                                mLoadingMessage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingMessage.setText(R.string.migration_msg2);
                                        YoYo.AnimationComposer w =
                                                YoYo.with(Techniques.FlipInX);
                                        w.duration(400);
                                        w.playOn(mLoadingMessage);
                                    }
                                }, animDuration + 1000);
                                mLoadingMessage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingMessage.setText(R.string.migration_msg3);
                                        YoYo.AnimationComposer w =
                                                YoYo.with(Techniques.FlipInX);
                                        w.duration(400);
                                        w.playOn(mLoadingMessage);
                                    }
                                }, animDuration + 2000);
                            }
                        }
                    }, 200);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Util.hideKeyboard(SettingsActivity.this, mDialogPassword);

                    // Cancelling returns everything to the idle state, including restoreStarted,
                    // which the confirmation step had set.
                    resetRestoreState();
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Util.showKeyboard(SettingsActivity.this, mDialogPassword);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Util.hideKeyboard(SettingsActivity.this, mDialogPassword);
                }
            });

            // Kept so that onStop, onBackPressed and restoreReceiver can reach the dialog,
            // including to reopen it after a wrong password.
            passwordDialog = dialog;

            // 200 ms later the confirmation dialog appears, and it comes before the password
            // dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.createAlertDialog(SettingsActivity.this, null,
                            getString(R.string.restore_warning_desc),
                            getString(R.string.yes_str), getString(R.string.cancel_str),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On yes, an MSIM file starts the restore at once, sending
                                    // restorePassword only if one is still set; any other type
                                    // opens the password dialog, whose OK button starts the
                                    // restore.
                                    firstAttempt = true;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (backupType == Constants.BACKUP_TYPE.MSIM) {
                                                if (restoreFilePath != null) {
                                                    Intent i = new Intent(SettingsActivity.this,
                                                            BackupService.class);
                                                    i.putExtra("IS_RESTORE",
                                                            true);
                                                    if (restorePassword != null) {
                                                        i.putExtra("RESTORE_PASSWORD",
                                                                restorePassword);
                                                    }
                                                    i.putExtra("RESTORE_FILE_PATH",
                                                            restoreFilePath);

                                                    startService(i);

                                                    PowerManager pm = (PowerManager)
                                                            getSystemService(Context.POWER_SERVICE);
                                                    wakeLock = pm.newWakeLock(PowerManager.
                                                            PARTIAL_WAKE_LOCK, "RestoreWakeLock");
                                                    wakeLock.acquire();

                                                    if (restoreFilePath != null &&
                                                            (restoreFilePath.contains("msim") ||
                                                                    restoreFilePath.contains("msib"))) {
                                                        MetricsManager.trackEvent(restoreFilePath.endsWith(".msim") ?
                                                                "SettingsRestoreMSIMTapped" :
                                                                "SettingsRestoreMSIBTapped");
                                                    }

                                                    long animDuration = Util.showLoadingOverlay(mLoading, getSupportActionBar());
                                                    mLoadingMessage.setText(R.string.migration_msg1);

                                                    mLoadingMessage.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mLoadingMessage.setText(R.string.migration_msg2);
                                                            YoYo.AnimationComposer w =
                                                                    YoYo.with(Techniques.FlipInX);
                                                            w.duration(400);
                                                            w.playOn(mLoadingMessage);
                                                        }
                                                    }, animDuration + 1000);
                                                    mLoadingMessage.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mLoadingMessage.setText(R.string.migration_msg3);
                                                            YoYo.AnimationComposer w =
                                                                    YoYo.with(Techniques.FlipInX);
                                                            w.duration(400);
                                                            w.playOn(mLoadingMessage);
                                                        }
                                                    }, animDuration + 2000);
                                                }
                                            } else {
                                                passwordDialog.show();
                                            }

                                            // Set for both branches, so the back button is blocked
                                            // even while the password dialog is still waiting for
                                            // input.
                                            restoreStarted = true;
                                        }
                                    }, 50);
                                }
                            }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining hides the overlay, clears path and password and shows the
                            // action bar again, but does not touch restoreStarted.
                            mLoading.setVisibility(View.GONE);
                            restorePassword = null;
                            restoreFilePath = null;
                            getSupportActionBar().show();

                            dialog.dismiss();
                        }
                    }, true, false).show();
                }
            }, 200);
        }
    }

    /**
     * Returns the screen to idle: overlay hidden, path and password cleared, restoreStarted false,
     * action bar shown.
     */
    final void resetRestoreState() {
        mLoading.setVisibility(View.GONE);
        restoreFilePath = null;
        restorePassword = null;
        restoreStarted = false;
        getSupportActionBar().show();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a restore is running or the password dialog is open.
        if (restoreStarted || (passwordDialog != null && passwordDialog.isShowing()))
            return;
        super.onBackPressed();
    }

    /** BackupService's result: the success or the error message it carries. */
    private BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An error message takes priority over the success message.
            String error = intent.getStringExtra("BACKUP_ERR_MSG");
            Toast.makeText(SettingsActivity.this, error != null ? error : intent.getStringExtra("BACKUP_SUCCESS_MSG"), Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake lock is released on every result, including a wrong password; retrying
            // through OK acquires a new one.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            if (intent.getAction().equals("com.jalrator.barolo.action.RESTORE_DONE")) {
                final String errorString = intent.getStringExtra("RESTORE_ERR");
                final String messageString = intent.getStringExtra("RESTORE_MSG");

                if (errorString != null) {
                    // Only this exact error text counts as a wrong password; every other error
                    // text gets the generic failure toast and then the restart below.
                    if (errorString.equals("Wrong password!")) {
                        // The dialog is reopened, and a non-empty password field is cleared and
                        // shaken; the early return skips the restart and leaves restoreStarted
                        // set, so back stays blocked during the retry.
                        if (!passwordDialog.isShowing())
                            passwordDialog.show();
                        final TextInputEditText passwordET = passwordDialog.findViewById(R.id.old_password);
                        if (passwordET != null && passwordET.getText().length() > 0) {
                            passwordET.setText("");
                            YoYo.AnimationComposer w =
                                    YoYo.with(Techniques.Shake);
                            w.duration(400);
                            w.playOn(passwordET);
                        }
                        if (!firstAttempt) {
                            Toast.makeText(SettingsActivity.this,
                                    R.string.err_migration_authentication,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            firstAttempt = false;
                        }

                        return;
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.err_restore_failed,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // On success the stored "latestGroupId" filter value is removed, and after
                    // 1200 ms the success event is tracked and restore_msg4 is shown.
                    getSharedPreferences("FILTER_PREFS", MODE_PRIVATE).edit().
                            remove("latestGroupId").apply();
                    mLoadingMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (restoreFilePath != null &&
                                    (restoreFilePath.contains("msim") || restoreFilePath.contains("msib"))) {
                                MetricsManager.trackEvent(restoreFilePath.endsWith(".msim") ?
                                        "SettingsRestoredFromMSIM" : "SettingsRestoredFromMSIB");
                            }

                            mLoadingMessage.setText(R.string.restore_msg4);
                            YoYo.AnimationComposer w =
                                    YoYo.with(Techniques.FlipInX);
                            w.duration(400);
                            w.playOn(mLoadingMessage);
                        }
                    }, 1200);
                }

                // After 2500 ms, on success or on a non-password failure, the overlay is hidden
                // and MainActivity starts as the root of a cleared task with RESTORE_MSG passed
                // on; finishAffinity closes this activity and the related ones.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Util.hideLoadingOverlay(mLoading, getSupportActionBar());
                        Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                        if (messageString != null) {
                            i.putExtra("RESTORE_MSG", messageString);
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finishAffinity();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }, 2500);

                // Cleared right away, before the delayed restart runs.
                restoreStarted = false;
            }
        }
    };
}
