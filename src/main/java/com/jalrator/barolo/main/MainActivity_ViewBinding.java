/*
 * Binds MainActivity's view fields to views in an inflated hierarchy and later releases them,
 * following ButterKnife's Unbinder contract. The constructor finds each view by resource ID under
 * the given source view and writes it straight into the activity's fields, so those fields must be
 * reachable from this package. unbind then nulls those same fields. The activity reference is the
 * only state kept, and unbind is meant to run once after construction; a second call throws.
 */
package com.jalrator.barolo.main;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.CustomFab;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind. A null value means the bindings were already
     * cleared, which is how a repeated unbind is detected.
     */
    private MainActivity target;

    /**
     * Each lookup searches source for the ID. ButterKnife's Utils throws IllegalStateException
     * when the view is absent or is not of the requested class, and the quoted description names
     * the field in that message. Fields are assigned one at a time, so a failure partway leaves
     * the earlier fields set and the later ones untouched.
     */
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // A layout without any of these IDs aborts binding here, at creation, instead of leaving a
        // null field that would only fail when first used.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mDrawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawer'", DrawerLayout.class);
        target.mContent = Utils.findRequiredViewAsType(source, R.id.main_view_content, "field 'mContent'", FrameLayout.class);
        target.mLoadingProgress = Utils.findRequiredViewAsType(source, R.id.loading_content, "field 'mLoadingProgress'", ProgressBar.class);
        // Both spinners are looked up as AppCompatSpinner, so the layout must declare that class
        // or a subclass of it, or the typed lookup throws.
        target.mGroupFilterAction = Utils.findRequiredViewAsType(source, R.id.nav_group_spinner, "field 'mGroupFilterAction'", AppCompatSpinner.class);
        target.mSortAction = Utils.findRequiredViewAsType(source, R.id.nav_sort_spinner, "field 'mSortAction'", AppCompatSpinner.class);
        target.mLockAction = Utils.findRequiredViewAsType(source, R.id.nav_action_lock, "field 'mLockAction'", LinearLayout.class);
        target.mSecurityAction = Utils.findRequiredViewAsType(source, R.id.nav_action_security, "field 'mSecurityAction'", LinearLayout.class);
        target.mBrowserAction = Utils.findRequiredViewAsType(source, R.id.nav_action_browser, "field 'mBrowserAction'", LinearLayout.class);
        // The sync entry is bound as three separate views, an icon, a text and the enclosing
        // LinearLayout, each under its own ID.
        target.mSyncActionIcon = Utils.findRequiredViewAsType(source, R.id.nav_action_sync_icon, "field 'mSyncActionIcon'", AppCompatImageView.class);
        target.mSyncActionText = Utils.findRequiredViewAsType(source, R.id.action_sync_now, "field 'mSyncActionText'", AppCompatTextView.class);
        target.mSyncAction = Utils.findRequiredViewAsType(source, R.id.nav_action_sync, "field 'mSyncAction'", LinearLayout.class);
        target.mSyncWarning = Utils.findRequiredViewAsType(source, R.id.sync_warning, "field 'mSyncWarning'", AppCompatTextView.class);
        target.mSettingsAction = Utils.findRequiredViewAsType(source, R.id.nav_action_settings, "field 'mSettingsAction'", LinearLayout.class);
        target.mTrialContainer = Utils.findRequiredViewAsType(source, R.id.nav_trial_container, "field 'mTrialContainer'", LinearLayout.class);
        target.mLearnMoreAction = Utils.findRequiredViewAsType(source, R.id.nav_action_learnmore, "field 'mLearnMoreAction'", AppCompatButton.class);
        target.mTrialDays = Utils.findRequiredViewAsType(source, R.id.nav_trial_days, "field 'mTrialDays'", AppCompatTextView.class);
        // This field and the five count fields below are typed as CustomAppCompatTextView. The
        // layout must declare that custom class or a subclass, not a plain TextView, or the class
        // check fails.
        target.mSecurityCenterCount = Utils.findRequiredViewAsType(source, R.id.nav_security_center_count, "field 'mSecurityCenterCount'", CustomAppCompatTextView.class);
        target.mTrialDaysRemaining = Utils.findRequiredViewAsType(source, R.id.nav_trial_days_remaining, "field 'mTrialDaysRemaining'", AppCompatTextView.class);
        target.mTrialDaysMsg = Utils.findRequiredViewAsType(source, R.id.nav_trial_msg, "field 'mTrialDaysMsg'", AppCompatTextView.class);
        target.mNewRecord = Utils.findRequiredViewAsType(source, R.id.new_record, "field 'mNewRecord'", CustomFab.class);
        target.mUsernameHolder = Utils.findRequiredViewAsType(source, R.id.username_holder, "field 'mUsernameHolder'", AppCompatTextView.class);
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'mProgress'", ProgressBar.class);
        target.mAllItemsAction = Utils.findRequiredViewAsType(source, R.id.nav_action_all_items, "field 'mAllItemsAction'", LinearLayout.class);
        target.mRecentsAction = Utils.findRequiredViewAsType(source, R.id.nav_action_recents, "field 'mRecentsAction'", LinearLayout.class);
        target.mLoginsAction = Utils.findRequiredViewAsType(source, R.id.nav_action_logins, "field 'mLoginsAction'", LinearLayout.class);
        target.mCardsAction = Utils.findRequiredViewAsType(source, R.id.nav_action_cards, "field 'mCardsAction'", LinearLayout.class);
        target.mNotesAction = Utils.findRequiredViewAsType(source, R.id.nav_action_notes, "field 'mNotesAction'", LinearLayout.class);
        // The five per-category counts are bound in the same order as the five category actions
        // above.
        target.mAllCount = Utils.findRequiredViewAsType(source, R.id.nav_all_items_count, "field 'mAllCount'", CustomAppCompatTextView.class);
        target.mRecentsCount = Utils.findRequiredViewAsType(source, R.id.nav_recents_count, "field 'mRecentsCount'", CustomAppCompatTextView.class);
        target.mLoginsCount = Utils.findRequiredViewAsType(source, R.id.nav_logins_count, "field 'mLoginsCount'", CustomAppCompatTextView.class);
        target.mCardsCount = Utils.findRequiredViewAsType(source, R.id.nav_cards_count, "field 'mCardsCount'", CustomAppCompatTextView.class);
        target.mNotesCount = Utils.findRequiredViewAsType(source, R.id.nav_notes_count, "field 'mNotesCount'", CustomAppCompatTextView.class);
        // findRequiredView, unlike the typed variant, returns a plain View with no class check, so
        // any widget under this ID is accepted. The same holds for mFingerprintSetup, overlay and
        // sheet.
        target.mSetupCompleteView = Utils.findRequiredView(source, R.id.setup_complete_view, "field 'mSetupCompleteView'");
        target.mSetupCompleteViewTitle = Utils.findRequiredViewAsType(source, R.id.setup_complete_title, "field 'mSetupCompleteViewTitle'", CustomAppCompatTextView.class);
        target.mSetupCompleteViewMsg = Utils.findRequiredViewAsType(source, R.id.setup_complete_msg, "field 'mSetupCompleteViewMsg'", CustomAppCompatTextView.class);
        target.mSetupCompleteViewBtn = Utils.findRequiredViewAsType(source, R.id.setup_complete_btn, "field 'mSetupCompleteViewBtn'", CustomAppCompatButton.class);
        target.mFingerprintSetup = Utils.findRequiredView(source, R.id.fingerprint_view, "field 'mFingerprintSetup'");
        target.mFingerprintSetupBtn = Utils.findRequiredViewAsType(source, R.id.fingerprint_view_btn, "field 'mFingerprintSetupBtn'", CustomAppCompatButton.class);
        // SwitchCompat is required here. A platform Switch in the layout would fail the class
        // check.
        target.mFingerprintSetupSwitch = Utils.findRequiredViewAsType(source, R.id.fingerprint_view_switch, "field 'mFingerprintSetupSwitch'", SwitchCompat.class);
        target.filterClearIcon = Utils.findRequiredViewAsType(source, R.id.filter_clear, "field 'filterClearIcon'", AppCompatImageView.class);
        target.filterListContainer = Utils.findRequiredViewAsType(source, R.id.filter_container, "field 'filterListContainer'", LinearLayout.class);
        target.filterTitle = Utils.findRequiredViewAsType(source, R.id.group_filter_title, "field 'filterTitle'", TextView.class);
        target.overlay = Utils.findRequiredView(source, R.id.overlay, "field 'overlay'");
        target.sheet = Utils.findRequiredView(source, R.id.sheet, "field 'sheet'");
        // The view under fab_view must be a RecyclerView or a subclass of it.
        target.mFabView = Utils.findRequiredViewAsType(source, R.id.fab_view, "field 'mFabView'", RecyclerView.class);
        // The sync loading state is bound as a container frame plus the progress bar and image
        // inside it.
        target.mSyncLoadingContainer = Utils.findRequiredViewAsType(source, R.id.sync_container, "field 'mSyncLoadingContainer'", FrameLayout.class);
        target.mSyncLoading = Utils.findRequiredViewAsType(source, R.id.sync_loading, "field 'mSyncLoading'", ProgressBar.class);
        target.mSyncLoadingImage = Utils.findRequiredViewAsType(source, R.id.sync_indicator, "field 'mSyncLoadingImage'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        // Copying target to a local lets the instance field be cleared first while the activity's
        // fields below stay reachable.
        MainActivity target = this.target;
        // The constructor always sets target, so null here can only mean unbind already ran. A
        // second call fails fast instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field assigned in the constructor is cleared here so the activity stops
        // referencing the view hierarchy. Any field added to the constructor must also be added to
        // this list.
        target.toolbar = null;
        target.mDrawer = null;
        target.mContent = null;
        target.mLoadingProgress = null;
        target.mGroupFilterAction = null;
        target.mSortAction = null;
        target.mLockAction = null;
        target.mSecurityAction = null;
        target.mBrowserAction = null;
        target.mSyncActionIcon = null;
        target.mSyncActionText = null;
        target.mSyncAction = null;
        target.mSyncWarning = null;
        target.mSettingsAction = null;
        target.mTrialContainer = null;
        target.mLearnMoreAction = null;
        target.mTrialDays = null;
        target.mSecurityCenterCount = null;
        target.mTrialDaysRemaining = null;
        target.mTrialDaysMsg = null;
        target.mNewRecord = null;
        target.mUsernameHolder = null;
        target.mProgress = null;
        target.mAllItemsAction = null;
        target.mRecentsAction = null;
        target.mLoginsAction = null;
        target.mCardsAction = null;
        target.mNotesAction = null;
        target.mAllCount = null;
        target.mRecentsCount = null;
        target.mLoginsCount = null;
        target.mCardsCount = null;
        target.mNotesCount = null;
        target.mSetupCompleteView = null;
        target.mSetupCompleteViewTitle = null;
        target.mSetupCompleteViewMsg = null;
        target.mSetupCompleteViewBtn = null;
        target.mFingerprintSetup = null;
        target.mFingerprintSetupBtn = null;
        target.mFingerprintSetupSwitch = null;
        target.filterClearIcon = null;
        target.filterListContainer = null;
        target.filterTitle = null;
        target.overlay = null;
        target.sheet = null;
        target.mFabView = null;
        target.mSyncLoadingContainer = null;
        target.mSyncLoading = null;
        target.mSyncLoadingImage = null;
    }
}
