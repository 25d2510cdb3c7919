package com.jalrator.barolo.util.helper;

import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;

public interface IMySeekbarCompatChange {
    /**
     * Reports the new progress together with a position and the field holder.
     */
    void onSeekBarChanged(int progress, int position, TypeFieldsAdapter.TypeFieldHolder holder);
}
