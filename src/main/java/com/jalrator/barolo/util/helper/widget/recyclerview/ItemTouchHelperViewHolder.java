/*
 * Declares two callbacks a view holder receives when selected and cleared.
 */
package com.jalrator.barolo.util.helper.widget.recyclerview;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();


    void onItemClear();
}
