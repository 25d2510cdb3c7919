/*
 * Opens DetailViewActivity for the tapped record, passing its id as RECORD_DETAIL_ID.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Intent;
import android.view.View;

import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.helper.IMyViewHolderParentClicks;

final class RecordDetailClickListener implements IMyViewHolderParentClicks{

    private final AllRecordAdapter adapter;

    RecordDetailClickListener(AllRecordAdapter allRecordAdapter) {
        this.adapter = allRecordAdapter;
    }

    @Override
    public void onParentItemClick(View v, int parentPos, int childPos) {
        RecordParent rp = (RecordParent) adapter.b.get(parentPos);
        // If either the parent or the record is missing, a warning is logged and nothing opens.
        LocalRecord record = rp != null ? rp.getRecord(childPos) : null;
        if (record != null) {
            Intent intent = new Intent(adapter.context, DetailViewActivity.class);
            intent.putExtra("RECORD_DETAIL_ID", record.getId());
            adapter.context.startActivity(intent);
        } else {
            LogUtil.logWarning();
        }
    }
}
