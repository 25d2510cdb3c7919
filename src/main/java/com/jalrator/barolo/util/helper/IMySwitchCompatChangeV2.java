/*
 * Reports a switch's new checked state with its row position and TypeFieldsAdapter holder.
 */
package com.jalrator.barolo.util.helper;

import android.widget.CompoundButton;

import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;

public interface IMySwitchCompatChangeV2 {
    void onSwitchChanged(CompoundButton switchCompat, boolean checked, int position, TypeFieldsAdapter.TypeFieldHolder holder);
}
