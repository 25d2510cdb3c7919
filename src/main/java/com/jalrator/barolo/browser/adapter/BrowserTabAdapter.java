/*
 * Supplies browser tab fragments to a pager from the public tabs list, whose order defines the
 * page positions.
 */
package com.jalrator.barolo.browser.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalrator.barolo.browser.fragment.BrowserTabFragment;
import com.jalrator.barolo.browser.model.BrowserTabModel;

import java.util.ArrayList;
import java.util.List;

public class BrowserTabAdapter extends TabFragmentStatePagerAdapter {

    public List<BrowserTabModel> tabs;

    public BrowserTabAdapter(FragmentManager fm) {
        super(fm);

        tabs = new ArrayList<>();
    }

    /**
     * Returns the tab's current index, or POSITION_NONE if it is no longer in the list.
     */

    @Override
    public int getItemPosition(Object object) {
        // The fragment's tabModel is looked up in tabs. A removed tab yields POSITION_NONE, which
        // tells the pager to drop that page.
        BrowserTabModel stored = ((BrowserTabFragment) object).tabModel;

        return tabs.contains(stored) ? tabs.indexOf(stored) : POSITION_NONE;
    }

    @Override
    public final long getItemId(int position) {
        BrowserTabModel item = tabs.get(position);
        // The id comes from the model's hashCode, with -1 for a null slot.
        return item != null ? item.hashCode() : -1;
    }

    @Override
    public final Fragment getItem(int position) {
        return BrowserTabFragment.newInstance(tabs.get(position));
    }

    @Override
    public int getCount() {
        // A null tabs list counts as zero pages.
        return tabs == null ? 0 : tabs.size();
    }
}
