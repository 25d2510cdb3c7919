/*
 * Callback reporting a popup menu item chosen for the row at a position.
 */
package com.jalrator.barolo.util.helper;

import android.view.MenuItem;

public interface IMyPopupMenuListenerV2 {
    boolean onMenuItemSelected(MenuItem menuItem, int position);
}
