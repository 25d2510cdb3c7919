package com.jalrator.barolo.util.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launchable apps installed on the device, sorted by label. The list is read once, in the
 * background as soon as the instance is made, so the app picker finds it ready.
 */
public class AppsFetch {

	private static AppsFetch instance;

	private final PackageManager packageManager;
	private List<AppModel> apps;

	private AppsFetch(Context context) {
		packageManager = context.getPackageManager();
	}

	public static synchronized AppsFetch getInstance(Context context) {
		if (instance == null) {
			instance = new AppsFetch(context.getApplicationContext());
			new Thread(new Runnable() {
				@Override
				public void run() {
					instance.getApps();
				}
			}).start();
		}
		return instance;
	}

	/** A copy of the list, which callers may change. */
	public synchronized List<AppModel> getApps() {
		if (apps == null) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			apps = new ArrayList<>();
			for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
				apps.add(new AppModel(info.loadLabel(packageManager).toString(), info.activityInfo.packageName));
			}
			Collections.sort(apps, new Comparator<AppModel>() {
				@Override
				public int compare(AppModel a, AppModel b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
		}
		return new ArrayList<>(apps);
	}
}
