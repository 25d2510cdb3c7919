/*
 * Creates a new group from a title the user types. onCreate binds the views and attaches a watcher
 * that shows or clears a length error while the user types. The menu's create item repeats the
 * length checks. On success it builds a Group with an active state, a "group" icon and the current
 * Parse user, saves it locally, schedules a backup, broadcasts the SYNC action with
 * MUST_UPDATE_GROUPS, starts a sync and closes. The busy flag, together with a disabled and dimmed
 * item, drops taps while a create is in progress.
 */
package com.jalrator.barolo.groups;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import net.hockeyapp.android.metrics.MetricsManager;

public class NewGroupActivity extends RootCompatActivity {

    private static final String TAG = "NewGroupActivity";

    @BindView(R.id.new_group_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.new_group_title_container)
    TextInputLayout mTitleContainer;
    @BindView(R.id.new_group_title)
    TextInputEditText mTitle;

    /**
     * Null until onCreateOptionsMenu runs, so each use checks it first.
     */
    private MenuItem newItem;

    private LocalGroupRepo groupRepo;

    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.new_group_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        groupRepo = new LocalGroupRepo();
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the "required" error is cleared here, and the length check below then
                // decides. For example, after an empty-save error, typing "a" clears that message,
                // then sets the length error because "a" has one character.
                if (mTitleContainer.getError() != null && mTitleContainer.getError().equals(getString(R.string.err_required))) {
                    mTitleContainer.setError(null);
                }
                String title = s.toString();

                // Typing accepts 4 to 30 characters, the same range as the save check.
                if (title.length() > 3 && title.length() <= 30) {
                    mTitleContainer.setError(null);
                } else {
                    // The length error is set only when no error is showing, so an existing
                    // message is not replaced on every keystroke.
                    if (mTitleContainer.getError() == null) {
                        mTitleContainer.setError(getString(R.string.err_length));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_something_menu, menu);
        newItem = menu.findItem(R.id.action_new_something);
        // The item starts enabled and fully opaque each time the menu is built.
        enableNewItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new_something) {
            // The busy guard applies only to the create item; other items fall through to the
            // superclass.
            if (busy) {
                return true;
            } else busy = true;

            // The item is dimmed right away, and each rejected branch below re-enables it.
            if (newItem != null) {
                newItem.setEnabled(false);
                newItem.getIcon().setAlpha(128);
            }
            String title = mTitle.getText().toString();

            // Accepted titles have 4 to 30 characters: "abc" (3) is rejected, "abcd" (4) is saved,
            // and a 31-character title is rejected.
            if (title.length() == 0) {
                mTitleContainer.setError(getString(R.string.err_required));
                enableNewItem();
                busy = false;
            } else if (title.length() < 4) {
                mTitleContainer.setError(getString(R.string.err_length));
                enableNewItem();
                busy = false;
            } else if (title.length() > 30) {
                mTitleContainer.setError(getString(R.string.err_length));
                enableNewItem();
                busy = false;
            } else {
                mTitleContainer.setError(null);
                // save new group
                Group toSave = new Group();
                toSave.setItemId(-1);
                toSave.setItemState(Constants.ITEM_STATES.ACTIVE);
                // Stamped as modified now, as on rename.
                toSave.setModifiedDateToNow();
                toSave.put("name", title);
                toSave.setIconName("group");
                // The new group is tied to whichever Parse user is signed in at the time of
                // saving.
                toSave.put("user", ParseUser.getCurrentUser());
                LocalGroupRepo.saveGroup(toSave);
                Util.scheduleBackup(this, true);
                Util.hideKeyboard(this, mTitle);
                Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                syncIntent.putExtra("MUST_UPDATE_GROUPS", true);

                sendBroadcast(syncIntent);

                Util.startSync(this, false, false);
                // busy is cleared before finishing, which keeps the flag in step with the
                // re-enabled branches above.
                busy = false;
                finish();
            }

            // Counted on every create tap that passes the busy check, including rejected titles.
            MetricsManager.trackEvent("SettingsAddGroup");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the item after a rejected title, using alpha 255 to undo the 128 dimming applied
     * when the tap began.
     */
    private void enableNewItem() {
        if (newItem != null) {
            newItem.setEnabled(true);
            newItem.getIcon().setAlpha(255);
        }
    }
}
