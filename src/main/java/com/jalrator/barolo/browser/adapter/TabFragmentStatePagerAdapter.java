package com.jalrator.barolo.browser.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A fragment-state pager adapter that keys fragments and their saved state by getItemId rather
 * than by position, so closing a tab drops that tab's state and the others keep theirs.
 * instantiateItem with a null container returns the fragment already made for that position.
 */
public abstract class TabFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private final Map<Long, Fragment> fragments = new HashMap<>();
    private final Map<Long, Fragment.SavedState> savedStates = new HashMap<>();
    private Fragment primaryItem = null;

    public TabFragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = fragments.get(id);
        if (fragment != null || container == null) {
            return fragment;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = savedStates.get(id);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(id, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Iterator<Map.Entry<Long, Fragment>> it = fragments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Fragment> entry = it.next();
            if (entry.getValue() == fragment) {
                it.remove();
                // A tab that is gone keeps no state; one that is only off screen keeps it.
                if (getItemPosition(fragment) == POSITION_NONE || !fragment.isAdded()) {
                    savedStates.remove(entry.getKey());
                } else {
                    savedStates.put(entry.getKey(), fragmentManager.saveFragmentInstanceState(fragment));
                }
            }
        }
        transaction.remove(fragment);
        if (fragment == primaryItem) {
            primaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
