package com.jalrator.barolo.browser;

import android.util.SparseArray;

import com.jalrator.barolo.records.adapter.DetailFieldsAdapter;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.ParentField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.types.model.TypeField;

import java.util.Iterator;
import java.util.List;

/**
 * Fills the detail adapter with typed fields in typeFields order, then custom fields, skipping any
 * field whose value is empty.
 */
final class BrowserActivity$11 implements Runnable {

	final BrowserActivity activity;
	final List typeFields;
	final SparseArray recordFieldsById;
	final DetailFieldsAdapter adapter;
	final List customFields;

	BrowserActivity$11(BrowserActivity activity, List typeFields, SparseArray recordFieldsById, DetailFieldsAdapter adapter,
					   List customFields) {
		this.activity = activity;
		this.typeFields = typeFields;
		this.recordFieldsById = recordFieldsById;
		this.adapter = adapter;
		this.customFields = customFields;
	}

	public final void run() {
		Iterator typeFieldIterator = this.typeFields.iterator();

		while (typeFieldIterator.hasNext()) {
			TypeField typeField = (TypeField) typeFieldIterator.next();

			// Type field 5001 is never added from this loop.
			if (typeField.id != 5001) {
				ParentField recordField = (RecordField) this.recordFieldsById.get(typeField.id);

				// A type field with no matching record field, or with an empty value, is left out.
				if (recordField != null && recordField.value.length() > 0) {
					this.adapter.addField(recordField);
				}
			}
		}

		// Custom fields always come after all typed fields.
		for (Object customField : this.customFields) {
			ParentField customRecordField = (CustomRecordField) customField;

			if (customRecordField.value.length() > 0) {
				this.adapter.addField(customRecordField);
			}
		}
	}

}
