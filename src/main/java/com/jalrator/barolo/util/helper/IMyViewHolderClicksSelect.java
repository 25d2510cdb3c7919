/*
 * Reports that the item at a position became checked or unchecked.
 */
package com.jalrator.barolo.util.helper;

public interface IMyViewHolderClicksSelect {
    void onItemSelected(int position, boolean checked);
}
