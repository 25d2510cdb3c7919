/*
 * Marks the app for locking when an alarm fires: it sets LOCK_FLAG in shared preferences and
 * broadcasts LOCK_ACTION so that running components can react at once.
 */
package com.jalrator.barolo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LockAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences mPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		mPreferences.edit().putBoolean("LOCK_FLAG", true).apply();
		
		Intent lockIntent = new Intent("LOCK_ACTION");
		context.sendBroadcast(lockIntent);
		
	}
}
