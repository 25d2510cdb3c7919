/*
 * Runs the main record-list screen. It binds the drawer, toolbar search and filters, the
 * new-record FAB sheet and the setup banners, then loads active records on a background task and
 * passes them to a MainViewFragment. That fragment is created once and is afterwards only asked to
 * reload. Sort order, group, favourite and type filters live in fields and are saved in
 * FILTER_PREFS, so onCreate can restore them. A broadcast receiver reloads groups, types or
 * records and drives the sync indicator on sync events. Account state comes from the Parse user
 * fetched in onResume; purchases run through IabHelper, then a consume, then a user save.
 */
package com.jalrator.barolo.main;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.animation.Animator;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ajalt.reprint.core.Reprint;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.dropbox.Dropbox;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.adapter.FabAdapter;
import com.jalrator.barolo.main.fragment.MainViewFragment;
import com.jalrator.barolo.main.model.FabItem;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.review.ReviewEncouragementSheet;
import com.jalrator.barolo.review.ReviewManager;
import com.jalrator.barolo.securitycenter.CountSecurityIssuesRunnable;
import com.jalrator.barolo.securitycenter.SecurityCenterActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.Constants.ACCOUNT_TYPE;
import com.jalrator.barolo.settings.Constants.Pro_Feature;
import com.jalrator.barolo.settings.Constants.SORT_ORDER;
import com.jalrator.barolo.settings.Constants.SYNC_SETTING;
import com.jalrator.barolo.settings.SettingsActivity;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.WifiConnectionCheck;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.ResizeAnimation;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.CustomFab;
import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.jalrator.barolo.welcome.migrate.BetaUpgrade;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * Implements its listener interfaces directly, so a single onClick, onItemSelected and
 * onCheckedChanged each dispatch on the view id for the drawer rows, both spinners, the favourites
 * switch and the fingerprint switch.
 */
