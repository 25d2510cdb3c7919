/*
 * Group header for an expandable record list: a titled list of LocalRecord children that sorts by
 * sortOrder and then by title.
 */
package com.jalrator.barolo.records.model;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.jalrator.barolo.localdb.model.LocalRecord;

import java.util.List;

public class RecordParent implements ParentListItem, Comparable {
    public List<LocalRecord> records;
    public String title;
    public boolean expanded = false;
    private boolean enabled = true;
    public int sortOrder = -1;
    public boolean ignoredGroup = false;

    public RecordParent(List<LocalRecord> records, String title) {
        this.records = records;
        this.title = title;
    }

    @Override
    public final List<LocalRecord> getChildItemList() {
        return records;
    }

    @Override
    public final boolean isInitiallyExpanded() {
        // Returns the private enabled flag, which nothing in this class changes from true, so
        // every group starts expanded whatever the public expanded field holds.
        return enabled;
    }

    /**
     * A lower sortOrder comes first, and a tie falls back to String.compareTo on the titles. For
     * example, two groups with sortOrder -1 titled "Bank" and "Apps" sort as "Apps", then "Bank".
     */
    public final int compareWith(RecordParent anotherRecordParent) {
        if (this.sortOrder == anotherRecordParent.sortOrder) {
            return this.title.compareTo(anotherRecordParent.title);
        }
        else if (this.sortOrder > anotherRecordParent.sortOrder) {
            return 1;
        }
        else {
            return -1;
        }
    }

    @Override
    public int compareTo(Object record) {
        // The cast throws ClassCastException if the argument is not a RecordParent.
        return this.compareWith((RecordParent)record);
    }
}
