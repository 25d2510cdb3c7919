/*
 * Supplies one CCFragment per attachment to a ViewPager, built from a private copy of the list it
 * was given. Later changes to the caller's list are never seen.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrator.barolo.records.fragment.CCFragment;
import com.jalrator.barolo.records.model.cloud.Attachment;

import java.util.ArrayList;
import java.util.List;

public class CCImageAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Attachment> attachments;
    private Context context;
    private ViewPager viewPager;

    public CCImageAdapter(FragmentManager fm, Context inContext, List<Attachment> inAttachments, ViewPager inViewPager) {
        super(fm);
        context = inContext;
        // Copying means getCount and getItem keep working from the list as it was at construction.
        attachments = new ArrayList<>(inAttachments);
        viewPager = inViewPager;
    }


    @Override
    public Fragment getItem(int position) {
        return CCFragment.newInstance(position, attachments.get(position));
    }


    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged,
        // so every fragment is destroyed and recreated.
        return POSITION_NONE;
    }
}
