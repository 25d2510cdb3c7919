/*
 * Handles the four context menu actions for a record row. The record is resolved from the
 * adapter's parents by position. Edit opens EditRecordActivity with request code 130. Favorite and
 * delete call LocalRecordRepo and finish in FavoriteRecordCallback and DeleteRecordCallback.
 * Auto-login opens BrowserActivity with request code 140 after a feature check and a type check.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Intent;
import android.view.MenuItem;

import com.a.a.a.a_2;
import com.jalrator.barolo.MainActivity;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyPopupMenuListener;

import java.util.List;

final class RecordMenuListener implements IMyPopupMenuListener {

    final AllRecordAdapter adapter;

    RecordMenuListener(AllRecordAdapter allRecordAdapter) {
        this.adapter = allRecordAdapter;
    }

    @Override
    public boolean onMenuAction(MenuItem item, int parentPos, int childPos) {
        // The adapter's context must be a MainActivity, or this cast fails.
        MainActivity activity = (MainActivity) adapter.context;
        int itemId = item.getItemId();

        LocalRecord record = null;

        List<? extends a_2> list = adapter.b;
        // A parent or child position at or past the end leaves record null, so the method returns
        // false.
        if (list != null &&
                parentPos < list.size() &&
                childPos < ((RecordParent) list.get(parentPos)).records.size()) {
            record = ((RecordParent) list.get(parentPos)).records.get(childPos);
        }

        if (record != null) {
            switch (itemId) {
                case R.id.cm_action_edit_item:
                    Intent intent = new Intent(adapter.context, EditRecordActivity.class);
                    intent.putExtra("RECORD_ID", record.getId());
                    activity.startActivityForResult(intent, 130);
                    return true;
                case R.id.cm_action_favorite_item:
                    LocalRecordRepo rec = new LocalRecordRepo();
                    // Both positions go to the callback so that only this row is refreshed when
                    // the toggle succeeds.
                    rec.toggleFavorite(record.getId(),
                            new FavoriteRecordCallback(this, record, parentPos, childPos));
                    return true;
                case R.id.cm_action_delete_item:
                    LocalRecordRepo repo = new LocalRecordRepo();
                    repo.deleteRecord(record.getId(), new DeleteRecordCallback(this, activity));
                    return true;
                case R.id.cm_action_auto_login:
                    // Without the browser feature, a warning is shown and the pick still counts as
                    // handled.
                    if (!Util.isFeatureAvailable(Constants.Pro_Feature.browser)) {
                        Util.showProFeatureWarning(adapter.context, Constants.Pro_Feature.browser, false);
                        return true;
                    }

                    // Only records of type id 17 go on; other types consume the pick without doing
                    // anything.
                    if (record.getTypeId() != 17) {
                        return true;
                    }

                    String url = Util.getLoginField(adapter.context, record, Constants.LOGIN_FIELD_TYPE.URL);
                    String loginUrl = Util.getLoginField(adapter.context, record, Constants.LOGIN_FIELD_TYPE.LOGIN_URL);
                    // The login URL wins whenever it is non-null. Example: url "a" with loginUrl
                    // null gives "a", and both present gives loginUrl. If both are null, nothing
                    // opens, yet true is still returned.
                    url = loginUrl != null ? loginUrl : url;
                    // Send data to the browser to make login automatically
                    if (url != null) {
                        Intent i = new Intent(adapter.context, BrowserActivity.class);
                        i.putExtra("OPEN_BROWSER_URL", url);
                        i.putExtra("OPEN_BROWSER_RECORDID", record.getId());
                        activity.startActivityForResult(i, 140);
                    }
                    return true;
            }
        }

        // Reached for unknown item ids or when no record was found, which tells the menu that the
        // pick was not handled.
        return false;
    }
}
