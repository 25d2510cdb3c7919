/*
 * Loads login-type local records off the main thread and hands them to a callback supplied by the
 * caller. doInBackground turns each record into a login model and keeps only the ones that
 * convert. onPostExecute, which AsyncTask runs on the main thread after that, casts the result
 * back to a list and passes it on.
 */
package com.jalrator.barolo.browser.service;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;

import java.util.ArrayList;
import java.util.List;

public class LoadRecordTask extends AsyncTask {

    private Context context;
    private LoadRecordTaskCallback callback;
    private LocalRecordRepo repo;

    public LoadRecordTask(Context context, LocalRecordRepo repo,
                          LoadRecordTaskCallback callback) {
        this.context = context;
        this.callback = callback;
        this.repo = repo;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The records come from the static repository method, not from the repo instance held in
        // the field.
        List<LocalRecord> records = LocalRecordRepo.getLoginTypeRecords();
        List<RecordLoginModel> filledRecordLogins = new ArrayList<RecordLoginModel>();
        RecordLoginModel recordLoginModel;
        for (LocalRecord localRecord : records) {
            recordLoginModel = localRecord.toLoginModel(context);
            // toLoginModel can return null, and such records are skipped. The list can therefore
            // be shorter than the input, and it is empty when no records exist.
            if (recordLoginModel != null) {
                filledRecordLogins.add(recordLoginModel);
            }
        }
        return filledRecordLogins;
    }

    @Override
    protected void onPostExecute(Object result) {
        List<RecordLoginModel> recordLoginModels =
                (List<RecordLoginModel>) result;
        // With a null callback the loaded list is dropped.
        if (callback != null) {
            callback.onRecordsLoaded(recordLoginModels);
        }
    }

    public interface LoadRecordTaskCallback {
        public void onRecordsLoaded(List<RecordLoginModel> recordLoginModels);
    }
}
