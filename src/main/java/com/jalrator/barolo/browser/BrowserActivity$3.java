package com.jalrator.barolo.browser;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ProgressBar;

final class BrowserActivity$3 implements View.OnClickListener {

	final BrowserActivity activity;
	final ProgressBar progressBar;
	final AppCompatTextView passwordText;

	BrowserActivity$3(BrowserActivity activity, ProgressBar progressBar, AppCompatTextView passwordText) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.passwordText = passwordText;
	}

	/**
	 * Rebuilds the preview from saved preferences. With nothing stored yet, this means length 18
	 * with lowercase, uppercase, numbers and special characters all on.
	 */
	public final void onClick(View v) {
		int length = this.activity.prefs.getInt("PasswordLength", 18);
		boolean lowercase = this.activity.prefs.getBoolean("PasswordLowercase", true);
		boolean uppercase = this.activity.prefs.getBoolean("PasswordUppercase", true);
		boolean numbers = this.activity.prefs.getBoolean("PasswordNumbers", true);
		boolean special1 = this.activity.prefs.getBoolean("PasswordSpecial", true);

		this.activity.updatePasswordPreview(this.progressBar, this.passwordText, length, lowercase, uppercase, numbers, special1);
	}
}
