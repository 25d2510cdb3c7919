/*
 * Declares an empty drag-start listener type with no methods to implement.
 */
package com.jalrator.barolo.util.helper.widget.recyclerview;

public interface OnStartDragListener {
}
