/*
 * Reports a switch's new checked state with its row position.
 */
package com.jalrator.barolo.util.helper;

import android.widget.CompoundButton;

public interface IMySwitchCompatChange {
    void onSwitchChanged(CompoundButton switchCompat, boolean checked, int position);
}