public class MainActivity extends BuyActivity
        implements MenuItemCompat.OnActionExpandListener,
        SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    static final String logTag = "MainActivity";
    /**
     * Shared by animateFabOut and animateFabIn, so the FAB eases the same way in both directions.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * Formats and parses the trialStartDate and purchasedDate strings on the Parse user. Stored
     * values must match this exact pattern, including the dots between hours, minutes and seconds,
     * or parse throws and checkTrialState leaves the trial state unchanged.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    /**
     * Fills mProgress in halving steps. The tag counts the ticks, so each tick adds max / 2^count.
     * With a max of 100 and a starting tag of 1, the steps are 50, 25, 12, 6, 3, 1 and then 0. The
     * bar creeps toward 97 and does not reach full on its own.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            mLoadingProgress.setVisibility(View.VISIBLE);
            // The tag must hold an Integer before the first run; startProgressBar sets it to 1.
            // Unboxing a null tag would throw here.
            int count = (int) mProgress.getTag();
            int step = (int) (mProgress.getMax() / Math.pow(2, count));
            mProgress.setProgress(mProgress.getProgress() + step);
            mProgress.setTag(count + 1);
            // Reschedules itself every 200 ms until stopProgressBar or startProgressBar removes
            // the pending callback.
            mProgress.postDelayed(progressRunnable, 200);
        }
    };
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.new_record)
    CustomFab mNewRecord;
    @BindView(R.id.loading_progress)
    public ProgressBar mProgress;
    /**
     * Second indicator, made visible on each progress tick and hidden only by stopProgressBar.
     */
    @BindView(R.id.loading_content)
    public ProgressBar mLoadingProgress;
    @BindView(R.id.main_view_content)
    FrameLayout mContent;
    @BindView(R.id.overlay)
    View overlay;
    @BindView(R.id.sheet)
    View sheet;
    @BindView(R.id.fab_view)
    RecyclerView mFabView;
    @BindView(R.id.nav_logins_count)
    CustomAppCompatTextView mLoginsCount;
    @BindView(R.id.nav_notes_count)
    CustomAppCompatTextView mNotesCount;
    @BindView(R.id.nav_cards_count)
    CustomAppCompatTextView mCardsCount;
    @BindView(R.id.nav_recents_count)
    CustomAppCompatTextView mRecentsCount;
    @BindView(R.id.nav_all_items_count)
    CustomAppCompatTextView mAllCount;
    @BindView(R.id.nav_action_all_items)
    LinearLayout mAllItemsAction;
    @BindView(R.id.nav_action_recents)
    LinearLayout mRecentsAction;
    @BindView(R.id.nav_action_cards)
    LinearLayout mCardsAction;
    @BindView(R.id.nav_action_logins)
    LinearLayout mLoginsAction;
    @BindView(R.id.nav_action_notes)
    LinearLayout mNotesAction;
    @BindView(R.id.nav_action_security)
    LinearLayout mSecurityAction;
    @BindView(R.id.nav_action_lock)
    LinearLayout mLockAction;
    @BindView(R.id.nav_action_browser)
    LinearLayout mBrowserAction;
    @BindView(R.id.nav_security_center_count)
    CustomAppCompatTextView mSecurityCenterCount;
    @BindView(R.id.nav_group_spinner)
    AppCompatSpinner mGroupFilterAction;
    @BindView(R.id.nav_sort_spinner)
    AppCompatSpinner mSortAction;
    @BindView(R.id.nav_action_settings)
    LinearLayout mSettingsAction;
    @BindView(R.id.nav_action_learnmore)
    AppCompatButton mLearnMoreAction;
    @BindView(R.id.nav_action_sync)
    LinearLayout mSyncAction;
    @BindView(R.id.nav_trial_days)
    AppCompatTextView mTrialDays;
    @BindView(R.id.nav_trial_days_remaining)
    AppCompatTextView mTrialDaysRemaining;
    @BindView(R.id.nav_trial_msg)
    AppCompatTextView mTrialDaysMsg;
    @BindView(R.id.username_holder)
    AppCompatTextView mUsernameHolder;
    @BindView(R.id.nav_trial_container)
    LinearLayout mTrialContainer;
    @BindView(R.id.setup_complete_view)
    View mSetupCompleteView;
    @BindView(R.id.setup_complete_title)
    CustomAppCompatTextView mSetupCompleteViewTitle;
    @BindView(R.id.setup_complete_msg)
    CustomAppCompatTextView mSetupCompleteViewMsg;
    @BindView(R.id.setup_complete_btn)
    CustomAppCompatButton mSetupCompleteViewBtn;
    @BindView(R.id.fingerprint_view_btn)
    CustomAppCompatButton mFingerprintSetupBtn;
    @BindView(R.id.fingerprint_view)
    View mFingerprintSetup;
    @BindView(R.id.fingerprint_view_switch)
    SwitchCompat mFingerprintSetupSwitch;
    /**
     * This container holds a spinner (sync_loading) and a result image (sync_indicator).
     * showSyncLoading shows the spinner for background syncs, and hideSyncLoading swaps in the
     * image, pulses it and fades the container out.
     */
    @BindView(R.id.sync_container)
    FrameLayout mSyncLoadingContainer;
    @BindView(R.id.sync_loading)
    ProgressBar mSyncLoading;
    @BindView(R.id.sync_indicator)
    AppCompatImageView mSyncLoadingImage;
    @BindView(R.id.action_sync_now)
    AppCompatTextView mSyncActionText;
    @BindView(R.id.nav_action_sync_icon)
    AppCompatImageView mSyncActionIcon;
    /**
     * Its visibility also acts as state: the sync row's click handler opens sync settings when the
     * warning is visible and starts a sync otherwise.
     */
    @BindView(R.id.sync_warning)
    AppCompatTextView mSyncWarning;
    /**
     * The filter bar is a collapsible row showing the selected group's name; filterClearIcon
     * resets the group spinner to the "All" entry.
     */
    @BindView(R.id.filter_clear)
    AppCompatImageView filterClearIcon;
    @BindView(R.id.group_filter_title)
    TextView filterTitle;
    @BindView(R.id.filter_container)
    LinearLayout filterListContainer;

    /**
     * Created in onCreate and set to null in onDestroy. The billing callbacks test for null first,
     * so results arriving after destroy are ignored.
     */
    IabHelper iabHelper;
    /**
     * Rationale snackbar for the storage permission; it stays null until the first denial.
     */
    Snackbar snackbar;
    /**
     * Holds the billing setup failure message. While it is non-null, purchase shows the no-account
     * dialog instead of launching a purchase flow; a successful setup clears it.
     */
    String playAccountError;
    SharedPreferences prefs;
    private final String lastQueryKey = "LAST_QUERY";
    /**
     * Created by RecordLoadTask on the first load and replaced when a drawer type row changes the
     * type. Search, sort, group and favourite changes call reloadRecords on it directly, so those
     * paths assume the first load has finished.
     */
    private MainViewFragment mainViewFragment;
    private FabAdapter fabAdapter;
    private MaterialSheetFab fabSheet;
    /**
     * Filled by reloadTypes and handed to CountSecurityIssuesRunnable together with the loaded
     * records.
     */
    private Map<Integer, LocalType> typesById = new HashMap<>();
    /**
     * Keyed by type id. Only ids 7, 12 and 17 are stored, and createDynamicShortcuts builds
     * launcher shortcuts from them.
     */
    private SparseArray<LocalType> shortcutTypes = new SparseArray<>();
    private boolean setupComplete = false;
    private boolean fingerprintSetupDone = false;
    private boolean qrSetupComplete = false;
    private SharedPreferences filterPrefs;
    /**
     * sortOrder, groupId and favoriteFilter are saved in filterPrefs whenever the user changes
     * them. Each change also pushes the whole tuple, with query, into
     * mainViewFragment.reloadRecords.
     */
    public SORT_ORDER sortOrder = SORT_ORDER.NAME;
    public int groupId = 0;
    /**
     * Stays -1 until restored from filterPrefs. The drawer type rows set it to
     * MainViewFragment.toFilterType of the row index. A value of 0 disables the sort spinner; any
     * other value enables it.
     */
    private int typeId = -1;
    public boolean favoriteFilter = false;
    /**
     * The current search text, or null when there is none. It is kept across recreation only while
     * the search view is expanded.
     */
    public String query = null;
    private MenuItem searchItem;
    /**
     * Latest result of RecordLoadTask. It is also the input for the security issue count.
     */
    public List<LocalRecord> records;
    private ArrayAdapter<LocalGroup> groupAdapter;
    private SwitchCompat filterSwitch;
    /**
     * Written by the security count callback on its worker thread. They are passed to
     * SecurityCenterActivity as the extras "0", "1" and "2" for critical, medium and low.
     */
    int mediumIssueCount = 0, lowIssueCount = 0, criticalIssueCount = 0;
    /**
     * Set when the user leaves for the system security settings to enrol a fingerprint. The next
     * onResume re-reads the enrolment into the fingerprint switch and clears this flag.
     */
    boolean awaitingSecuritySettings = false;
    Snackbar syncStatusSnackbar = null;
    /**
     * Both dialog fields are non-null only while their dialog is alive, because their dismiss
     * listeners reset them. showSyncPickerIfFirstTime relies on the null check to avoid opening a
     * second picker.
     */
    private AlertDialog syncPickerDialog = null;
    private AlertDialog dropboxLinkDialog = null;
    /**
     * Set by a manual sync tap and cleared when the sync ends or the Wi-Fi probe fails. It decides
     * whether SYNC_START shows a snackbar (manual) or the small drawer spinner (background).
     */
    boolean syncRequested = false;
    /**
     * Indefinite snackbar shown for a manual sync. It is set back to null on dismiss, which the
     * delayed retitle and hideSyncLoading rely on.
     */
    Snackbar initSyncSnackbar = null;
    /**
     * True only while no setup-complete or fingerprint banner is pending. The sync picker and the
     * Dropbox link prompt appear only while it is true, so they wait until the banners are
     * dismissed.
     */
    private boolean setupFlowActive = true;
    /**
     * typeNames maps type ids to plural names and groupNames maps group ids to names. They are
     * rebuilt by reloadTypes and reloadGroups respectively.
     */
    public Map<Integer, String> typeNames;
    public Map<Integer, String> groupNames;
    private int navSelectedColor;
    private int accentColor;
    /**
     * Debounce pair for search: text changes repost searchRunnable after removing any pending one.
     */
    private final Handler searchHandler;
    private final Runnable searchRunnable;
    private final LocalRecordRepo recordRepo = new LocalRecordRepo();
    private final LocalGroupRepo groupRepo = new LocalGroupRepo();
    private final LocalTypeRepo typeRepo = new LocalTypeRepo();
    /**
     * A successful purchase goes on to consumePurchase. A failure, including a cancelled flow, is
     * only logged and leaves the UI unchanged.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper == null) return;

            if (result.isSuccess()) {
                consumePurchase(purchase);
            } else if (result.isFailure()) {
                LogUtil.logDebug(result.message);
            }
        }
    };
    /**
     * A Spinner reports its initial selection through onItemSelected after the adapter is set.
     * These two flags swallow that first call for each spinner, so restoring a saved selection
     * does not trigger a delayed reload.
     */
    private boolean ignoreFirstGroupSelect = true;
    private boolean firstLoadPending = true;
    private boolean ignoreFirstSortSelect = true;
    /**
     * Registered for LOCK_ACTION in onCreate. finishAffinity closes this activity and the ones
     * below it in the task that share its affinity.
     */
    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAffinity();
        }
    };
    /**
     * Handles sync lifecycle broadcasts. An error message short-circuits everything. Otherwise the
     * action picks the reload and indicator work, and afterwards any action carrying type id 7 and
     * a group id may relax the filters through applyGroupFilter.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updated = intent.getBooleanExtra("MUST_UPDATE", false);
            boolean recordsUpdated = intent.getBooleanExtra("MUST_UPDATE_RECORDS", false);
            boolean typesUpdated = intent.getBooleanExtra("MUST_UPDATE_TYPES", false);
            boolean groupsUpdated = intent.getBooleanExtra("MUST_UPDATE_GROUPS", false);
            String errMessage = intent.hasExtra("SYNC_ERR_MSG") ? intent.getStringExtra("SYNC_ERR_MSG") :
                    null;

            // With an error, the reload switch and the trailing group check are both skipped. If
            // the manual-sync snackbar is up, it shows the error and its "got it" action ends the
            // sync state through hideSyncLoading; otherwise the indicator is hidden at once.
            if (errMessage != null) {
                if (initSyncSnackbar != null && initSyncSnackbar.isShown()) {
                    initSyncSnackbar.setText(errMessage);
                    initSyncSnackbar.setAction(R.string.got_it_str, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            hideSyncLoading();
                        }
                    });
                } else {
                    hideSyncLoading();
                }
                return;
            }

            // Both ids default to -1 when absent, so the check at the end runs only when the
            // sender supplied a group id.
            int typeId = intent.getIntExtra("TYPE_ID", -1);
            int groupId = intent.getIntExtra("GROUP_ID", -1);
            boolean isFavorite = intent.getBooleanExtra("FAVORITE", false);

            switch (action) {
                case "com.jalrator.barolo.action.SYNC":
                    // MUST_UPDATE takes priority and reloads groups, types and records. Otherwise
                    // only the first flag set, checked in the order records, types, groups, is
                    // honoured; a broadcast with both records and types flags reloads records
                    // alone.
                    if (updated) {
                        reloadGroups(true);
                        reloadTypes(true);
                        reloadRecords();
                    } else if (recordsUpdated) {
                        reloadRecords();
                    } else if (typesUpdated) {
                        reloadTypes(true);
                    } else if (groupsUpdated) {
                        reloadGroups(true);
                    }
                    // Runs after every SYNC broadcast, even when nothing changed, so the spinner
                    // or snackbar ends with the sync.
                    hideSyncLoading();
                    break;
                case "com.jalrator.barolo.action.SYNC_START":
                    showSyncLoading();
                    break;
                case "com.jalrator.barolo.action.BACKUP_ERR_ACTION":
                    LogUtil.logVerbose("Backup Error!");
                    break;
                // When the network comes back, any sync status snackbar is dropped and the FAB
                // returns.
                case "NETWORK_AVAILABLE_ACTION":
                    if (syncStatusSnackbar != null) {
                        syncStatusSnackbar.dismiss();
                    }
                    animateFabIn();
                    break;
                default:
                    break;
            }

            // Runs for every action that reaches here, not only SYNC, as long as the extras match.
            if (typeId == 7 && groupId != -1) {
                applyGroupFilter(isFavorite, groupId);
            }
        }
    };
    boolean fabAnimating = false;
    int securityIssueCount = 0;

    /**
     * Builds the search debounce pair. The Handler binds to the looper of the constructing thread.
     * The runnable reads sortOrder, groupId, favoriteFilter and query when it fires, not when it
     * was posted, so only the latest text is searched.
     */
    public MainActivity() {
        // Search
        this.searchHandler = new Handler();
        this.searchRunnable = new Runnable() {
            @Override
            public final void run() {
                mainViewFragment.reloadRecords(sortOrder, groupId, favoriteFilter, query);
            }
        };
    }

    /**
     * A positive day count makes the account a trial; zero or less makes it free. applyAccountType
     * is called only when the stored type differs, so repeated calls do not reapply it. The trial
     * banner is shown in both cases.
     */
    private void updateTrialState(int daysRemaining) {
        AppSettingModel settings = BaroloApplication.getInstance().appSettings;
        ACCOUNT_TYPE accountType = AppSettingModel.getAccountType();

        if (daysRemaining > 0) {
            if (accountType != ACCOUNT_TYPE.TRIAL) {
                Util.applyAccountType(ACCOUNT_TYPE.TRIAL, this);
            }
            this.mTrialContainer.setVisibility(View.VISIBLE);
            this.mTrialDaysMsg.setText(R.string.nav_trial_active_msg);
            this.mTrialDays.setText(Integer.toString(daysRemaining < 0 ? 0 : daysRemaining));

            // Colour bands by days left: 25 and up green, 19–24 dark green, 13–18 yellow, 7–12
            // orange, below 7 red. For example, 10 days shows orange and 3 days shows red.
            this.mTrialDays.setTextColor(daysRemaining >= 25 ? getResources().getColor(R.color.greenColor) : daysRemaining >= 19 ? getResources().getColor(R.color.darkGreenColor) : daysRemaining >= 13 ? getResources().getColor(R.color.yellowColor) : daysRemaining >= 7 ? getResources().getColor(R.color.orangeColor) : getResources().getColor(R.color.redColor));
            this.mTrialDays.setVisibility(View.VISIBLE);
            this.mTrialDaysRemaining.setVisibility(View.VISIBLE);
        } else {
            if (accountType != ACCOUNT_TYPE.FREE) {
                Util.applyAccountType(ACCOUNT_TYPE.FREE, this);
            }
            this.mTrialContainer.setVisibility(View.VISIBLE);
            this.mTrialDaysMsg.setText(R.string.nav_trial_expired_msg);
            this.mTrialDays.setVisibility(View.GONE);
            this.mTrialDaysRemaining.setVisibility(View.GONE);
            // Once the trial has ended, the sync row is restyled because the account change can
            // affect which sync options apply.
            updateSyncStatusIcon();

            // The expiry dialog appears at most once. accountType was read before applyAccountType
            // ran, so it shows only when the account was a trial until this call and
            // TRIAL_END_WARNING is unset; the flag is stored right after showing.
            if (accountType == ACCOUNT_TYPE.TRIAL && !prefs.getBoolean("TRIAL_END_WARNING", false)) {
                Util.createAlertDialog(this, getString(R.string.trial_expire_warning_title), getString(R.string.trial_expire_warning_msg), getString(R.string.upgrade_str), getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        purchase(ACCOUNT_TYPE.Pro);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false, false).show();
                this.prefs.edit().putBoolean("TRIAL_END_WARNING", true).apply();
            }
        }
        this.mLearnMoreAction.setText(R.string.nav_learn_more);
    }

    /**
     * Restoring is not offered: the method only shows an informational dialog with a single OK
     * button.
     */
    @Override
    public final void restorePurchases() {
        Util.createAlertDialog(this,
                getString(R.string.subs_unavailable_title),
                getString(R.string.subs_unavailable_desc),
                getString(R.string.ok_str),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, false, false).show();
    }

    /**
     * Three outcomes. A billing setup error shows the no-account dialog. A live helper launches
     * the "pro_license" flow with the Parse username as extra data. A missing helper, or an async
     * operation already in progress, resets the account type and shows the trial banner.
     */
    @Override
    public final void purchase(ACCOUNT_TYPE type) {
        if (playAccountError != null) {
            Util.createAlertDialog(this, getString(R.string.err_no_google_play_account_title), getString(R.string.err_no_google_play_account), getString(R.string.ok_str), null, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, false, false).show();
            return;
        }
        if (iabHelper != null) {
            try {
                iabHelper.flagEndAsync();
                // ParseUser.getCurrentUser() must be non-null here, because its username is read
                // unconditionally.
                String username = ParseUser.getCurrentUser().getUsername();
                iabHelper.launchPurchaseFlow(this, "pro_license", purchaseListener, username);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                AppSettingModel settings = BaroloApplication.getInstance().appSettings;
                AppSettingModel.resetAccountType();
                this.mTrialContainer.setVisibility(View.VISIBLE);
            }
        } else {
            AppSettingModel settings = BaroloApplication.getInstance().appSettings;
            AppSettingModel.resetAccountType();
            this.mTrialContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clean key directory
        Util.clearKeyDirectory();
        Util.linkInstallationUser();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must follow setContentView, because ButterKnife looks the bound views up in the inflated
        // layout; every later line uses them.
        ButterKnife.bind(this);

        this.awaitingSecuritySettings = false;
        this.playAccountError = null;
        this.accentColor = this.getResources().getColor(R.color.colorAccent);
        this.navSelectedColor = this.getResources().getColor(R.color.navSelectedColor);

        // PREFS holds setup and one-shot flags; FILTER_PREFS holds only the restored list filters.
        this.prefs = getSharedPreferences("PREFS", 0);
        this.filterPrefs = getSharedPreferences("FILTER_PREFS", 0);

        this.typeNames = new HashMap<>();
        this.groupNames = new HashMap<>();

        // The storage read permission is checked on every create. A grant creates the storage
        // directories; a denial shows a persistent rationale and hides the FAB.
        Dexter.withActivity(this)
                .withPermission("android.permission.READ_EXTERNAL_STORAGE")
                .withListener(new PermissionListener() {
                    @Override
                    public final void onPermissionGranted(PermissionGrantedResponse response) {
                        // Guarded because the snackbar exists only after an earlier denial.
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        // Storage directories are created only after the grant, since creating
                        // them needs the permission.
                        Util.ensureStorageDirs();
                    }

                    @Override
                    public final void onPermissionDenied(PermissionDeniedResponse response) {
                        // The rationale stays until acted on, offers a settings action, and the
                        // FAB hides meanwhile.
                        snackbar = Snackbar.make(mNewRecord, R.string.rationale_wes, Snackbar.LENGTH_INDEFINITE);
                        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            @Override
                            public final void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                animateFabIn();
                            }
                        });
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                        snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                Util.openAppSettings();
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                        animateFabOut();
                    }

                    @Override
                    public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission dialog appear again
                        // instead of pausing for a custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();

        setSupportActionBar(this.toolbar);

        // Posted so it runs after the first layout pass, when mNewRecord can anchor a snackbar and
        // be animated.
        this.mNewRecord.post(new Runnable() {
            @Override
            public final void run() {
                if (getIntent() != null) {
                    boolean msgRead = prefs.getBoolean("RESTORE_MSG", false);
                    String msg = getIntent().getStringExtra("RESTORE_MSG");
                    // The message shows only when the intent carries it and the RESTORE_MSG flag
                    // is true; clearing the flag shows it once.
                    if (msg == null || !msgRead) {
                        animateFabIn();
                        return;
                    }
                    // The FAB stays hidden while the restore message shows and slides back when
                    // the snackbar is dismissed.
                    animateFabOut();
                    prefs.edit().putBoolean("RESTORE_MSG", false).apply();
                    Snackbar recordRestore = Snackbar.make(mNewRecord, msg, Snackbar.LENGTH_LONG);
                    recordRestore.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public final void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            animateFabIn();
                        }
                    });
                    recordRestore.show();
                    return;
                }
                animateFabIn();
            }
        });

        // Beyond 10% open, the FAB slides out; below that, it slides back. The animate methods
        // return early while an animation runs, so the stream of slide events does not restart it
        // on each frame.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle
                (this, this.mDrawer, this.toolbar, R.string.navigation_drawer_open, R.string
                        .navigation_drawer_close) {
            @Override
            public final void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (slideOffset >= 0.1f) {
                    animateFabOut();
                } else {
                    animateFabIn();
                }
            }
        };
        this.mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        int color = getResources().getColor(R.color.colorLightBackground);

        this.mNewRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // A press snaps the FAB back to full position and opacity, even if it was halfway
                // through hiding.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewCompat.animate(mNewRecord).translationY(0.0f).alpha(1.0f).start();
                }
                // Consumes the release while the FAB animates, so no click fires.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return fabAnimating;
                }
                return false;
            }
        });
        // Links the FAB, the sheet and the dim overlay, so tapping the FAB opens the type sheet
        // coloured with the light background and accent colour.
        this.fabSheet = new MaterialSheetFab(this.mNewRecord, this.sheet,
                this.overlay, color, this.accentColor);

        // Starts empty; reloadTypes later inserts the type items into fabAdapter.items.
        ArrayList<FabItem> mTypeItemList = new ArrayList<>();

        LinearLayoutManager fabLayoutManager = new LinearLayoutManager(this, LinearLayoutManager
                .VERTICAL, false);
        this.mFabView.setLayoutManager(fabLayoutManager);
        this.fabAdapter = new FabAdapter(this, mTypeItemList, this.fabSheet, this.mNewRecord);
        this.mFabView.setAdapter(this.fabAdapter);

        // Starts empty and is filled by reloadGroups from onResume. Setting the adapter later
        // produces the first selection event that ignoreFirstGroupSelect swallows.
        this.groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<LocalGroup>());
        this.mGroupFilterAction.setAdapter(this.groupAdapter);

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_item, getResources().getStringArray(R.array.nav_sort_options));
        this.mSortAction.setAdapter(sortAdapter);
        // A placeholder selection; the saved order below overwrites it.
        this.mSortAction.setSelection(SORT_ORDER.NAME.value);

        this.mAllItemsAction.setOnClickListener(this);
        this.mRecentsAction.setOnClickListener(this);
        this.mLoginsAction.setOnClickListener(this);
        this.mCardsAction.setOnClickListener(this);
        this.mNotesAction.setOnClickListener(this);
        this.mGroupFilterAction.setOnItemSelectedListener(this);
        this.mSortAction.setOnItemSelectedListener(this);
        this.mLockAction.setOnClickListener(this);
        this.mSecurityAction.setOnClickListener(this);
        this.mBrowserAction.setOnClickListener(this);
        this.mSettingsAction.setOnClickListener(this);
        this.mLearnMoreAction.setOnClickListener(this);
        this.filterClearIcon.setOnClickListener(this);
        this.mSetupCompleteViewBtn.setOnClickListener(this);
        this.mFingerprintSetupBtn.setOnClickListener(this);
        this.mFingerprintSetupSwitch.setOnCheckedChangeListener(this);
        this.mSyncAction.setOnClickListener(this);

        this.iabHelper = new IabHelper(this, Util.getPublicKey());

        // Setup finishes asynchronously, so purchase can run before it completes; the error field
        // then still holds its previous value.
        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public final void onIabSetupFinished(IabResult result) {
                // The earlier error is cleared and purchases consumed only while the helper still
                // exists.
                if (result.isSuccess()) {
                    if (iabHelper != null) {
                        playAccountError = null;
                        Util.consumePurchases(iabHelper);
                    }
                    return;
                }
                LogUtil.logDebug("Billing setup failed: " + result.message);
                playAccountError = result.message;
            }
        });

        // Starts the badge at 0 until the first count arrives from RecordLoadTask.
        this.updateSecurityCount(0);

        // These four actions drive syncReceiver. It is registered here and unregistered in
        // onDestroy, so it lives as long as the activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrator.barolo.action.SYNC");
        intentFilter.addAction("com.jalrator.barolo.action.SYNC_START");
        intentFilter.addAction("com.jalrator.barolo.action.BACKUP_ERR_ACTION");
        intentFilter.addAction("NETWORK_AVAILABLE_ACTION");

        registerReceiver(this.syncReceiver, intentFilter);

        // -1 means nothing was stored, and values above 3 are treated as invalid; both fall back
        // to NAME. For example, a stored 2 maps through sortOrderFromValue, while a stored 5
        // becomes NAME.
        int savedSortOrder = this.filterPrefs.getInt("latestOrder", -1);
        SORT_ORDER order = savedSortOrder == -1 || savedSortOrder > 3 ? SORT_ORDER.NAME :
                SORT_ORDER.sortOrderFromValue(savedSortOrder);

        this.mSortAction.setSelection(order.value);
        this.sortOrder = order;

        this.groupId = this.filterPrefs.getInt("latestGroupId", 0);
        // If getGroup returns null for the stored id, updateGroupFilter resets groupId to 0 and
        // rewrites the preference.
        this.updateGroupFilter(LocalGroupRepo.getGroup(this.groupId));
        this.favoriteFilter = this.filterPrefs.getBoolean("isFavoriteFilter", false);
        this.typeId = this.filterPrefs.getInt("latestTypeId", -1);

        // The sort spinner is disabled only for type id 0; it is enabled for any other value,
        // including the unset -1.
        if (this.typeId != 0) {
            this.enableSortSpinner();
        } else {
            this.disableSortSpinner();
        }

        // Defaults to the All items row. getEmptyStateIndex results 1 to 4 pick the matching
        // drawer row, and any other value keeps All items.
        View selectedNav = this.mAllItemsAction;

        switch (MainViewFragment.getEmptyStateIndex(this.typeId)) {
            case 0:
            default:
                break;
            case 1:
                selectedNav = this.mRecentsAction;
                break;
            case 2:
                selectedNav = this.mLoginsAction;
                break;
            case 3:
                selectedNav = this.mCardsAction;
                break;
            case 4:
                selectedNav = this.mNotesAction;
                break;
        }
        selectedNav.setBackgroundColor(this.navSelectedColor);

        // The setup flow is active only while neither setup flag is stored; onResume recomputes it
        // on each return.
        this.setupFlowActive = !this.prefs.getBoolean("SETUP_COMPLETE", false) && !this.prefs.getBoolean("QR_SETUP_COMPLETE", false);

        this.showDropboxLinkPrompt();
        registerReceiver(this.lockReceiver, new IntentFilter("LOCK_ACTION"));
        // Starts the first load. The fragment is created in RecordLoadTask.onPostExecute, not
        // here.
        this.reloadRecords();
    }

    /**
     * Shows the link prompt only under four conditions together: Dropbox is the sync setting, the
     * sync picker is not showing, Dropbox is not linked, and the setup flow is active. The dialog
     * is not cancellable, so one of its two buttons must close it.
     */
    private void showDropboxLinkPrompt() {
        if (AppSettingModel.getSyncSetting() == SYNC_SETTING.DROPBOX_SYNC &&
                (syncPickerDialog == null || !syncPickerDialog.isShowing()) &&
                !Dropbox.getInstance().isLinked() &&
                setupFlowActive) {

            this.dropboxLinkDialog = Util.createAlertDialog(this,
                    getString(R.string.link_dropbox_title),
                    getString(R.string.link_dropbox_desc),
                    getString(R.string.link_str),
                    getString(R.string.dont_link_str),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, SettingsSyncActivity.class);
                            MainActivity.this.startActivity(intent);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    false,
                    false
            );

            dropboxLinkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared on dismiss so the field does not hold a closed dialog; onPause also
                    // dismisses it.
                    dropboxLinkDialog = null;
                }
            });
            dropboxLinkDialog.setCanceledOnTouchOutside(false);
            dropboxLinkDialog.setCancelable(false);
            dropboxLinkDialog.show();
        }
    }

    /**
     * First resets the sync row to a neutral, visible state, then styles it by setting. Cloud gets
     * its icon and stops. Wi-Fi and Dropbox are dimmed to 0.4 with a warning when not linked. Any
     * other setting hides the row.
     */
    public final void updateSyncStatusIcon() {
        findViewById(R.id.sync_container).setVisibility(View.GONE);
        findViewById(R.id.sync_loading).setVisibility(View.GONE);
        findViewById(R.id.sync_indicator).setVisibility(View.GONE);
        this.mSyncWarning.setVisibility(View.GONE);
        this.mSyncWarning.setText("");
        this.mSyncAction.setVisibility(View.VISIBLE);
        this.mSyncActionIcon.setAlpha(1.0f);
        this.mSyncActionText.setAlpha(1.0f);

        if (AppSettingModel.getSyncSetting() == SYNC_SETTING.CLOUD_SYNC) {
            this.mSyncActionIcon.setImageResource(R.drawable.cloud_outline);
            return;
        }

        if (AppSettingModel.getSyncSetting() == SYNC_SETTING.WIFI_SYNC) {
            this.mSyncActionIcon.setImageResource(R.drawable.wi_fi);
            // Wi-Fi sync needs Wi-Fi enabled and connected, and the Parse user must have both
            // syncIPAddresses and syncSSID. If any is missing, the row is dimmed. Otherwise an
            // asynchronous reachability probe starts, which may dim it again when the result
            // arrives.
            if (!Util.isWifiEnabled() || !Util.isWifiConnected() || !ParseUser.getCurrentUser().has("syncIPAddresses") || !ParseUser.getCurrentUser().has("syncSSID")) {
                this.mSyncActionIcon.setAlpha(0.4f);
                this.mSyncActionText.setAlpha(0.4f);
                this.mSyncWarning.setText(R.string.wifi_not_linked);
                this.mSyncWarning.setVisibility(View.VISIBLE);
            } else {
                this.checkWifiConnection(null);
                this.mSyncActionIcon.setAlpha(1.0f);
                this.mSyncActionText.setAlpha(1.0f);
                this.mSyncWarning.setVisibility(View.GONE);
            }
        } else {
            if (AppSettingModel.getSyncSetting() == SYNC_SETTING.DROPBOX_SYNC) {
                this.mSyncActionIcon.setImageResource(R.drawable.dropbox);
                if (Dropbox.getInstance().isLinked()) {
                    this.mSyncActionIcon.setAlpha(1.0f);
                    this.mSyncActionText.setAlpha(1.0f);
                    this.mSyncWarning.setVisibility(View.GONE);
                } else {
                    this.mSyncActionIcon.setAlpha(0.4f);
                    this.mSyncActionText.setAlpha(0.4f);
                    this.mSyncWarning.setText(R.string.dropbox_not_linked);
                    this.mSyncWarning.setVisibility(View.VISIBLE);
                }
            } else {
                this.mSyncAction.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A count of 0 keeps the neutral badge; any other count switches to the red background.
     */
    private void updateSecurityCount(int count) {
        if (count == 0)
            this.mSecurityCenterCount.setBackgroundResource(R.drawable.sec_center_count_bg);
        else
            this.mSecurityCenterCount.setBackgroundResource(R.drawable.sec_center_count_bg_red);
        this.mSecurityCenterCount.setText(Integer.toString(count));
    }

    /**
     * A null group resets groupId to 0 and persists that. An item id of 0 means no group filter
     * and only hides the bar. Any other group shows its name and grows the bar to 32 dp over 200
     * ms.
     */
    private void updateGroupFilter(LocalGroup group) {
        if (group == null) {
            this.hideGroupFilter();
            this.groupId = 0;
            this.filterPrefs.edit().putInt("latestGroupId", 0).apply();
            return;
        }

        if (group.getItemId() == 0) {
            this.hideGroupFilter();
            return;
        }

        String groupName = group.getName();

        this.filterTitle.setText(groupName);
        this.filterListContainer.setVisibility(View.VISIBLE);

        final ResizeAnimation animation = new ResizeAnimation(this.filterListContainer, SizeHelper.dpToPx(32.0f, this));
        animation.setDuration(200);
        this.filterListContainer.startAnimation(animation);
    }

    /**
     * Shrinks the bar over 200 ms and marks it GONE after the same 200 ms, so the view is removed
     * only once the shrink has finished.
     */
    private void hideGroupFilter() {
        this.filterTitle.setText("");
        final ResizeAnimation animation = new ResizeAnimation(this.filterListContainer, 0);
        animation.setDuration(200);
        this.filterListContainer.startAnimation(animation);
        this.filterListContainer.postDelayed(new Runnable() {
            @Override
            public final void run() {
                filterListContainer.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * The indices 0 to 4 follow the drawer rows: all items, recents, logins, cards, notes. Each
     * count respects the current group and favourite filters.
     */
    public final void updateNavCounts() {
        this.mAllCount.setText(String.valueOf(this.countRecords(0)));
        this.mRecentsCount.setText(String.valueOf(this.countRecords(1)));
        this.mLoginsCount.setText(String.valueOf(this.countRecords(2)));
        this.mCardsCount.setText(String.valueOf(this.countRecords(3)));
        this.mNotesCount.setText(String.valueOf(this.countRecords(4)));
    }

    /**
     * With a callback, this only refetches the user and hands over the result; the purchase path
     * uses it. Without one, the default handler refreshes username, sync preference, account
     * level, trial state and remote sync setting. The lock only covers starting the fetch, because
     * the callback runs later.
     */
    private synchronized void fetchCurrentUser(GetCallback<ParseUser> callback) {
        if (callback != null) {
            ParseUser.getCurrentUser().fetchInBackground(callback);
        } else {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    if (e == null) {
                        BetaUpgrade.extendTrialStart();
                        showUsername();
                        applyCloudSyncPreference();
                        ACCOUNT_TYPE curType = BaroloApplication.getInstance().appSettings.getAccountType();
                        // -1 stands for a user without a paidLevel field and falls to the default
                        // branch.
                        int paidLevel = -1;
                        // Users without the field keep -1, which falls to the default branch.
                        if (parseUser.has("paidLevel")) {
                            paidLevel = parseUser.getInt("paidLevel");
                        }
                        // Levels 1, 2 and 100 count as Pro: the type changes only if not already
                        // Pro, and the trial banner is hidden.
                        switch (paidLevel) {
                            case 1:
                            case 2:
                            case 100:
                                if (curType != ACCOUNT_TYPE.Pro) {
                                    Util.applyAccountType(ACCOUNT_TYPE.Pro, MainActivity.this);
                                }
                                mTrialContainer.setVisibility(View.GONE);
                                break;
                            default:
                                checkTrialState();
                                break;
                        }
                        // Runs after the level decision, so a remote sync setting is applied
                        // whether the user is Pro or not.
                        applyRemoteSyncSetting();
                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        reLogIn(e);
                    } else {
                        Util.handleParseError(MainActivity.this, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // false means each list is rebuilt only when it is still empty; sync broadcasts pass true
        // to force a rebuild.
        reloadTypes(false);
        reloadGroups(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                clearFirstLoadFlag();
            }
        }, 300);
        AppSettingModel settings = BaroloApplication.getInstance().appSettings;
        ACCOUNT_TYPE accountType = AppSettingModel.getAccountType();

        // Hides the trial banner right away for accounts that are neither trial nor free, using
        // the stored type, before the network fetch refreshes it.
        if (accountType != ACCOUNT_TYPE.TRIAL && accountType != ACCOUNT_TYPE.FREE) {
            this.mTrialContainer.setVisibility(View.GONE);
        }

        // Without a network, the screen keeps the stored account state until a later resume.
        if (Util.isNetworkConnected((Context) this)) fetchCurrentUser(null);

        BetaUpgrade.upgradeLegacyHeuristics(this);

        this.qrSetupComplete = this.prefs.getBoolean("QR_SETUP_COMPLETE", false);
        this.setupComplete = this.prefs.getBoolean("SETUP_COMPLETE", false);

        // The QR setup text wins over the sign-up text when both flags are set. Either flag shows
        // the setup-complete banner, locks the drawer closed and pauses the setup prompts.
        if (this.qrSetupComplete) {
            this.mSetupCompleteViewTitle.setText(getString(R.string.authenticated_colon_str));
            this.mSetupCompleteViewMsg.setText(String.format(getString(R.string.setup_complete_signin_msg), ParseUser.getCurrentUser().getUsername()));
        } else if (this.setupComplete) {
            this.mSetupCompleteViewTitle.setText(getString(R.string.important_colon_str));
            this.mSetupCompleteViewMsg.setText(getString(R.string.setup_complete_signup_msg));
        }

        if (!this.setupComplete && !this.qrSetupComplete) {
            this.mSetupCompleteView.setVisibility(View.GONE);
            this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            this.setupFlowActive = true;
        } else {
            Util.updateLocalChangeDates();

            this.mSetupCompleteView.setVisibility(View.VISIBLE);
            this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.setupFlowActive = false;
        }

        // Only paid accounts with FINGERPRINT_VIEW stored and fingerprint hardware present see the
        // fingerprint banner. In that case fingerprintSetupDone ends up false, which makes the
        // setup-complete button ignore taps until the fingerprint banner is dismissed.
        boolean hasPaidAccount = Util.isPaidAccount();

        if (hasPaidAccount) {
            this.fingerprintSetupDone = (prefs.getBoolean("FINGERPRINT_VIEW", false) && Reprint.isHardwarePresent());

            if (this.fingerprintSetupDone) {
                this.setupFlowActive = false;
                this.fingerprintSetupDone = false;
                this.mFingerprintSetup.setVisibility(View.VISIBLE);
                this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                if (Reprint.hasFingerprintRegistered()) {
                    this.mFingerprintSetupSwitch.setChecked(true);
                }

            } else {
                this.fingerprintSetupDone = true;
                this.mFingerprintSetup.setVisibility(View.GONE);
                this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            // Unpaid accounts clear FINGERPRINT_VIEW, so the banner cannot reappear after an
            // upgrade unless the flag is set again.
            this.fingerprintSetupDone = true;
            this.prefs.edit().putBoolean("FINGERPRINT_VIEW", false).apply();
            this.mFingerprintSetup.setVisibility(View.GONE);
            this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        // Runs after reloadTypes, which fills shortcutTypes when the FAB list was empty.
        this.createDynamicShortcuts();
        updateSyncStatusIcon();
        showSyncPickerIfFirstTime();

        // Returning from system security settings, the switch reflects whether a fingerprint was
        // actually enrolled there.
        if (awaitingSecuritySettings) {
            mFingerprintSetupSwitch.setChecked(Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered());
            awaitingSecuritySettings = false;
        }

        // The review sheet needs more than 10 launches and no review. It also needs either no
        // dismissal, or a dismissal with the counter past 20, in which case the counter is reset
        // first. For example, dismissed with count 21 and 12 launches, the counter resets and the
        // sheet still shows.
        ReviewManager manager = ReviewManager.getInstance();
        int count = manager.getCount();
        int dismissCount = ReviewManager.getLaunchCount();

        LogUtil.logDebug("Count: " + count);
        boolean countExceeded = manager.isDismissed() && (count > 20);
        if (countExceeded) manager.resetCount();

        if ((!manager.isReviewed() && !manager.isDismissed() && dismissCount > 10) || (!manager.isReviewed() && dismissCount > 10 && countExceeded))
            new ReviewEncouragementSheet().show(getSupportFragmentManager(), "ReviewEncouragementSheet");
    }

    /**
     * Dynamic shortcuts exist only on API 25 and above. They are built only when none exist yet,
     * so existing shortcuts are not replaced here. Types missing from shortcutTypes make
     * Util.createShortcut return null, and those are skipped.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void createDynamicShortcuts() {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            int[] devTypes = new int[]{17, 7, 12};
            List<ShortcutInfo> existingShortcuts = shortcutManager.getDynamicShortcuts();
            if (existingShortcuts.size() == 0) {
                List<ShortcutInfo> shortcuts = new ArrayList<>();
                for (int devType : devTypes) {
                    ShortcutInfo shortcut = Util.createShortcut(this, this.shortcutTypes, devType);
                    if (shortcut != null) {
                        shortcuts.add(shortcut);
                    }
                }
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
        }
    }

    /**
     * Dismissing here fires the dismiss listeners, which reset the dialog fields, so onResume can
     * open the picker or prompt again.
     */
    @Override
    protected void onPause() {
        if (syncPickerDialog != null && syncPickerDialog.isShowing()) {
            syncPickerDialog.dismiss();
        }
        if (dropboxLinkDialog != null && dropboxLinkDialog.isShowing()) {
            dropboxLinkDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Unregisters both receivers registered in onCreate. Disposal errors are swallowed, and the
     * helper is set to null in finally, so late billing callbacks see null and stop.
     */
    @Override
    protected void onDestroy() {
        if(syncReceiver != null)
            this.unregisterReceiver(this.syncReceiver);

        unregisterReceiver(this.lockReceiver);
        if (this.iabHelper != null) {
            try {
                this.iabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.iabHelper = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the group spinner only when it is empty or the rebuild is forced. Stored groups
     * follow the "All" entry, and the selection becomes the position of the current groupId, or 0.
     * For example, groups 4 and 9 with groupId 9 give All, 4, 9 with selection 2. No groups leave
     * the adapter empty.
     */
    private void reloadGroups(boolean override) {
        if ((groupAdapter != null && groupAdapter.getCount() == 0) || override) {
            // The adapter is created in onCreate, so this guard covers a call made before it
            // exists.
            if(groupAdapter == null)
                groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<LocalGroup>());
            this.groupAdapter.clear();
            this.groupNames.clear();

            List<LocalGroup> groups = LocalGroupRepo.getAllGroups();
            int selection = 0;
            if (groups.size() > 0) {
                LocalGroup group = Util.createLocalGroup(getString(R.string.all_str));
                this.groupAdapter.add(group);
                // Position 0 is the "All" entry
                int position = 1;
                for (LocalGroup g : groups) {
                    if (g.getItemId() == this.groupId) selection = position;
                    this.groupAdapter.add(g);
                    this.groupNames.put(g.getItemId(), g.getName());
                    position++;
                }
                this.groupAdapter.notifyDataSetChanged();
            }
            this.mGroupFilterAction.setSelection(selection);
        }
    }

    /**
     * Slides the FAB 200 px down at half opacity and then marks it GONE. A call made while another
     * FAB animation runs is dropped, so whichever animation started first wins.
     */
    public final void animateFabOut() {
        if (this.fabAnimating) return;

        if (this.mNewRecord != null) {
            ViewCompat.animate(this.mNewRecord).translationY(200.0f).alpha(0.5f).setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                @Override
                public final void onAnimationStart(View view) {
                    fabAnimating = true;
                }

                @Override
                public final void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                    fabAnimating = false;
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    /**
     * The FAB is made visible when the animation starts, so it can slide back from GONE.
     */
    public final void animateFabIn() {
        if (this.fabAnimating) return;

        if (this.mNewRecord != null) {
            ViewCompat.animate(this.mNewRecord).translationY(0.0f).alpha(1.0f).setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                @Override
                public final void onAnimationStart(View view) {
                    view.setVisibility(View.VISIBLE);
                    fabAnimating = true;
                }

                @Override
                public final void onAnimationEnd(View view) {
                    fabAnimating = false;
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved without a query, so restoring reads null in that case.
        if (this.query != null) {
            outState.putString(this.lastQueryKey, this.query);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // searchItem exists only after onCreateOptionsMenu; without an expanded search view, the
        // saved query is not restored.
        if (this.searchItem != null && this.searchItem.isActionViewExpanded()) {
            this.query = savedInstanceState.getString(this.lastQueryKey);
        }
    }

    /**
     * Builds the FAB sheet from the type repository when the sheet is empty or a rebuild is
     * forced. Each type's sort key is its index in R.array.types_order, or 50 when absent. For
     * example, types_order {3, 1} keys id 3 as 0, id 1 as 1, and other ids as 50.
     */
    private void reloadTypes(boolean override) {
        if ((fabAdapter != null && fabAdapter.getItemCount() == 0) || override) {
            SparseIntArray preferredOrder = new SparseIntArray();
            int[] order = getResources().getIntArray(R.array.types_order);

            for (int i = 0; i < order.length; i++) {
                preferredOrder.put(order[i], i);
            }

            this.typesById.clear();
            // Clears before reading the repository, so an empty result leaves an empty sheet and
            // an empty typesById.
            this.fabAdapter.items.clear();
            this.fabAdapter.notifyDataSetChanged();

            List<LocalType> types = LocalTypeRepo.getTypes(true);

            if (types.size() == 0) return;

            // The alphabetical sort by singular name only sets the order before
            // Collections.sort(items) applies FabItem's natural ordering.
            Collections.sort(types, new Comparator<LocalType>() {
                @Override
                public int compare(LocalType lhs, LocalType rhs) {
                    return lhs.getSingularName().compareTo(rhs.getSingularName());
                }
            });

            List<FabItem> items = new ArrayList<>();

            for (int i = 0; i < types.size(); i++) {
                LocalType type = types.get(i);
                this.typesById.put(type.getItemId(), type);
                FabItem item = new FabItem(type.getItemId(), type.getSingularName(), type.getIconName(), "unknown", preferredOrder.indexOfKey(type.getItemId()) >= 0 ? preferredOrder.get(type.getItemId()) : 50);
                this.typeNames.put(type.getItemId(), type.getPluralName());
                items.add(item);
                // Only these three ids are kept for launcher shortcuts; entries already in
                // shortcutTypes are overwritten but not removed.
                if (type.getItemId() == 7 || type.getItemId() == 12 || type.getItemId() == 17) {
                    this.shortcutTypes.put(type.getItemId(), type);
                }
            }

            Collections.sort(items);

            int j = 0;

            for (FabItem item : items) {
                // Items whose iconResId is 1 are left out of the sheet. The rest are inserted one
                // at a time with notifyItemInserted, so the list animates in.
                if (item.iconResId != 1) {
                    this.fabAdapter.items.add(j, item);
                    this.fabAdapter.notifyItemInserted(j);
                    j++;
                }
            }
        }
    }

    public final List<LocalRecord> getRecords(boolean favouritesOnly, int groupId) {
        return this.recordRepo.getRecentRecords(favouritesOnly, groupId);
    }

    /**
     * Maps the drawer index to a filter type; filter type 0 counts recent records, and any other
     * type counts records of that type. Both honour groupId and favoriteFilter.
     */
    private int countRecords(int typeIndex) {
        int typeID = MainViewFragment.toFilterType(typeIndex);

        if (typeID == 0) return LocalRecordRepo.countRecentRecords(this.groupId, this.favoriteFilter);
        else return LocalRecordRepo.countFilteredRecords(typeID, this.groupId, this.favoriteFilter);
    }

    /**
     * Each call starts a new task. The lock only guards starting it; results arrive later in
     * onPostExecute.
     */
    public final synchronized void reloadRecords() {
        new RecordLoadTask().execute();
    }

    /**
     * Back closes the drawer first, then the type sheet. Otherwise the task moves to the
     * background instead of finishing, so the fragment back stack built by the type rows is not
     * popped from here.
     */
    @Override
    public void onBackPressed() {
        if (this.mDrawer.isDrawerOpen(GravityCompat.START)) {
            this.mDrawer.closeDrawer(GravityCompat.START);
        } else if (this.fabSheet.isSheetVisible()) {
            this.fabSheet.hideSheet();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
        // filterSwitch and searchItem exist only from here on; applyGroupFilter needs filterSwitch
        // to be set.
        this.filterSwitch = (SwitchCompat) filterMenuItem.getActionView().findViewById(R.id.toggle_filter);
        this.filterSwitch.setOnCheckedChangeListener(this);
        // Matches the switch to the restored filter. If this changes the switch, onCheckedChanged
        // sees equal values and skips a reload.
        this.filterSwitch.setChecked(this.favoriteFilter);

        this.searchItem = menu.findItem(R.id.action_search);
        ((SearchView) MenuItemCompat.getActionView(this.searchItem)).setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(this.searchItem, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The switch inside the action view reports changes through onCheckedChanged, so a tap on
        // its menu item is consumed without further work.
        boolean handled = id == R.id.toggle_filter;
        if (handled) {
            return handled;
        }

        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Dismisses the fingerprint banner: clears FINGERPRINT_VIEW, unlocks the drawer and fades
        // the view. fingerprintSetupDone turns true only after 1501 ms, so the setup-complete
        // button ignores taps until then. Without plain setup complete, the setup flow and sync
        // picker resume.
        if (id == R.id.fingerprint_view_btn) {
            this.prefs.edit().putBoolean("FINGERPRINT_VIEW", false).apply();

            this.fingerprintSetupDone = false;
            this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            Util.hideView(this.mFingerprintSetup, null);
            this.mFingerprintSetup.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    fingerprintSetupDone = true;
                    mFingerprintSetup.setVisibility(View.GONE);
                }
            }, 1501);

            if (!setupComplete) {
                setupFlowActive = true;
                this.showSyncPickerIfFirstTime();
            }
        } else if (id == R.id.setup_complete_btn) {
            // Acts only once the fingerprint banner is done. It clears both setup flags and
            // resumes the setup flow. The sync picker gets first chance, and the Dropbox prompt
            // appears only when the picker did not open.
            if (this.fingerprintSetupDone) {
                this.prefs.edit().putBoolean("SETUP_COMPLETE", false).apply();
                this.prefs.edit().putBoolean("QR_SETUP_COMPLETE", false).apply();

                this.setupComplete = false;
                this.qrSetupComplete = false;
                this.setupFlowActive = true;
                this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                Util.hideView(this.mSetupCompleteView, null);
                this.mSetupCompleteView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        mSetupCompleteView.setVisibility(View.GONE);
                    }
                }, 1501);

                if (!showSyncPickerIfFirstTime()) {
                    this.showDropboxLinkPrompt();
                }
            } else return;
        } else if (id == R.id.nav_action_lock) {
            // The drawer closes first; LockActivity starts 200 ms later with CLEAR_TOP and
            // NEW_TASK.
            MetricsManager.trackEvent("HamburgerLockApp");
            mDrawer.closeDrawer(GravityCompat.START);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Intent lockIntent = new Intent(MainActivity.this, LockActivity.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(lockIntent);
                }
            }, 200);
        } else if (id == R.id.nav_action_security) {
            MetricsManager.trackEvent("HamburgerOpenSecurityCenter");

            // Pro only. The security center receives the three issue counts from the last
            // RecordLoadTask, read when the delayed runnable fires.
            if (Util.isPaidAccount()) {
                this.mDrawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent(MainActivity.this, SecurityCenterActivity.class);
                        intent.putExtra("0", MainActivity.this.criticalIssueCount);
                        intent.putExtra("1", MainActivity.this.mediumIssueCount);
                        intent.putExtra("2", MainActivity.this.lowIssueCount);
                        MainActivity.this.startActivity(intent);
                    }
                }, 300);
            } else {
                Util.showProFeatureWarning(this, Pro_Feature.security_center, false);
            }
        } else if (id == R.id.nav_action_browser) {
            MetricsManager.trackEvent("HamburgerOpenBrowser");
            if (Util.isPaidAccount()) {
                this.mDrawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }, 300);
            } else {
                Util.showProFeatureWarning(this, Pro_Feature.browser, false);
            }
        } else if (id == R.id.nav_group_spinner) {
            this.mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_sort_spinner) {
            this.mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_action_settings) {
            this.mDrawer.closeDrawer(GravityCompat.START);
            MetricsManager.trackEvent("HamburgerOpenSettings");
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Intent intent;

                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            }, 300);
        } else if (id == R.id.nav_action_learnmore) {
            MetricsManager.trackEvent("HamburgerPurchaseLearnMoreButton");
            new BuyPremiumDialogFragment().show(getSupportFragmentManager(), "BuyPremiumDialog");
        } else if (id == R.id.filter_clear) {
            filterTitle.setText("");
            final ResizeAnimation animation = new ResizeAnimation(filterListContainer, 0);
            animation.setDuration(200);
            filterListContainer.startAnimation(animation);
            mGroupFilterAction.setSelection(0);
        } else if (id == R.id.nav_action_sync) {
            this.mDrawer.closeDrawer(GravityCompat.START);

            // A visible warning means the sync target is not set up, so the tap opens sync
            // settings instead of syncing.
            if (this.mSyncWarning.getVisibility() == View.VISIBLE) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent(MainActivity.this, SettingsSyncActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }, 200);
            } else {
                // Marks the sync as manual before it starts, so the SYNC_START broadcast shows the
                // snackbar instead of the drawer spinner.
                this.syncRequested = true;
                SYNC_SETTING syncSetting = AppSettingModel.getSyncSetting();
                if (syncSetting != SYNC_SETTING.NO_SYNC) {
                    // Wi-Fi sync probes the target first; only a reachable target starts the sync,
                    // and a failure clears syncRequested.
                    if (syncSetting == SYNC_SETTING.WIFI_SYNC) {
                        this.checkWifiConnection(new SyncCheckCallback() {
                            @Override
                            public final void onSuccess() {
                                Util.startSync(MainActivity.this, true, false);
                            }

                            @Override
                            public final void onFailure() {
                                syncRequested = false;
                                // The toast reports that the sync target could not be reached.
                                Toast.makeText(MainActivity.this, getResources().getStringArray(R.array.SYNC_ERRORS)[3], Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Util.startSync(this, true, false);
                    }
                    // Any setting other than cloud or Wi-Fi is logged as a Dropbox sync.
                    MetricsManager.trackEvent(syncSetting == SYNC_SETTING.CLOUD_SYNC ? "HamburgerManualCloudSync" : syncSetting == SYNC_SETTING.WIFI_SYNC ? "HamburgerManualWifiSync" : "HamburgerManualDropboxSync");
                }
            }
        } else if (id == R.id.nav_action_all_items) {
            // The five type rows share one shape and differ only in the index passed to
            // toFilterType and updateToolbarTitle: 0 all, 1 recents, 2 logins, 3 cards, 4 notes.
            // The work runs 300 ms later, after the drawer closes.
            this.mDrawer.closeDrawer(GravityCompat.START);
            v.postDelayed(new Runnable() {
                              @Override
                              public final void run() {
                                  MetricsManager.trackEvent("MainTypeFilterPicked");
                                  int oldTypeId = typeId;
                                  typeId = MainViewFragment.toFilterType(0);
                                  // Only a changed type persists, toggles the sort spinner and
                                  // swaps the fragment; choosing the current row just redraws the
                                  // highlight.
                                  if (oldTypeId != typeId) {
                                      filterPrefs.edit().putInt("latestTypeId", typeId).apply();
                                      if (typeId != 0) {
                                          enableSortSpinner();
                                      } else {
                                          disableSortSpinner();
                                      }
                                      mainViewFragment = MainViewFragment.newInstance(typeId);
                                      // Committed with state loss allowed because this runs
                                      // delayed, possibly after the activity state was saved.
                                      getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, mainViewFragment).addToBackStack("type_" + String.valueOf(typeId)).commitAllowingStateLoss();
                                      updateToolbarTitle(0);
                                  }

                                  // Every row gets the theme's selectable background back before
                                  // the tapped row is highlighted, so exactly one row stays
                                  // highlighted.
                                  TypedValue outValue = new TypedValue();
                                  getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                  mAllItemsAction.setBackgroundResource(outValue.resourceId);
                                  mRecentsAction.setBackgroundResource(outValue.resourceId);
                                  mLoginsAction.setBackgroundResource(outValue.resourceId);
                                  mCardsAction.setBackgroundResource(outValue.resourceId);
                                  mNotesAction.setBackgroundResource(outValue.resourceId);
                                  v.setBackgroundColor(navSelectedColor);
                              }
                          }
                    , 300);
        } else if (id == R.id.nav_action_recents) {
            // Same steps as All items with index 1; updateToolbarTitle(1) forces the RECENT
            // subtitle.
            this.mDrawer.closeDrawer(GravityCompat.START);
            v.postDelayed(new Runnable() {
                              @Override
                              public final void run() {
                                  MetricsManager.trackEvent("MainTypeFilterPicked");
                                  int oldTypeId = typeId;
                                  typeId = MainViewFragment.toFilterType(1);
                                  if (oldTypeId != typeId) {
                                      filterPrefs.edit().putInt("latestTypeId", typeId).apply();
                                      if (typeId != 0) {
                                          enableSortSpinner();
                                      } else {
                                          disableSortSpinner();
                                      }
                                      mainViewFragment = MainViewFragment.newInstance(typeId);
                                      getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, mainViewFragment).addToBackStack("type_" + String.valueOf(typeId)).commitAllowingStateLoss();
                                      updateToolbarTitle(1);
                                  }

                                  TypedValue outValue = new TypedValue();
                                  getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                  mAllItemsAction.setBackgroundResource(outValue.resourceId);
                                  mRecentsAction.setBackgroundResource(outValue.resourceId);
                                  mLoginsAction.setBackgroundResource(outValue.resourceId);
                                  mCardsAction.setBackgroundResource(outValue.resourceId);
                                  mNotesAction.setBackgroundResource(outValue.resourceId);
                                  v.setBackgroundColor(navSelectedColor);
                              }
                          }
                    , 300);
        } else if (id == R.id.nav_action_logins) {
            // Same steps as All items with index 2.
            this.mDrawer.closeDrawer(GravityCompat.START);
            v.postDelayed(new Runnable() {
                              @Override
                              public final void run() {
                                  MetricsManager.trackEvent("MainTypeFilterPicked");
                                  int oldTypeId = typeId;
                                  typeId = MainViewFragment.toFilterType(2);
                                  if (oldTypeId != typeId) {
                                      filterPrefs.edit().putInt("latestTypeId", typeId).apply();
                                      if (typeId != 0) {
                                          enableSortSpinner();
                                      } else {
                                          disableSortSpinner();
                                      }
                                      mainViewFragment = MainViewFragment.newInstance(typeId);
                                      getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, mainViewFragment).addToBackStack("type_" + String.valueOf(typeId)).commitAllowingStateLoss();
                                      updateToolbarTitle(2);
                                  }

                                  TypedValue outValue = new TypedValue();
                                  getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                  mAllItemsAction.setBackgroundResource(outValue.resourceId);
                                  mRecentsAction.setBackgroundResource(outValue.resourceId);
                                  mLoginsAction.setBackgroundResource(outValue.resourceId);
                                  mCardsAction.setBackgroundResource(outValue.resourceId);
                                  mNotesAction.setBackgroundResource(outValue.resourceId);
                                  v.setBackgroundColor(navSelectedColor);
                              }
                          }
                    , 300);
        } else if (id == R.id.nav_action_cards) {
            // Same steps as All items with index 3.
            this.mDrawer.closeDrawer(GravityCompat.START);
            v.postDelayed(new Runnable() {
                              @Override
                              public final void run() {
                                  MetricsManager.trackEvent("MainTypeFilterPicked");
                                  int oldTypeId = typeId;
                                  typeId = MainViewFragment.toFilterType(3);
                                  if (oldTypeId != typeId) {
                                      filterPrefs.edit().putInt("latestTypeId", typeId).apply();
                                      if (typeId != 0) {
                                          enableSortSpinner();
                                      } else {
                                          disableSortSpinner();
                                      }
                                      mainViewFragment = MainViewFragment.newInstance(typeId);
                                      getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, mainViewFragment).addToBackStack("type_" + String.valueOf(typeId)).commitAllowingStateLoss();
                                      updateToolbarTitle(3);
                                  }

                                  TypedValue outValue = new TypedValue();
                                  getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                  mAllItemsAction.setBackgroundResource(outValue.resourceId);
                                  mRecentsAction.setBackgroundResource(outValue.resourceId);
                                  mLoginsAction.setBackgroundResource(outValue.resourceId);
                                  mCardsAction.setBackgroundResource(outValue.resourceId);
                                  mNotesAction.setBackgroundResource(outValue.resourceId);
                                  v.setBackgroundColor(navSelectedColor);
                              }
                          }
                    , 300);
        } else if (id == R.id.nav_action_notes) {
            // Same steps as All items with index 4.
            this.mDrawer.closeDrawer(GravityCompat.START);
            v.postDelayed(new Runnable() {
                              @Override
                              public final void run() {
                                  MetricsManager.trackEvent("MainTypeFilterPicked");
                                  int oldTypeId = typeId;
                                  typeId = MainViewFragment.toFilterType(4);
                                  if (oldTypeId != typeId) {
                                      filterPrefs.edit().putInt("latestTypeId", typeId).apply();
                                      if (typeId != 0) {
                                          enableSortSpinner();
                                      } else {
                                          disableSortSpinner();
                                      }
                                      mainViewFragment = MainViewFragment.newInstance(typeId);
                                      getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, mainViewFragment).addToBackStack("type_" + String.valueOf(typeId)).commitAllowingStateLoss();
                                      updateToolbarTitle(4);
                                  }

                                  TypedValue outValue = new TypedValue();
                                  getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                  mAllItemsAction.setBackgroundResource(outValue.resourceId);
                                  mRecentsAction.setBackgroundResource(outValue.resourceId);
                                  mLoginsAction.setBackgroundResource(outValue.resourceId);
                                  mCardsAction.setBackgroundResource(outValue.resourceId);
                                  mNotesAction.setBackgroundResource(outValue.resourceId);
                                  v.setBackgroundColor(navSelectedColor);
                              }
                          }
                    , 300);
        }
    }

    /**
     * Opens the sync method picker only when no picker exists, FIRST_TIME is set and the setup
     * flow is active, and returns whether it opened. The dialog cannot be cancelled. Picking an
     * option clears FIRST_TIME through applySyncSetting, so it does not return.
     */
    private boolean showSyncPickerIfFirstTime() {
        if (this.syncPickerDialog == null && this.prefs.getBoolean("FIRST_TIME", false) &&
                this.setupFlowActive) {

            AlertDialog.Builder syncPickerBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

            View syncView = getLayoutInflater().inflate(R.layout.dialog_sync_settings_picker, null);

            syncPickerBuilder.setView(syncView);
            syncPickerDialog = syncPickerBuilder.create();
            syncPickerDialog.setCanceledOnTouchOutside(false);
            syncPickerDialog.setCancelable(false);

            RecyclerView syncOptionsView = (RecyclerView) syncView.findViewById(R.id.sync_method_options);
            SyncMethodAdapter syncOptionsAdapter = new SyncMethodAdapter(Util.getSyncOptions(), syncPickerDialog);

            syncOptionsView.setItemAnimator(Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200));
            syncOptionsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            syncOptionsView.setAdapter(syncOptionsAdapter);

            syncPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    syncPickerDialog = null;
                }
            });

            syncPickerDialog.show();
            return true;
        }

        return false;
    }

    /**
     * Any selection closes the drawer. The work runs after 250 ms so the drawer can close first.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
        int parentId = parent.getId();

        this.mDrawer.closeDrawer(GravityCompat.START);
        if (parentId == R.id.nav_group_spinner) {
            if (this.ignoreFirstGroupSelect) {
                this.ignoreFirstGroupSelect = false;
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MetricsManager.trackEvent("MainGroupFilterPicked");
                    // An empty adapter yields no group, and then nothing changes.
                    LocalGroup group = (groupAdapter == null || groupAdapter.getCount() <= 0) ?
                            null : groupAdapter.getItem(position);
                    if (group != null) {
                        groupId = group.getItemId();
                        updateGroupFilter(group);
                        mainViewFragment.reloadRecords(sortOrder, groupId, favoriteFilter, query);
                        filterPrefs.edit().putInt("latestGroupId", groupId).apply();
                    }
                }
            }, 250);
        } else if (parentId == R.id.nav_sort_spinner) {
            if (this.ignoreFirstSortSelect) {
                this.ignoreFirstSortSelect = false;
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    String sortEvent;
                    // Spinner positions must follow SORT_ORDER values, because the position is
                    // converted directly.
                    sortOrder = SORT_ORDER.sortOrderFromValue(position);

                    toolbar.setSubtitle(String.format(getString(R.string.sorted_by_str), SORT_ORDER.sortOrderLabel(sortOrder, MainActivity.this)));
                    mainViewFragment.reloadRecords(sortOrder, groupId, favoriteFilter, query);
                    filterPrefs.edit().putInt("latestOrder", sortOrder.value).apply();

                    // Any order other than GROUP, NAME or TYPE is logged as a date sort.
                    sortEvent = "MainSortDate";
                    if (sortOrder == SORT_ORDER.GROUP) {
                        sortEvent = "MainSortGroup";
                    } else if (sortOrder == SORT_ORDER.NAME) {
                        sortEvent = "MainSortName";
                    } else if (sortOrder == SORT_ORDER.TYPE) {
                        sortEvent = "MainSortType";
                    }

                    MetricsManager.trackEvent(sortEvent);
                }
            }, 250);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Tab 1 shows the RECENT subtitle regardless of the sort setting; other tabs show the sort
     * order captured now. The update runs 500 ms later, and tabIndex must be within
     * R.array.main_view_tabs.
     */
    private void updateToolbarTitle(final int tabIndex) {
        final SORT_ORDER current;
        if (tabIndex == 1) current = SORT_ORDER.RECENT;
        else current = this.sortOrder;
        final String[] tabs = getResources().getStringArray(R.array.main_view_tabs);
        this.toolbar.postDelayed(new Runnable() {
                                     @Override
                                     public final void run() {
                                         toolbar.setTitle(Html.fromHtml(String.format(getString(R.string.main_activity_title), tabs[tabIndex])));
                                         toolbar.setSubtitle(String.format(getString(R.string.sorted_by_str), SORT_ORDER.sortOrderLabel(current, MainActivity.this)));
                                     }
                                 }
                , 500);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int compId = buttonView.getId();

        if (compId == R.id.toggle_filter) {
            // Skips redundant reloads, for example when onCreateOptionsMenu or applyGroupFilter
            // sets the switch to its current value.
            if(isChecked == favoriteFilter)
                return;

            MetricsManager.trackEvent("MainFavoritesToggled");

            this.favoriteFilter = isChecked;
            this.mainViewFragment.reloadRecords(this.sortOrder, this.groupId, this.favoriteFilter, this.query);
            this.filterPrefs.edit().putBoolean("isFavoriteFilter", this.favoriteFilter).apply();
        } else if (compId == R.id.fingerprint_view_switch) {
            // With a fingerprint enrolled, the switch directly stores the setting, and enabling
            // also clears the last memory check date.
            if (Reprint.hasFingerprintRegistered()) {
                AppSettingModel.setFingerPrintEnabled(isChecked);
                MetricsManager.trackEvent(isChecked ? "WelcomeFingerprintEnabled" : "WelcomeFingerprintDisabled");
                if (isChecked) {
                    AppSettingModel.clearLastUserMemoryCheckDate();
                }
            } else if (isChecked) {
                AlertDialog noFingerprintAlert = Util.createAlertDialog(this, null,
                        getString(R.string.err_no_fingerprint),
                        getString(R.string.go_settings_str),
                        getString(R.string.cancel_str),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                awaitingSecuritySettings = true;
                                startActivityForResult(new Intent(android.provider.Settings
                                        .ACTION_SECURITY_SETTINGS), 0);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFingerprintSetupSwitch.setChecked(false);
                        awaitingSecuritySettings = false;
                        dialog.dismiss();
                    }
                }, true, false);

                noFingerprintAlert.setCancelable(false);
                noFingerprintAlert.setCanceledOnTouchOutside(false);

                AppSettingModel.setFingerPrintEnabled(false);
                noFingerprintAlert.show();
            }
        }
    }

    /**
     * Returning true lets the search view expand; the FAB hides while searching.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            MetricsManager.trackEvent("MainSearchEntered");
            animateFabOut();
        }
        return true;
    }

    /**
     * Closing search clears the query and reloads the unfiltered list at once, without the
     * debounce.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            animateFabIn();
            this.query = null;
            this.mainViewFragment.reloadRecords(this.sortOrder, this.groupId, this.favoriteFilter, this.query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submit goes through the same 300 ms debounce as typing.
        this.query = query;
        this.searchHandler.removeCallbacks(this.searchRunnable);
        this.searchHandler.postDelayed(this.searchRunnable, 300);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A cleared search field shows everything again, as when the search is closed.
        this.query = newText.length() == 0 ? null : newText;
        // Removing the pending run before reposting means fast typing searches once. For example,
        // "a" then "ab" within 300 ms runs a single search for "ab".
        this.searchHandler.removeCallbacks(this.searchRunnable);
        this.searchHandler.postDelayed(this.searchRunnable, 300);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper is gone or claims the result, only a log line follows. Request 126 with
        // RESULT_OK (-1) applies the returned group and favourite, and 130 with RESULT_OK reloads
        // records.
        if (iabHelper == null || iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            LogUtil.logDebug("onActivityResult handled by IABUtil.");
        } else if (requestCode != 126 || resultCode != -1) {
            if (requestCode != 130 || resultCode != -1) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                reloadRecords();
            }
        } else {
            int neededGroupId = -1;

            // data must be non-null here, because the extras are read directly.
            boolean neededFavorite = data.getBooleanExtra("favorite", false);

            neededGroupId = data.getIntExtra("groupID", -1);
            int neededTypeId = data.getIntExtra("typeID", -1);

            applyGroupFilter(neededFavorite, neededGroupId);
        }
    }

    /**
     * Ends a manual sync by dismissing its snackbar and clearing syncRequested. If the drawer
     * indicator is visible, it hides the spinner, pulses the result image for 400 ms, then fades
     * it over another 400 ms and hides the whole container.
     */
    public final void hideSyncLoading() {
        if (this.syncRequested) {
            if (this.initSyncSnackbar != null) {
                this.initSyncSnackbar.dismiss();
                this.initSyncSnackbar = null;
            }
            this.syncRequested = false;
        }

        // Returns early when the indicator was never shown, which is the case for manual syncs.
        if (this.mSyncLoadingContainer.getVisibility() == View.GONE) return;

        this.mSyncLoading.setVisibility(View.GONE);
        YoYo.AnimationComposer animationBuilder = YoYo.with(Techniques.Pulse);
        animationBuilder.interpolate(new OvershootInterpolator());
        animationBuilder.duration(400);
        animationBuilder.withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mSyncLoadingImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).playOn(this.mSyncLoadingImage);

        YoYo.AnimationComposer fadeOutBuilder = YoYo.with(Techniques.FadeOut);
        fadeOutBuilder.interpolate(new OvershootInterpolator());
        fadeOutBuilder.delay(400);
        fadeOutBuilder.duration(400);
        fadeOutBuilder.withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mSyncLoadingContainer.setVisibility(View.GONE);
                mSyncLoading.setVisibility(View.GONE);
                mSyncLoadingImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).playOn(this.mSyncLoadingImage);
    }

    /**
     * A manual sync hides the FAB and shows an indefinite snackbar that is retitled to the syncing
     * text after 2 seconds. A background sync shows the drawer spinner instead.
     */
    private void showSyncLoading() {
        if (this.syncRequested) {
            animateFabOut();

            initSyncSnackbar = Snackbar.make(mNewRecord, R.string.init_sync_msg, Snackbar.LENGTH_INDEFINITE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The snackbar may be gone; it is retitled to the syncing message only while
                    // still set.
                    if (initSyncSnackbar != null) {
                        initSyncSnackbar.setText(initSyncSnackbar.getContext().getText(R.string.syncing_msg));
                        // The listener does nothing itself; the action button dismisses the
                        // snackbar, and its callback brings the FAB back.
                        initSyncSnackbar.setAction(R.string.dismiss_str, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                            }
                        });
                    }
                }
            }, 2000);

            // On dismissal the FAB returns and the field is cleared, so the 2-second retitle and
            // hideSyncLoading skip the old snackbar.
            initSyncSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public final void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    animateFabIn();
                    initSyncSnackbar = null;
                }
            });

            initSyncSnackbar.show();
        } else {
            this.mSyncLoadingContainer.setVisibility(View.VISIBLE);
            this.mSyncLoading.setVisibility(View.VISIBLE);
            this.mSyncLoadingImage.setVisibility(View.GONE);
        }
    }

    public final void startProgressBar() {
        // Removing any pending tick first prevents two chains running at once, which would double
        // the fill speed.
        this.mProgress.removeCallbacks(this.progressRunnable);
        this.mProgress.setProgress(0);
        // Tag 1 makes the first tick add half the maximum.
        this.mProgress.setTag(1);
        this.mProgress.setVisibility(View.VISIBLE);
        this.mProgress.post(this.progressRunnable);
    }

    public final void stopProgressBar() {
        this.mProgress.removeCallbacks(this.progressRunnable);
        // Fills the bar before hiding it, so a later show does not start from a partial value;
        // startProgressBar resets it to 0 anyway.
        this.mProgress.setProgress(this.mProgress.getMax());
        this.mProgress.setVisibility(View.GONE);
        this.mLoadingProgress.setVisibility(View.GONE);
    }

    /**
     * Enabling and disabling change clickability, enabled state and alpha together, with 0.4
     * marking a disabled spinner.
     */
    public final synchronized void enableSortSpinner() {
        this.mSortAction.setClickable(true);
        this.mSortAction.setEnabled(true);
        this.mSortAction.setAlpha(1.0f);
    }

    public final synchronized void enableGroupSpinner() {
        this.mGroupFilterAction.setClickable(true);
        this.mGroupFilterAction.setEnabled(true);
        this.mGroupFilterAction.setAlpha(1.0f);
    }

    public final synchronized void disableSortSpinner() {
        this.mSortAction.setClickable(false);
        this.mSortAction.setEnabled(false);
        this.mSortAction.setAlpha(0.4f);
    }

    public final synchronized void disableGroupSpinner() {
        this.mGroupFilterAction.setClickable(false);
        this.mGroupFilterAction.setEnabled(false);
        this.mGroupFilterAction.setAlpha(0.4f);
    }

    /**
     * Does nothing unless Wi-Fi sync is selected, so callbacks fire only for Wi-Fi. It probes the
     * stored IP and port on the serial executor; the result restyles the sync row and then calls
     * onSuccess or onFailure.
     */
    private void checkWifiConnection(final SyncCheckCallback callback) {
        if (AppSettingModel.getSyncSetting() != SYNC_SETTING.WIFI_SYNC) {
            return;
        }

        String syncIpAddress = Util.getSyncIpAddress();
        String syncIpPort = Integer.toString(Util.getSyncPort());

        WifiConnectionCheck check = new WifiConnectionCheck(
                new WifiConnectionCheck.ConnectionSyncCheckFinish() {
                    @Override
                    public final void onResult(boolean reachable) {
                        if (!reachable) {
                            mSyncActionIcon.setAlpha(0.4f);
                            mSyncActionText.setAlpha(0.4f);
                            mSyncWarning.setText(R.string.wifi_not_reachable);
                            mSyncWarning.setVisibility(View.VISIBLE);

                            if (callback != null) {
                                callback.onFailure();
                            }
                        } else {
                            mSyncActionIcon.setAlpha(1.0f);
                            mSyncActionText.setAlpha(1.0f);
                            mSyncWarning.setVisibility(View.GONE);

                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                });

        check.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, syncIpAddress, syncIpPort);
    }

    private void clearFirstLoadFlag() {
        if (this.firstLoadPending) {
            this.firstLoadPending = false;
        }
    }

    /**
     * Relaxes the filters so a given record can be seen. A group filter that differs from the
     * record's group switches to "All", and a non-favourite record unchecks the favourites switch.
     * For example, groupId 4, record group 9, not favourite and favourites on clears both.
     * filterSwitch must already exist.
     */
    private void applyGroupFilter(boolean neededFavorite, int neededGroupId) {
        if (this.groupId != 0 && this.groupId != neededGroupId) {
            this.mGroupFilterAction.setSelection(0);
        }
        if (!neededFavorite && this.favoriteFilter) {
            this.filterSwitch.setChecked(false);
        }
    }

    /**
     * Consumes the purchase, then refetches the user and records the purchase on it. An async
     * operation in progress is only printed, and the purchase stays unconsumed.
     */
    private void consumePurchase(Purchase purchase) {
        if (this.iabHelper != null) {
            try {
                this.iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public final void onConsumeFinished(final Purchase consumed, IabResult result) {
                        // Only a successful consume goes on to fetch the user and apply this
                        // purchase to it; otherwise a short failure toast appears.
                        if (result.isSuccess()) {
                            fetchCurrentUser(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    if (e == null) {
                                        figureOutPurchaseResults(consumed, parseUser);
                                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                        reLogIn(e);
                                    } else {
                                        Util.handleParseError(MainActivity.this, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the purchase time, formatted with dateFormat, and paidLevel 2 on the user, which
     * fetchCurrentUser treats as Pro. It then saves in the background. The local account type
     * changes only after a successful save.
     */
    private void figureOutPurchaseResults(Purchase purchase, ParseUser user) {
        LogUtil.logDebug("figureOutPurchaseResults " + purchase.orderId);
        long purchaseTime = purchase.purchaseTime;
        Date date = new Date(purchaseTime);
        final ACCOUNT_TYPE type = ACCOUNT_TYPE.Pro;
        user.put("purchasedDate", dateFormat.format(date));
        user.put("paidLevel", 2);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On success: toast, hide the trial banner, then apply the account type; on
                // failure the trial banner is shown again.
                if (e == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();
                    mTrialContainer.setVisibility(View.GONE);
                    Util.applyAccountType(type, MainActivity.this);
                    return;
                }
                Toast.makeText(MainActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
                mTrialContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Logs in again after the session became invalid (code 209); only a failure is acted on,
     * through the shared Parse error handler.
     */
    private void reLogIn(ParseException e) {
        String username = ParseUser.getCurrentUser().getUsername();
        String password = Util.loadSecureValue();
        // Without a stored username or password, no login is tried and the original error goes to
        // the shared handler.
        if (username == null || password == null) {
            Util.handleParseError(this, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
        } else {
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        Util.handleParseError(MainActivity.this, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
                    }
                }
            });
        }
    }

    private void showUsername() {
        this.mUsernameHolder.setText(ParseUser.getCurrentUser().getUsername());
    }

    /**
     * Reads syncWithCloud only while no local sync setting exists: true gives CLOUD_SYNC, and
     * false gives NO_SYNC. A local choice is left alone.
     */
    private static void applyCloudSyncPreference() {
        if (!AppSettingModel.hasSyncSetting() && ParseUser.getCurrentUser().has("syncWithCloud")) {
            boolean syncWithCloud = ParseUser.getCurrentUser().getBoolean("syncWithCloud");
            AppSettingModel.setSyncSetting(syncWithCloud ? SYNC_SETTING.CLOUD_SYNC : SYNC_SETTING.NO_SYNC);
        }
    }

    /**
     * Days left are 30 minus the days since trialStartDate; for example, a trial started 12 days
     * ago gives 18, shown yellow. A missing date passes -1 and makes the account free. A date that
     * fails to parse is printed and leaves the state unchanged.
     */
    private void checkTrialState() {
        if (ParseUser.getCurrentUser().has("trialStartDate")) {
            "play".equals("beta");
            String trialStartDate = ParseUser.getCurrentUser().getString("trialStartDate");
            try {
                updateTrialState(30 - Util.daysBetween(dateFormat.parse(trialStartDate), new Date()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        updateTrialState(-1);
    }

    /**
     * A remote sync setting replaces a different local one and starts a background sync unless it
     * is NO_SYNC. Because this runs after applyCloudSyncPreference, the remote setting wins.
     */
    private void applyRemoteSyncSetting() {
        if (ParseUser.getCurrentUser().has("syncSetting")) {
            SYNC_SETTING localSetting = AppSettingModel.getSyncSetting();
            SYNC_SETTING remoteSetting = SYNC_SETTING.syncSettingFromValue(ParseUser.getCurrentUser().getInt("syncSetting"));
            if (localSetting != remoteSetting) {
                AppSettingModel.setSyncSetting(remoteSetting);
                if (remoteSetting != SYNC_SETTING.NO_SYNC) {
                    Util.startSync(this, false, false);
                }
            }
        }
    }

    /**
     * Stores the choice through CloudUser and clears FIRST_TIME so the picker does not return. Any
     * real sync method opens SettingsSyncActivity with SYNC_REQUIRED set.
     */
    private void applySyncSetting(SYNC_SETTING syncSetting) {
        CloudUser.setSyncSetting(syncSetting, false);
        if (syncSetting != SYNC_SETTING.NO_SYNC) {
            Intent intent = new Intent(this, SettingsSyncActivity.class);
            intent.putExtra("FETCH_REQUIRED", false);
            intent.putExtra("SYNC_REQUIRED", true);
            startActivity(intent);
        }
        this.prefs.edit().putBoolean("FIRST_TIME", false).apply();
    }

    /**
     * One row of the sync picker. An iconRes of 0 means no icon is set when binding.
     */
    public static class SyncOption {
        public SyncOption(String title, String description, int iconRes, SYNC_SETTING syncSetting) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.syncSetting = syncSetting;
        }

        String title, description;
        int iconRes;
        Constants.SYNC_SETTING syncSetting;
    }

    /**
     * Backs the sync picker list. A tap stores the setting locally, applies it, restyles the sync
     * row and dismisses the picker.
     */
    final class SyncMethodAdapter extends RecyclerView.Adapter<SyncMethodAdapter.SyncMethodViewHolder> {
        AlertDialog dialog = null;
        List<SyncOption> options = null;
        private final LayoutInflater inflater = getLayoutInflater();

        SyncMethodAdapter(List<SyncOption> options, AlertDialog dialog) {
            this.options = options;
            this.dialog = dialog;
        }

        @Override
        public final int getItemCount() {
            return this.options.size();
        }

        @Override
        public final SyncMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(R.layout.sync_method_item, parent, false);
            return new SyncMethodViewHolder(itemView, new IMyViewHolderClicks() {
                @Override
                public void onItemClick(View caller, int position) {
                    SyncOption option = options.get(position);
                    AppSettingModel.setSyncSetting(option.syncSetting);
                    applySyncSetting(option.syncSetting);
                    updateSyncStatusIcon();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }

        @Override
        public final void onBindViewHolder(SyncMethodViewHolder holder, int position) {
            SyncOption option = this.options.get(position);
            holder.titleView.setText(option.title);
            holder.descView.setText(option.description);
            // An iconRes of 0 leaves the layout's image unchanged.
            if (option.iconRes != 0) holder.iconView.setImageResource(option.iconRes);
        }

        /**
         * Forwards taps on the row container with the holder's adapter position.
         */
        final class SyncMethodViewHolder extends RecyclerView.ViewHolder implements View
                .OnClickListener {
            public IMyViewHolderClicks clickListener;
            RelativeLayout itemContainer;
            CustomAppCompatTextView titleView;
            AppCompatTextView descView;
            AppCompatImageView iconView;

            SyncMethodViewHolder(View view, IMyViewHolderClicks clickListener) {
                super(view);
                this.itemContainer = (RelativeLayout) view.findViewById(R.id.sync_method_item_container);
                this.titleView = (CustomAppCompatTextView) view.findViewById(R.id.sync_method_item_title);
                this.descView = (AppCompatTextView) view.findViewById(R.id.sync_method_item_desc);
                this.iconView = (AppCompatImageView) view.findViewById(R.id.sync_method_item_icon);
                this.clickListener = clickListener;
                this.itemContainer.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                this.clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Each Wi-Fi probe calls exactly one of these, on the probe result.
     */
    interface SyncCheckCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Reads active records off the main thread, then updates the screen on it. The first result
     * creates and attaches the fragment and sets the drawer counts and title; later results only
     * ask the fragment to reload with the current filters.
     */
    private final class RecordLoadTask extends AsyncTask<Void, Void, List<LocalRecord>> {
        @Override
        protected final void onPostExecute(List<LocalRecord> records) {
            MainActivity.this.records = records;
            int tabIndex = MainViewFragment.getEmptyStateIndex(MainActivity.this.typeId);
            // Nav counts and the toolbar title are refreshed only when the fragment is first
            // created.
            if (MainActivity.this.mainViewFragment == null) {
                MainActivity.this.mainViewFragment = MainViewFragment.newInstance(MainActivity.this.typeId);
                MainActivity.this.getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.main_view_content, MainActivity.this.mainViewFragment).addToBackStack("type_" + String.valueOf(MainActivity.this.typeId)).commitAllowingStateLoss();
                MainActivity.this.updateNavCounts();
                MainActivity.this.updateToolbarTitle(tabIndex);
            } else {
                MainActivity.this.mainViewFragment.reloadRecords(MainActivity.this.sortOrder, MainActivity.this.groupId, MainActivity.this.favoriteFilter, MainActivity.this.query);
            }
            // The security count runs on a plain thread over the fresh records and typesById, so
            // the UI is not blocked while it runs.
            CountSecurityIssuesRunnable runnable = new CountSecurityIssuesRunnable(MainActivity.this, MainActivity.this.records, MainActivity.this.typesById, new CountSecurityIssuesRunnable.CountRunnableCallback() {
                @Override
                public void onCountsComputed(int criticalIssues, int mediumIssues, int lowIssues) {
                    criticalIssueCount = criticalIssues;
                    mediumIssueCount = mediumIssues;
                    lowIssueCount = lowIssues;
                    securityIssueCount = criticalIssueCount + mediumIssueCount + lowIssueCount;
                    // The counting runs on its own thread; the badge is updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            updateSecurityCount(securityIssueCount);
                        }
                    });
                }
            });
            new Thread(runnable).start();
        }

        @Override
        protected final List<LocalRecord> doInBackground(Void[] params) {
            // doInBackground returns the active records, and onPostExecute receives them as its
            // argument.
            List<LocalRecord> records = recordRepo.getActiveRecords();
            return records;
        }
    }
}
