package com.jalrator.barolo.util.helper;

import android.view.View;

import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;

public interface IMyViewHolderClicksV2 {
    /**
     * Click callback that passes the holder itself instead of a position.
     */
    void onItemClickWithHolder(View view, TypeFieldsAdapter.TypeFieldHolder viewHolder);
}
