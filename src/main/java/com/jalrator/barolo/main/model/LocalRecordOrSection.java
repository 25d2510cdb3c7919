/*
 * Pairs a section title with a record, for lists that mix both.
 */
package com.jalrator.barolo.main.model;

import com.jalrator.barolo.localdb.model.LocalRecord;

public class LocalRecordOrSection {

    public String title;
    public LocalRecord record;

    public LocalRecordOrSection() {
    }

}
