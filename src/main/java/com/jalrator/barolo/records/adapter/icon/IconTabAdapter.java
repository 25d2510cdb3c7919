/*
 * Supplies the icon picker's pager with three fragments: preset icons at index 0, custom icons at
 * 1 and cloud icons at 2. The page count and titles come from a string array resource.
 */
package com.jalrator.barolo.records.adapter.icon;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.records.fragment.CloudIconTabFragment;
import com.jalrator.barolo.records.fragment.CustomIconTabFragment;
import com.jalrator.barolo.records.fragment.IconTabFragment;

public class IconTabAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "IconTabAdapter";

    public Context context;

    /**
     * Read through the application instance when the adapter is created, not through the context
     * passed in.
     */
    private final String tabTitles[] = BaroloApplication.getInstance().getResources().getStringArray(R.array.icon_sources);


    public IconTabAdapter(FragmentManager fm, Context c) {
        super(fm);
        context = c;
    }

    @Override
    public Fragment getItem(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return IconTabFragment.newInstance();
            case 1:
                return CustomIconTabFragment.newInstance();
            case 2:
                return CloudIconTabFragment.newInstance();
            default:
                // Any index other than 0 to 2 yields no fragment, even if the title array has more
                // entries.
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 3 and above get an empty title; the others are upper-cased in the default
        // locale.
        if(position < 3) {
            return tabTitles[position].toUpperCase();
        }
        else
            return "";
    }
}
