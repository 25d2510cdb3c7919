/*
 * Lets the user rename or delete one stored group whose id arrives in the "GROUP_ID" intent extra.
 * onCreate binds the views, builds the delete confirmation dialog and reads the id. onResume loads
 * the group from the local repo into localGroup and group and fills the title field. The save menu
 * item writes a changed name back, and the delete item opens the dialog. Both paths then schedule
 * a backup, broadcast the SYNC action with MUST_UPDATE_GROUPS, start a sync and close the screen,
 * and both read group, so it must be loaded before either runs.
 */
package com.jalrator.barolo.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.repo.ILocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

import net.hockeyapp.android.metrics.MetricsManager;

public class EditGroupActivity extends RootCompatActivity {

    static final String TAG = "EditGroupActivity";

    @BindView(R.id.edit_group_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.edit_group_title)
    AppCompatEditText mTitle;

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why enableMenuItems and
     * disableMenuItems check both items before touching them.
     */
    private MenuItem deleteItem;
    private MenuItem saveItem;

    /**
     * This instance is used only for deleteGroup; loading and saving go through static
     * LocalGroupRepo calls.
     */
    LocalGroupRepo groupRepo;

    /**
     * Replaced on every onResume; group is its toGroup() form, and save and delete read and modify
     * that form.
     */
    LocalGroup localGroup;
    Group group;
    int groupId;

    /**
     * Set by onOptionsItemSelected so that repeated taps are dropped. It is cleared on an empty
     * name, on dialog cancel, or when the group to delete is not found.
     */
    boolean busy = false;

    AlertDialog deleteDialog;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);

        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        groupRepo = new LocalGroupRepo();
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.edit_group_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Built once here. The positive listener deletes by the group's itemID, while the negative
        // one only closes the dialog and re-enables the menu.
        deleteDialog = Util.createAlertDialog(this, null, getString(R.string.delete_group_content), getString(R.string.delete_str),
                getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete group
                        disableMenuItems();
                        groupRepo.deleteGroup(group.getInt("itemID"), new ILocalGroupRepo.OnDeleteGroupCallback() {
                            @Override
                            public void onGroupDeleted() {
                                LogUtil.logDebug("LocalGroup Deleted!");

                                LocalRecordRepo recordRepo = new LocalRecordRepo();

                                // Records are detached using groupId from the intent, while the
                                // delete call above used the group's "itemID" value.
                                recordRepo.moveRecordsOutOfGroup(groupId);
                            }

                            @Override
                            public void onGroupNotFound() {
                                // Clears busy so the menu can act again after a failed delete.
                                busy = false;
                            }
                        });

                        // These steps sit outside both callbacks, so they run whichever callback
                        // is taken.
                        deleteDialog.dismiss();
                        enableMenuItems();

                        Util.scheduleBackup(EditGroupActivity.this, true);

                        Util.hideKeyboard(EditGroupActivity.this, mTitle);

                        Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                        syncIntent.putExtra("MUST_UPDATE_GROUPS", true);

                        sendBroadcast(syncIntent);
                        finish();
                        // finish() only marks the activity to end, so this sync request still
                        // runs.
                        Util.startSync(EditGroupActivity.this, false, false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDialog.dismiss();
                        enableMenuItems();
                        // Cancelling re-arms the menu, because onOptionsItemSelected left busy set
                        // when it opened the dialog.
                        busy = false;
                    }
                }

                , true, false);

        if (getIntent() != null) {
            // -1 is the default when the extra is absent. The activity then shows an error and
            // finishes, and because finish() is called inside onCreate, Android skips onResume and
            // never loads a group.
            groupId = getIntent().getIntExtra("GROUP_ID", -1);
            if (groupId == -1) {
                Toast.makeText(this, getString(R.string.err_group_id), Toast.LENGTH_SHORT).show();
                Util.hideKeyboard(this, mTitle);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // load group
        LocalGroupRepo.loadGroup(groupId, new ILocalGroupRepo.OnGetGroupByIdCallback() {
            @Override
            public void onGroupLoaded(LocalGroup loadedGroup) {
                if (loadedGroup != null) {
                    localGroup = loadedGroup;
                    group = localGroup.toGroup();
                    mTitle.setText(localGroup.getName());
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_something_menu, menu);
        saveItem = menu.findItem(R.id.action_save_something);
        deleteItem = menu.findItem(R.id.action_delete_something);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once busy is set, later taps are consumed without any action until a path clears the
        // flag.
        if (busy) {
            return true;
        } else busy = true;

        int id = item.getItemId();


        if (id == R.id.action_save_something) {
            // save group if name has been updated
            String title = mTitle.getText().toString();

            // An empty name shows the error and clears busy so the user can retry.
            if (title.length() == 0) {
                mTitle.setError(getString(R.string.err_required));
                busy = false;
            } else if (group.getName().equals(title)) {
                Util.hideKeyboard(EditGroupActivity.this, mTitle);
                finish();
            } else {
                // For example, renaming "Trip" to "Trips" stores the new "name", stamps the
                // modified date, saves, and then requests a backup and a sync.
                disableMenuItems();
                group.put("name", title);
                group.setModifiedDateToNow();
                LocalGroupRepo.saveGroup(group);
                enableMenuItems();
                Util.hideKeyboard(EditGroupActivity.this, mTitle);
                Util.scheduleBackup(EditGroupActivity.this, true);

                Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                syncIntent.putExtra("MUST_UPDATE_GROUPS", true);

                sendBroadcast(syncIntent);

                Util.startSync(this, false, false);
                finish();
            }
            // Counted on every save tap that passes the busy check, including empty and unchanged
            // names.
            MetricsManager.trackEvent("SettingsEditGroup");
            return true;
        } else if (id == R.id.action_delete_something) {

            // busy stays set while the dialog is open, and one of the dialog's buttons clears it
            // or ends the screen.
            deleteDialog.show();
            MetricsManager.trackEvent("SettingsDeleteGroup");

            return true;
        }

        // Other items, such as the home-as-up arrow enabled in onCreate, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Alpha 255 draws the icons fully opaque, undoing the 128 (about half) set by
     * disableMenuItems.
     */
    final void enableMenuItems() {
        if (deleteItem != null) {
            deleteItem.setEnabled(true);
            deleteItem.getIcon().setAlpha(255);
        }
        if (saveItem != null) {
            saveItem.setEnabled(true);
            saveItem.getIcon().setAlpha(255);
        }
    }

    final void disableMenuItems() {
        if (deleteItem != null) {
            deleteItem.setEnabled(false);
            deleteItem.getIcon().setAlpha(128);
        }
        if (saveItem != null) {
            saveItem.setEnabled(false);
            saveItem.getIcon().setAlpha(128);
        }
    }
}
