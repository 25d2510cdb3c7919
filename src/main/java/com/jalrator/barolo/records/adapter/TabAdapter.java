/*
 * Supplies the five pages of a ViewPager: each page is a TabFragment created for its index, and
 * its title is read from the main_view_tabs string array. The state pager may destroy and rebuild
 * these fragments as the user pages.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalrator.barolo.R;
import com.jalrator.barolo.welcome.fragment.TabFragment;

public class TabAdapter extends FragmentStatePagerAdapter {
    public Context context;
    private String[] titles;

    public TabAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.titles = this.context.getResources().getStringArray(R.array.main_view_tabs);
    }

    @Override
    public Fragment getItem(int position) {
        final TabFragment fragment = TabFragment.newInstance(position);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count is fixed at five whatever the title array holds, so the array needs at
        // least five entries.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions from 0 to 4 index the title array, and any higher position gets an empty
        // title.
        return (CharSequence) (position < 5 ? titles[position] : "");
    }
}
