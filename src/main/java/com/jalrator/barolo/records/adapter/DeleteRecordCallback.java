/*
 * Reacts to the result of a record deletion started from the context menu. On success it marks the
 * data as not up to date, has MainActivity reload the whole list, shows a toast and broadcasts the
 * change. On failure it shows a failure toast and logs an error.
 */
package com.jalrator.barolo.records.adapter;

import android.widget.Toast;

import com.jalrator.barolo.MainActivity;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

final class DeleteRecordCallback implements ILocalRecordRepo.OnDeleteRecordCallback {
    private final RecordMenuListener listener;
    private final MainActivity activity;

    DeleteRecordCallback(RecordMenuListener recordMenuListener, MainActivity mainActivity) {
        listener = recordMenuListener;
        activity = mainActivity;
    }

    @Override
    public void onDeleteSuccess() {
        Util.setUpToDate(listener.adapter.context, false);
        // The whole list is reloaded here, unlike the favorite path, which refreshes only the
        // affected row.
        activity.reloadRecords();
        Toast.makeText(listener.adapter.context, R.string.info_record_remove, Toast.LENGTH_SHORT).show();
        Util.notifyRecordsChanged(listener.adapter.context);
    }

    @Override
    public void onDeleteFailure() {
        Toast.makeText(listener.adapter.context, R.string.action_failed_str, Toast.LENGTH_SHORT).show();
        LogUtil.logError();
    }
}
