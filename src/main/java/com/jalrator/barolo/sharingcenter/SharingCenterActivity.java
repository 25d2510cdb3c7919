/*
 * Hosts the sharing center: a tab layout over a view pager whose adapter supplies a vaults
 * fragment and a members fragment. While the activity exists, a broadcast receiver listens for the
 * app's SYNC action. On each SYNC, it asks whichever of the two fragments the adapter returns to
 * reload its data. The receiver is registered at the end of onCreate and unregistered in
 * onDestroy, so these two calls must stay paired.
 */
package com.jalrator.barolo.sharingcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import o9.SharingCenterBinding;

import ta.MembersFragment;
import ta.SharingPagerAdapter;
import ta.VaultsFragment;

import z8.BaseActivity;

public class SharingCenterActivity extends BaseActivity
{
    SharingCenterBinding binding;
    SharingPagerAdapter pagerAdapter;

    //sync data receiver
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the SYNC action triggers reloads; the adapter and each fragment are
            // null-checked because the adapter can return null for either fragment.
            if(intent.getAction().equals("com.jalrator.barolo.action.SYNC")) {

                if(pagerAdapter != null) {
                    VaultsFragment vaultsTab = pagerAdapter.getVaultsFragment();
                    if(vaultsTab != null) {
                        vaultsTab.reloadVaults();
                    }
                    MembersFragment usersTab = pagerAdapter.getMembersFragment();
                    if(usersTab != null) {
                        usersTab.reloadMembers();
                    }
                }
            }
        }
    };

    private IntentFilter createSyncFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrator.barolo.action.SYNC");

        return filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = SharingCenterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        //viewpager
        pagerAdapter = new SharingPagerAdapter(this, getSupportFragmentManager());
        ViewPager tabsPager = binding.viewPager;
        tabsPager.setAdapter(pagerAdapter);

        //tabs layout
        TabLayout tabLayout = binding.tabLayout;
        // Fixed mode with fill gravity spreads the tabs evenly across the full width of the bar.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.requestLayout();
        // Links the tabs to the pager, so the tabs take their titles from the pager adapter and
        // selecting a tab and swiping a page stay in step.
        tabLayout.setupWithViewPager(tabsPager);

        //toolbar
        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().t(true);
        }

        // Registered here and unregistered in onDestroy, so broadcasts reach the receiver for the
        // activity's whole life, not only while it is visible.
        registerReceiver(syncReceiver, createSyncFilter());
    }

    @Override
    protected void onDestroy() {
        if(syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }
}
