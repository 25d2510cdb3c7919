/*
 * Reports a click on a field view with its index and its DetailFieldsAdapter holder.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;

import com.jalrator.barolo.records.adapter.DetailFieldsAdapter;

public interface IMyViewHolderClicksV3 {
    void onFieldClick(View view, int idx, DetailFieldsAdapter.FieldHolder viewHolder);
}
