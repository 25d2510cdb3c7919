/*
 * Drawer toggle that links a DrawerLayout to a Toolbar with open and close description strings,
 * and passes each drawer-open event to its owning MainActivity.
 */
package com.jalrator.barolo.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jalrator.barolo.R;

final class MainActivity$10 extends ActionBarDrawerToggle {
    final MainActivity mainActivity;

    MainActivity$10(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // The base handling runs before the MainActivity hook, so the toggle's own open-state work
        // is done first.
        super.onDrawerOpened(drawerView);
        MainActivity.access$5100(this.mainActivity);
    }
}
