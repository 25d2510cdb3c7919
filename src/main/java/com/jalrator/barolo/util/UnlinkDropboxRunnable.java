/*
 * Unlinks the Dropbox account and resets the matching settings, so the stored account email
 * becomes empty and automatic Dropbox sync is switched off.
 */
package com.jalrator.barolo.util;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.dropbox.Dropbox;
import com.jalrator.barolo.settings.model.AppSettingModel;

final class UnlinkDropboxRunnable implements Runnable {

	@Override
	public final void run() {
		Dropbox.getInstance().unlink();
		BaroloApplication.getInstance().appSettings.setDpAccountEmail("");
        BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(false);
	}

}
