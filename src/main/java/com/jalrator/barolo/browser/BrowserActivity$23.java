package com.jalrator.barolo.browser;

import android.content.DialogInterface;
import android.os.Environment;

import com.jalrator.barolo.util.Util;

import java.io.File;

final class BrowserActivity$23 implements DialogInterface.OnClickListener {

	final BrowserActivity activity;

	BrowserActivity$23(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Deletes the screenshots folder only when external storage is mounted. Either way, the
	 * activity finishes with RESULT_OK (-1).
	 */
	public final void onClick(DialogInterface dialog, int which) {
		if(Util.isExternalStorageMounted()) {
			String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Util.deleteRecursively(new File(folderPath + "/mSecure5/screenshots/"));
		}

		this.activity.setResult(-1);
		this.activity.finish();
	}
}
