package com.jalrator.barolo.browser;

import android.text.Editable;
import android.text.TextWatcher;

final class BrowserActivity$20 implements TextWatcher {

	final BrowserActivity activity;

	BrowserActivity$20(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs the query on every change, with the whole current text rather than just the changed
	 * range.
	 */
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		String query = charSequence.toString();
		BrowserActivity.access$4600(this.activity, query);
	}

	public final void afterTextChanged(Editable s) {
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
}
