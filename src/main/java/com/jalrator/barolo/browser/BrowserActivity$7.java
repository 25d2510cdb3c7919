package com.jalrator.barolo.browser;

import android.content.DialogInterface;

final class BrowserActivity$7 implements DialogInterface.OnClickListener {

	final BrowserActivity activity;

	BrowserActivity$7(BrowserActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Cancelling discards the generated password so it does not stay in preferences.
		this.activity.prefs.edit().remove("GeneratedPassword").apply();
		dialog.dismiss();
	}
}
