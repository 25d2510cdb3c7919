package com.jalrator.barolo;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.CustomFab;

/**
 * Binds MainActivity's view fields to layout views by resource id and clears them again. Any field
 * added to bind must also be nulled in unbind, or the activity keeps holding views after
 * unbinding.
 */
public class MainActivity$$ViewBinder<T extends MainActivity>
    implements ButterKnife.ViewBinder<T>
{

    public MainActivity$$ViewBinder()
    {
    }

    /**
     * obj is what the finder searches for each id. Every view here is required. findRequiredView
     * throws when the id is missing from the layout, and castView throws when the view is not of
     * the field's type. So a renamed id or a changed widget class fails at bind time rather than
     * later as a null.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T mainactivity, Object obj)
    {
        // The quoted description names the field in the exception message, so keep it matching the
        // field name.
        mainactivity.toolbar = (Toolbar)finder.castView((View)finder.findRequiredView(obj, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        mainactivity.mDrawer = (DrawerLayout)finder.castView((View)finder.findRequiredView(obj, R.id.drawer_layout, "field 'mDrawer'"), R.id.drawer_layout, "field 'mDrawer'");
        mainactivity.mGroupFilterAction = (AppCompatSpinner)finder.castView((View)finder.findRequiredView(obj, R.id.nav_group_spinner, "field 'mGroupFilterAction'"), R.id.nav_group_spinner, "field 'mGroupFilterAction'");
        mainactivity.mSortAction = (AppCompatSpinner)finder.castView((View)finder.findRequiredView(obj, R.id.nav_sort_spinner, "field 'mSortAction'"), R.id.nav_sort_spinner, "field 'mSortAction'");
        mainactivity.mLockAction = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.nav_action_lock, "field 'mLockAction'"), R.id.nav_action_lock, "field 'mLockAction'");
        mainactivity.mSecurityAction = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.nav_action_security, "field 'mSecurityAction'"), R.id.nav_action_security, "field 'mSecurityAction'");
        mainactivity.mBrowserAction = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.nav_action_browser, "field 'mBrowserAction'"), R.id.nav_action_browser, "field 'mBrowserAction'");
        mainactivity.mSettingsAction = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.nav_action_settings, "field 'mSettingsAction'"), R.id.nav_action_settings, "field 'mSettingsAction'");
        mainactivity.mTrialContainer = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.nav_trial_container, "field 'mTrialContainer'"), R.id.nav_trial_container, "field 'mTrialContainer'");
        mainactivity.mLearnMoreAction = (AppCompatButton)finder.castView((View)finder.findRequiredView(obj, R.id.nav_action_learnmore, "field 'mLearnMoreAction'"), R.id.nav_action_learnmore, "field 'mLearnMoreAction'");
        mainactivity.mTrialDays = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.nav_trial_days, "field 'mTrialDays'"), R.id.nav_trial_days, "field 'mTrialDays'");
        mainactivity.mSecurityCenterCount = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.nav_security_center_count, "field 'mSecurityCenterCount'"), R.id.nav_security_center_count, "field 'mSecurityCenterCount'");
        mainactivity.mTrialDaysRemaining = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.nav_trial_days_remaining, "field 'mTrialDaysRemaining'"), R.id.nav_trial_days_remaining, "field 'mTrialDaysRemaining'");
        mainactivity.mTrialDaysMsg = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.nav_trial_msg, "field 'mTrialDaysMsg'"), R.id.nav_trial_msg, "field 'mTrialDaysMsg'");
        mainactivity.mNewRecord = (CustomFab)finder.castView((View)finder.findRequiredView(obj, R.id.new_record, "field 'mNewRecord'"), R.id.new_record, "field 'mNewRecord'");
        mainactivity.mUsernameHolder = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.username_holder, "field 'mUsernameHolder'"), R.id.username_holder, "field 'mUsernameHolder'");
        // Plain View fields take the found view as is, so they skip the castView type check.
        mainactivity.mSetupCompleteView = (View)finder.findRequiredView(obj, R.id.setup_complete_view, "field 'mSetupCompleteView'");
        mainactivity.mSetupCompleteViewTitle = (CustomAppCompatTextView)finder.castView((View)finder.findRequiredView(obj, R.id.setup_complete_title, "field 'mSetupCompleteViewTitle'"), R.id.setup_complete_title, "field 'mSetupCompleteViewTitle'");
        mainactivity.mSetupCompleteViewMsg = (CustomAppCompatTextView)finder.castView((View)finder.findRequiredView(obj, R.id.setup_complete_msg, "field 'mSetupCompleteViewMsg'"), R.id.setup_complete_msg, "field 'mSetupCompleteViewMsg'");
        mainactivity.mSetupCompleteViewBtn = (CustomAppCompatButton)finder.castView((View)finder.findRequiredView(obj, R.id.setup_complete_btn, "field 'mSetupCompleteViewBtn'"), R.id.setup_complete_btn, "field 'mSetupCompleteViewBtn'");
        mainactivity.mFingerprintSetup = (View)finder.findRequiredView(obj, R.id.fingerprint_view, "field 'mFingerprintSetup'");
        mainactivity.mFingerprintSetupBtn = (CustomAppCompatButton)finder.castView((View)finder.findRequiredView(obj, R.id.fingerprint_view_btn, "field 'mFingerprintSetupBtn'"), R.id.fingerprint_view_btn, "field 'mFingerprintSetupBtn'");
        mainactivity.mFingerprintSetupSwitch = (SwitchCompat)finder.castView((View)finder.findRequiredView(obj, R.id.fingerprint_view_switch, "field 'mFingerprintSetupSwitch'"), R.id.fingerprint_view_switch, "field 'mFingerprintSetupSwitch'");
        mainactivity.filterClearIcon = (AppCompatImageView)finder.castView((View)finder.findRequiredView(obj, R.id.filter_clear, "field 'filterClearIcon'"), R.id.filter_clear, "field 'filterClearIcon'");
        mainactivity.filterListContainer = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.filter_container, "field 'filterListContainer'"), R.id.filter_container, "field 'filterListContainer'");
        mainactivity.filterTitle = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.group_filter_title, "field 'filterTitle'"), R.id.group_filter_title, "field 'filterTitle'");
        mainactivity.overlay = (View)finder.findRequiredView(obj, R.id.overlay, "field 'overlay'");
        mainactivity.sheet = (View)finder.findRequiredView(obj, R.id.sheet, "field 'sheet'");
        mainactivity.mFabView = (RecyclerView)finder.castView((View)finder.findRequiredView(obj, R.id.fab_view, "field 'mFabView'"), R.id.fab_view, "field 'mFabView'");
        mainactivity.mTabLayout = (TabLayout)finder.castView((View)finder.findRequiredView(obj, R.id.tab_layout, "field 'mTabLayout'"), R.id.tab_layout, "field 'mTabLayout'");
        mainactivity.mTabs = (ViewPager)finder.castView((View)finder.findRequiredView(obj, R.id.tabs_pager, "field 'mTabs'"), R.id.tabs_pager, "field 'mTabs'");
    }

    /**
     * Releases every view reference that bind set. Afterwards all these fields are null, so code
     * that touches them after unbind gets a NullPointerException.
     */
    @Override
    public void unbind(T mainactivity)
    {
        mainactivity.toolbar = null;
        mainactivity.mDrawer = null;
        mainactivity.mGroupFilterAction = null;
        mainactivity.mSortAction = null;
        mainactivity.mLockAction = null;
        mainactivity.mSecurityAction = null;
        mainactivity.mBrowserAction = null;
        mainactivity.mSettingsAction = null;
        mainactivity.mTrialContainer = null;
        mainactivity.mLearnMoreAction = null;
        mainactivity.mTrialDays = null;
        mainactivity.mSecurityCenterCount = null;
        mainactivity.mTrialDaysRemaining = null;
        mainactivity.mTrialDaysMsg = null;
        mainactivity.mNewRecord = null;
        mainactivity.mUsernameHolder = null;
        mainactivity.mSetupCompleteView = null;
        mainactivity.mSetupCompleteViewTitle = null;
        mainactivity.mSetupCompleteViewMsg = null;
        mainactivity.mSetupCompleteViewBtn = null;
        mainactivity.mFingerprintSetup = null;
        mainactivity.mFingerprintSetupBtn = null;
        mainactivity.mFingerprintSetupSwitch = null;
        mainactivity.filterClearIcon = null;
        mainactivity.filterListContainer = null;
        mainactivity.filterTitle = null;
        mainactivity.overlay = null;
        mainactivity.sheet = null;
        mainactivity.mFabView = null;
        mainactivity.mTabLayout = null;
        mainactivity.mTabs = null;
    }
}
