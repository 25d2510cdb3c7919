/*
 * Pages through image file paths in a ViewPager, creating one ImageViewFragment per path from a
 * private copy of the given list.
 */
package com.jalrator.barolo.records.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jalrator.barolo.viewer.ImageViewFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> paths;

    public ImageViewerAdapter(FragmentManager fm, List<String> inPaths) {
        super(fm);
        // The copy keeps the page count fixed at the size of the list given at construction.
        paths = new ArrayList<>(inPaths);
    }

    @Override
    public Fragment getItem(int position) {
        return ImageViewFragment.newInstance(paths.get(position));
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

}
