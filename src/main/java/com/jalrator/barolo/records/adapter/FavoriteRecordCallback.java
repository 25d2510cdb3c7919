/*
 * Applies the result of a favorite toggle started from the context menu. On success it flips the
 * in-memory flag, calls the adapter's a with the captured positions, marks the data as not up to
 * date and schedules a delayed change broadcast. On failure it shows a toast and logs an error.
 */
package com.jalrator.barolo.records.adapter;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

final class FavoriteRecordCallback implements ILocalRecordRepo.OnChangeRecordCallback {

    private final RecordMenuListener listener;
    private final LocalRecord record;
    private final int parentPos;
    private final int childPos;

    FavoriteRecordCallback(RecordMenuListener recordMenuListener, LocalRecord record, int parentPos, int childPos) {
        this.listener = recordMenuListener;
        this.record = record;
        this.parentPos = parentPos;
        this.childPos = childPos;
    }

    @Override
    public void onFavoriteSuccess() {
        // Flips the local copy to match the repository instead of reloading it, so the next bind
        // shows the new star state.
        record.setFavorite(!record.isFavorite());
        listener.adapter.a(parentPos, childPos);
        Util.setUpToDate(listener.adapter.context, false);
        // Removing the callback before posting it merges repeated toggles: three toggles within a
        // second give one broadcast, one second after the last toggle.
        listener.adapter.handler.removeCallbacks(listener.adapter.refreshRunnable);
        listener.adapter.handler.postDelayed(listener.adapter.refreshRunnable, 1000);
    }

    @Override
    public void onFavoriteFailure() {
        Toast.makeText(listener.adapter.context, R.string.action_failed_str, Toast.LENGTH_SHORT).show();
        LogUtil.logError();
    }
}
