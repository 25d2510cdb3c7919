/*
 * Base for screens that keep their content out of screenshots and the recent-apps preview whenever
 * the recent apps menu setting is off.
 */
package com.jalrator.barolo.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.model.AppSettingModel;

public abstract class SecureActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the settings failed to load and appSettings is null, the content stays visible.
		boolean recentAppsMenu = true;
		if (BaroloApplication.getInstance().appSettings != null)
		{
			recentAppsMenu = AppSettingModel.isRecentAppsMenu();
		}

		if (!recentAppsMenu)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

}
