/*
 * Reports a seek bar's new progress with its row position and TypeFieldsAdapter holder.
 */
package com.jalrator.barolo.util.helper;

import android.widget.SeekBar;

import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;

public interface IMySeekbarCompatChange {
    void onSeekbarChanged(SeekBar view, int progress, int position, TypeFieldsAdapter.TypeFieldHolder holder);
}
