/*
 * Builds the three-page tab pager of the security center, where each page is a
 * SecurityCenterTabFragment made for its position and given a count read from the host
 * SecurityCenterActivity. The context passed to the constructor must be that activity: it is cast
 * here, its counts are read, and each new fragment is stored in its tabFragments map. Tab titles
 * come from a string array resource that is loaded once, and getTabPattern inflates a custom
 * header view for each tab using those titles.
 */
package com.jalrator.barolo.securitycenter.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrator.barolo.R;
import com.jalrator.barolo.securitycenter.SecurityCenterActivity;
import com.jalrator.barolo.securitycenter.fragment.SecurityCenterTabFragment;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class SecurityCenterTabAdapter extends FragmentStatePagerAdapter {

    /**
     * Loaded once in the constructor. getPageTitle indexes into it for every position below
     * getCount(), so the array needs at least three entries.
     */
    private String[] tabTitles;

    /**
     * These public view fields are reassigned on every getTabPattern call, so after several calls
     * they refer only to the header built last.
     */
    public LinearLayout tabContainer;

    public LinearLayout tabLayout;

    public CustomAppCompatTextView tabIndicatorView;

    public AppCompatTextView tabTitleView;

    private SecurityCenterActivity activity;

    public Context context;

    public SecurityCenterTabAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Throws ClassCastException if the adapter is built with any context other than a
        // SecurityCenterActivity.
        activity = (SecurityCenterActivity) context;
        tabTitles = context.getResources().getStringArray(R.array.security_center_tabs);
    }

    @Override
    public int getCount() {
        // Fixed at three pages, matching the three branches in getItem.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        int count;
        switch(position) {
            case 0:
                count = activity.weakCount;
                break;
            case 1:
                count = activity.duplicateCount;
                break;
            // Any position other than 0 or 1, including 2, takes oldCount.
            default:
                count = activity.oldCount;
                break;
        }
        SecurityCenterTabFragment frag = SecurityCenterTabFragment.newInstance(position, count);
        // Stores the fragment under its position, replacing any earlier one. The pager can call
        // getItem again after dropping a page, so the map always holds the latest instance for
        // each slot.
        activity.tabFragments.put(position, frag);
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        if (position < getCount())
            return tabTitles[position];

        // A position at or beyond getCount() gets an empty title.
        return "";
    }

    /**
     * Custom view of a tab: its title and the issue count that the activity fills in.
     */
    public View getTabPattern(int position) {
        // With a null root, layout params from the XML root are not applied until the caller
        // attaches the view.
        tabContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.security_center_tab, null);
        tabTitleView = tabContainer.findViewById(R.id.security_category_title);
        tabIndicatorView = tabContainer.findViewById(R.id.security_category_count);
        tabTitleView.setText(getPageTitle(position));
        return tabContainer;
    }

}
