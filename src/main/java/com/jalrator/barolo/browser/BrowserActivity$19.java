package com.jalrator.barolo.browser;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalRecord.RecordUtil;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.util.Util;

import java.util.List;

/**
 * Once the record's type loads, decrypts the record's shared data and shows its fields and icon.
 */
public final class BrowserActivity$19 implements ILocalTypeRepo.OnGetTypeByIdCallback {

	final BrowserActivity activity;
	final RecyclerView recyclerView;
	final AppCompatTextView textView;
	final LocalRecord record;
	final AppCompatImageView imageView;

	public BrowserActivity$19(BrowserActivity activity, RecyclerView recyclerView, AppCompatTextView textView, LocalRecord record,
							  AppCompatImageView imageView) {
		this.activity = activity;
		this.recyclerView = recyclerView;
		this.textView = textView;
		this.record = record;
		this.imageView = imageView;
	}

	@Override
	public final void onTypeLoaded(LocalType localType) {
		// A null type leaves all views untouched, and onTypeLoadFailed ignores failures too.
		if (localType != null) {
			try {
				// The same shared data is decrypted twice with the same prefix: once for typed
				// fields and once for custom fields.
				SparseArray recordFieldsById = RecordUtil.parseRecordFields(RecordUtil.decrypt(this.record.getShared(), Util.getHeuristicsPrefix(this.activity)));
				List customFields = RecordUtil.parseCustomFields(RecordUtil.decrypt(this.record.getShared(), Util.getHeuristicsPrefix(this.activity)));

				BrowserActivity.access$4900(this.activity, this.recyclerView, this.textView, recordFieldsById, customFields, localType.getTypeFields(), this.record);
				Util.setRecordIcon(this.activity, this.record, localType, this.imageView, false, null);
			} catch(Exception e) {
				e.printStackTrace();
				this.recyclerView.setVisibility(8);
			}
		}
	}

	@Override
	public final void onTypeLoadFailed(String message) {
	}
}
