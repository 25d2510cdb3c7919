package com.jalrator.barolo.browser;

import android.content.ClipData;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;

final class BrowserActivity$6 implements DialogInterface.OnClickListener {

	final BrowserActivity activity;

	BrowserActivity$6(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Copies the stored generated password to the clipboard (0 is Toast.LENGTH_SHORT), then passes
	 * the same stored value to passwordCallback.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		ClipData clip = ClipData.newPlainText("text", this.activity.prefs.getString("GeneratedPassword", ""));
		BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(clip);
		Toast.makeText(this.activity, R.string.clipboard_info, 0).show();

		// The callback is optional. Without it, the password is only copied.
		if(this.activity.passwordCallback != null) {
			this.activity.passwordCallback.onPasswordGenerated(this.activity.prefs.getString("GeneratedPassword", ""));
		}

		dialog.dismiss();
	}
}
