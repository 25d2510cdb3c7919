/*
 * Declares callback types for local record operations; the list callbacks hand over LocalRecord
 * lists, while the by-ID, single save, change and delete callbacks each pair a success method with
 * a failure method that carries an error message.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.localdb.model.LocalRecord;

import java.util.List;

public interface ILocalRecordRepo {
    interface OnGetAllRecordsCallback {
        void onRecordsLoaded(List<LocalRecord> records);
    }

    interface OnGetAllRecentRecordsCallback {
        void onGetAllRecentRecords(List<LocalRecord> records);
    }

    interface OnGetRecordByIdCallback {
        void onRecordLoaded(LocalRecord newRecord);

        void onRecordLoadFailed(String errorMessage);
    }

    interface OnSaveRecordCallback {
        void onRecordSaved();

        void onRecordSaveFailed(String errorMessage);
    }

    /**
     * Has no failure method, unlike the single-record save callback.
     */
    interface OnSaveAllRecordsCallback {
        void onAllRecordsSaved();
    }

    interface OnChangeRecordCallback {
        void onRecordChanged();

        void onRecordChangeFailed(String errorMessage);
    }

    interface OnDeleteRecordCallback {
        void onRecordDeleted();

        void onRecordDeleteFailed(String errorMessage);
    }
}
