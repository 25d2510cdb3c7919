package com.jalrator.barolo.browser;

import android.content.DialogInterface;

final class BrowserActivity$2 implements DialogInterface.OnClickListener {

	final BrowserActivity activity;

	BrowserActivity$2(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only dismisses the dialog. No state changes.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
