package com.jalrator.barolo.util.helper;

import android.view.MenuItem;

/**
 * Popup menu callback for a row identified by its parent and child positions.
 */
public interface IMyPopupMenuListener {
    boolean onMenuAction(MenuItem item, int parentPos, int childPos);
}
