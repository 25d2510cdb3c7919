/*
 * Declares a single callback that reports an item moving between two positions.
 */
package com.jalrator.barolo.util.helper.widget.recyclerview;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

}
