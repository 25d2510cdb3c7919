package com.jalrator.barolo.records;

import com.jalrator.barolo.activity.RootCompatActivity;

/**
 * Each method here throws a RuntimeException as soon as it is called and returns nothing.
 */
public class RecordActivity extends RootCompatActivity {

    public void saveRecord() {
        throw new RuntimeException("Stub!");
    }

    public void loadRecord(final String objectId) {
        throw new RuntimeException("Stub!");
    }

    public void clearRecord() {
        throw new RuntimeException("Stub!");
    }

    public void validateRecord() {
        throw new RuntimeException("Stub!");
    }

    public boolean isRecordValid() {
        throw new RuntimeException("Stub!");
    }
}
