/*
 * Shows tabs for weak, duplicate and old password issues (indices 0, 1, 2) over the locally stored
 * records, with tab headers that show each category's count in green or red. onCreate reads the
 * starting counts from the intent, loads records from LocalRecordRepo, builds the tabs and
 * captures their header views, parses the login URLs, and registers for sync broadcasts that
 * reload the records. The tab adapter receives this activity, and the public fields,
 * updateCategoryCount and trackRecord are open to callers outside this class. trackRecord
 * remembers a record's password, and a later result for request 141 compares it again in
 * promptChangePassword.
 */
package com.jalrator.barolo.securitycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.securitycenter.adapter.SecurityCenterTabAdapter;
import com.jalrator.barolo.securitycenter.fragment.SecurityCenterTabFragment;
import com.jalrator.barolo.securitycenter.model.LoginUrl;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityCenterActivity extends RootCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.security_center_tabs)
    TabLayout mTabLayout;
    @BindView(R.id.security_center_content)
    ViewPager mTabsContent;
    @BindView(R.id.parent_empty_container)
    LinearLayout parentEmptyContainer;
    @BindView(R.id.parent_empty_body)
    AppCompatTextView parentEmptyBody;

    /**
     * Custom header views for tabs 0, 1 and 2, captured in setupTabs. Until then they are null,
     * and updateCategoryCount skips the header update for that category.
     */
    private View weakCategoryView;
    private View duplicateCategoryView;
    private View oldCategoryView;

    private SecurityCenterTabAdapter tabAdapter;

    /**
     * Keyed by the top-level keys of the login URLs JSON. It stays empty when
     * Util.getLoginUrlsJson returns null.
     */
    public Map<String, LoginUrl> loginUrls;

    public SparseArray<SecurityCenterTabFragment> tabFragments;
    /**
     * The same list instance is kept for the activity's life. reloadRecords clears and refills it
     * in place, so anyone holding this reference sees the new contents.
     */
    public List<LocalRecord> records;

    /**
     * Set false in onCreate, it becomes true once any updateCategoryCount call passes finished =
     * true, and nothing in this class resets it afterwards.
     */
    public boolean loaded;
    /**
     * A password and item id captured by trackRecord. Null and -1 mean nothing is tracked, and
     * both survive recreation through onSaveInstanceState.
     */
    private String trackedPassword = null;
    private int trackedRecordId = -1;
    /**
     * Reloads records only for the SYNC action carrying MUST_UPDATE_RECORDS = true. It is
     * registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SYNC") && intent.getBooleanExtra("MUST_UPDATE_RECORDS", false)) {
                reloadRecords();
            }
        }
    };
    public int duplicateCount = 0;
    public int oldCount = 0;
    public int weakCount = 0;
    /**
     * Starts as the sum of the three intent counts, then grows by each newCount passed to
     * updateCategoryCount.
     */
    public int issueCount;
    public int pendingSyncCount;
    public boolean isSyncing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security_center);

        ButterKnife.bind(this);

        // Resets the tracked pair before saved state, if any, restores it below.
        clearTrackedRecord();

        if (getIntent() != null) {
            // Extras keyed "0", "1" and "2" line up with the category indices used by
            // updateCategoryCount and the tabs: weak, duplicate, old. A missing extra gives 0.
            weakCount = getIntent().getIntExtra("0", 0);
            duplicateCount = getIntent().getIntExtra("1", 0);
            oldCount = getIntent().getIntExtra("2", 0);
        }

        if (savedInstanceState != null) {
            trackedPassword = savedInstanceState.getString("trackedRamz");
            trackedRecordId = savedInstanceState.getInt("trackedRamzId");
        }

        // For example, extras 2, 1 and 0 give an issueCount of 3 before any tab reports.
        issueCount = weakCount + duplicateCount + oldCount;
        loaded = false;
        tabFragments = new SparseArray<>();
        records = new ArrayList<>();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.security_center_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The records list is filled before setupTabs hands this activity to the adapter. The
        // SECURITY_CENTER_SYNC broadcast sent here goes out before the tabs exist.
        reloadRecords();

        setupTabs();
        loadLoginUrls();
        registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SYNC"));
    }

    /**
     * Each top-level key becomes a LoginUrl whose formUrl and redirectUrl come from that entry's
     * loginURL and changePasswordURL strings. For example,
     * {"site":{"loginURL":"x","changePasswordURL":"y"}} yields one entry under "site". A missing
     * field throws JSONException, which ends the loop and leaves earlier entries in the map.
     */
    private void loadLoginUrls() {
        loginUrls = new HashMap<>();

        String json = Util.getLoginUrlsJson(this);

        if (json != null) {
            try {
                JSONObject parent = new JSONObject(json);
                Iterator<String> iterator = parent.keys();
                while (iterator.hasNext()) {
                    String url = iterator.next();

                    LoginUrl loginUrl = new LoginUrl(url);
                    loginUrl.formUrl = parent.getJSONObject(url).getString("loginURL");
                    loginUrl.redirectUrl = parent.getJSONObject(url).getString("changePasswordURL");

                    loginUrls.put(url, loginUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("trackedRamz", trackedPassword);
        outState.putInt("trackedRamzId", trackedRecordId);
    }

    @Override
    protected void onDestroy() {
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }

    /**
     * Replaces the list contents with every record from LocalRecordRepo, then broadcasts
     * SECURITY_CENTER_SYNC so receivers of that action can refresh.
     */
    private void reloadRecords() {
        records.clear();

        List<LocalRecord> localRecords = LocalRecordRepo.getAllRecords();
        records.addAll(localRecords);

        this.sendBroadcast(new Intent("com.jalrator.barolo.action.SECURITY_CENTER_SYNC"));
    }

    /**
     * Clamps a negative count to 0, then refreshes the header of category 0, 1 or 2: green text at
     * zero, red otherwise, with the count shown. Any other category, or a header not yet captured,
     * skips the header but still adds to issueCount and updates loaded.
     */
    public final void updateCategoryCount(int category, int newCount, boolean finished) {
        if (newCount < 0) {
            newCount = 0;
        }
        View parentView = null;

        switch (category) {
            case 0:
                parentView = weakCategoryView;
                break;
            case 1:
                parentView = duplicateCategoryView;
                break;
            case 2:
                parentView = oldCategoryView;
                break;
        }

        // Update tab layout
        if (parentView != null) {
            AppCompatTextView categoryTitle = parentView.findViewById(R.id.
                    security_category_title);
            CustomAppCompatTextView categoryCount = parentView.findViewById(R.id.
                    security_category_count);
            if (newCount == 0) {
                categoryTitle.setTextColor(getResources().getColor(R.color.greenColor));
                categoryCount.setTextColor(getResources().getColor(R.color.greenColor));
            } else {
                categoryTitle.setTextColor(getResources().getColor(R.color.redColor));
                categoryCount.setTextColor(getResources().getColor(R.color.redColor));
            }

            categoryCount.setText(Integer.toString(newCount));
        }

        // Update global parent view
        issueCount += newCount;
        loaded = loaded || finished;

        // The empty-state container shows only while the total is 0 and no finished report has
        // arrived. Once loaded is true, it stays hidden.
        if (issueCount == 0 && !loaded) {
            parentEmptyContainer.setVisibility(View.VISIBLE);
        } else {
            parentEmptyContainer.setVisibility(View.GONE);
        }
    }

    private void setupTabs() {
        // Create the page adapter
        tabAdapter = new SecurityCenterTabAdapter(getSupportFragmentManager(), this);
        mTabsContent.setAdapter(tabAdapter);
        // Keeps up to three pages on each side of the current one alive, so neighbouring pages are
        // not destroyed while swiping.
        mTabsContent.setOffscreenPageLimit(3);

        // Allow the tabs to span the width of the screen
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Make the tabs fill their space
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mTabLayout.requestLayout();

        // Initialize the tabs and attach them to the corresponding viewpager fragment
        mTabLayout.setupWithViewPager(mTabsContent);

        // Set custom view in each tabs
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                // The header for index i is stored in the matching category field so
                // updateCategoryCount can find its title and count views.
                View view = tabAdapter.getTabPattern(i);
                tab.setCustomView(view);
                switch (i) {
                    case 0:
                        weakCategoryView = view;
                        break;
                    case 1:
                        duplicateCategoryView = view;
                        break;
                    case 2:
                        oldCategoryView = view;
                        break;
                }
            }
        }


        // Keeps the tab selection and indicator in step when pages are swiped.
        mTabsContent.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab puts that category's name into the empty-state text, switches
                // the page and logs a metrics event. Any position other than 1 or 2 is logged as
                // the weak filter.
                int tabIndex = tab.getPosition();

                String categoryTitle = getCategoryTitle(tabIndex);

                parentEmptyBody.setText(String.format(getString(R.string.security_center_desc), categoryTitle));

                mTabsContent.setCurrentItem(tabIndex);

                String eventId;

                switch (tab.getPosition()) {
                    case 1:
                        eventId = "SecurityCenterDuplicateFilterTapped";
                        break;
                    case 2:
                        eventId = "SecurityCenterOldFilterTapped";
                        break;
                    case 0:
                    default:
                        eventId = "SecurityCenterWeakFilterTapped";
                }

                MetricsManager.trackEvent(eventId);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Sets the starting text for tab 0 directly, because the listener added above is not
        // called for the tab that is already selected.
        parentEmptyBody.setText(String.format(getString(R.string.security_center_desc), getCategoryTitle(0)));
    }

    /**
     * Index 0 gives the weak title, 1 the duplicate title, and any other value the old title.
     */
    private String getCategoryTitle(int pos) {
        String categoryTitle;

        if (pos == 0) {
            categoryTitle = getString(R.string.weak_str);
        } else if (pos == 1) {
            categoryTitle = getString(R.string.duplicate_str);
        } else {
            categoryTitle = getString(R.string.old_str);
        }

        return categoryTitle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 135 with RESULT_OK reloads records and broadcasts SYNC with MUST_UPDATE_RECORDS
        // = true. Request 141 prompts only when a password and record id are tracked, whatever the
        // result code.
        if (requestCode == 135 && resultCode == RESULT_OK) {
            reloadRecords();
            Intent resultIntent = new Intent("com.jalrator.barolo.action.SYNC");
            resultIntent.putExtra("MUST_UPDATE_RECORDS", true);
            sendBroadcast(resultIntent);
        } else if (requestCode == 141 && trackedPassword != null && trackedRecordId != -1) {
            promptChangePassword();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds the tracked record by item id in records; if none matches, nothing happens and the
     * tracked pair is kept. Otherwise it decrypts the record with the heuristics prefix to get its
     * title and reads its current password, returning early, again keeping the pair, when that
     * password is null.
     */
    private void promptChangePassword() {
        LocalRecord result = null;
        for (LocalRecord r : records) {
            if (r.getItemId() == trackedRecordId) {
                result = r;
                break;
            }
        }

        if (result != null) {
            final int recordId = result.getItemId();
            String heuristicsPrefix = Util.getHeuristicsPrefix(this);
            String decryptedShared = LocalRecord.RecordUtil.decrypt(result.getEncryptedData(), heuristicsPrefix);
            final String title = LocalRecord.RecordUtil.extractTitle(decryptedShared);
            String realPassword = Util.getLocalLoginField(this, result, Constants.LOGIN_FIELD_TYPE.PASSWORD);
            if (realPassword == null) {
                return;
            }
            // A password equal to the one captured by trackRecord opens the track-failed dialog.
            // Yes opens EditRecordActivity for this record with request 130 and finishes this
            // activity; No only dismisses the dialog.
            if (realPassword.equals(trackedPassword)) {
                Util.createAlertDialog(
                        this,
                        getString(R.string.change_password_track_failed_title),
                        String.format(getString(R.string.change_password_track_failed_msg), title),
                        getString(R.string.yes_str),
                        getString(R.string.no_str),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(SecurityCenterActivity.this,
                                        EditRecordActivity.class);
                                intent.putExtra("RECORD_ID", recordId);
                                startActivityForResult(intent, 130);
                                SecurityCenterActivity.this.finish();

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }, false, true
                ).show();
            }
            // Reached whether or not the dialog was shown, so a found record is compared only
            // once.
            clearTrackedRecord();
        }
    }

    private void clearTrackedRecord() {
        trackedPassword = null;
        trackedRecordId = -1;
    }

    /**
     * promptChangePassword runs only after this has stored a non-null password. A record whose
     * password field reads as null therefore leaves nothing to compare.
     */
    public final void trackRecord(LocalRecord record) {
        trackedPassword = Util.getLocalLoginField(
                this,
                record,
                Constants.LOGIN_FIELD_TYPE.PASSWORD);
        trackedRecordId = record.getItemId();
    }
}
