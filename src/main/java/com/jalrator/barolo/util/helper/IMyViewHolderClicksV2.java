package com.jalrator.barolo.util.helper;

import android.view.View;

import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;

public interface IMyViewHolderClicksV2 {
    /**
     * Click callback that passes the position and the holder itself.
     */
    void onViewClicked(View view, int position, TypeFieldsAdapter.TypeFieldHolder viewHolder);
}
