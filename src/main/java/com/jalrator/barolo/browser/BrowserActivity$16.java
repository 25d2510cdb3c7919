package com.jalrator.barolo.browser;

import android.support.v7.widget.AppCompatAutoCompleteTextView;

import com.jalrator.barolo.util.helper.DrawableOnTouchListener;

final class BrowserActivity$16 extends DrawableOnTouchListener {

	final BrowserActivity activity;

	BrowserActivity$16(BrowserActivity activity, AppCompatAutoCompleteTextView view, DrawableOnTouchListener.Which which) {
		super(view, which);
		this.activity = activity;


	}

	@Override
	public final boolean onDrawableClick() {
		// Tapping the drawable empties the address bar.
		this.activity.mAddressBar.setText("");
		return false;
	}
}
