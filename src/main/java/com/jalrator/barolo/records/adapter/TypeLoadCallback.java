/*
 * Finishes a type lookup started by AllRecordAdapter when a record's type is not yet cached. A
 * loaded type is cached in typesById and the preview is drawn into the holder that was captured.
 */
package com.jalrator.barolo.records.adapter;

import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;

final class TypeLoadCallback implements ILocalTypeRepo.OnGetTypeByIdCallback {
    private final AllRecordAdapter adapter;
    private final LocalRecord record;
    private final AllRecordAdapter.RecordViewHolder holder;
    private final LocalTypeRepo repo;

    TypeLoadCallback(AllRecordAdapter allRecordAdapter, LocalRecord record, AllRecordAdapter.RecordViewHolder holder, LocalTypeRepo repo) {
        this.adapter = allRecordAdapter;
        this.record = record;
        this.holder = holder;
        this.repo = repo;
    }

    @Override
    public void onTypeLoaded(LocalType type) {
        if (type != null) {
            adapter.typesById.put(type.getId(), type);
            adapter.showFieldPreview(type, record, holder);
        }
    }

    @Override
    public void onTypeError(String msg) {
        // Only this exact error message falls back to the default type. That type is not cached,
        // so later rows with the same id start another load. Any other error leaves the preview
        // unchanged.
        if (msg.equals("No type with this id exists")) {
            LocalType type = LocalTypeRepo.getDefaultType();
            if (type != null) {
                adapter.showFieldPreview(type, record, holder);
            }
        }
    }
}
