/*
 * Supplies one fragment per attachment to a ViewPager, using CreditCardFragment pages in VIEW mode
 * and CCFragment pages otherwise. The page count always follows the caller's list.
 */
package com.jalrator.barolo.records.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrator.barolo.records.fragment.CCFragment;
import com.jalrator.barolo.records.fragment.CreditCardFragment;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.settings.Constants;

import java.util.List;

public class CreditCardImageAdapter extends FragmentStatePagerAdapter {
    public List<Attachment> attachments;
    private ViewPager viewPager;
    private Constants.CCAdapterType adapterType;

    public CreditCardImageAdapter(FragmentManager fm, List<Attachment> inAttachments, Constants.CCAdapterType inAdapterType,  ViewPager inViewPager) {
        super(fm);
        // The caller's list itself is kept, not a copy, so adding or removing items changes the
        // page count, which the ViewPager picks up after notifyDataSetChanged.
        attachments = inAttachments;
        adapterType = inAdapterType;
        viewPager = inViewPager;
    }


    @Override
    public Fragment getItem(int position) {
        // Any other adapter type, including null, gets CCFragment pages.
        if(adapterType == Constants.CCAdapterType.VIEW) {
            return CreditCardFragment.newInstance(position, attachments.get(position));
        }else{
            return CCFragment.newInstance(position, attachments.get(position));
        }
    }


    @Override
    public int getCount() {
        return attachments.size();
    }
}
