package com.jalrator.barolo.browser;

import com.jalrator.barolo.localdb.model.LocalRecord;

import java.util.Comparator;

final class BrowserActivity$RecordSorter$1 implements Comparator {

	final BrowserActivity.RecordSorter sorter;

	BrowserActivity$RecordSorter$1(BrowserActivity.RecordSorter sorter) {
		this.sorter = sorter;
	}

	public final int compare(Object o1, Object o2) {
		LocalRecord record = (LocalRecord) o1;
		LocalRecord otherRecord = (LocalRecord) o2;

		// Case-insensitive title order, lowering both titles with the default locale. A null title
		// throws.
		return record.getTitle().toLowerCase().compareTo(otherRecord.getTitle().toLowerCase());
	}
}
