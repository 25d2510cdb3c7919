/*
 * Whenever this receiver gets a broadcast while the network is connected, it asks the sync service
 * for an upload sync through startSync and broadcasts NETWORK_AVAILABLE_ACTION.
 */
package com.jalrator.barolo.sync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrator.barolo.cloud.SyncService;
import com.jalrator.barolo.util.Util;

public class NetworkAvailableReceiver extends BroadcastReceiver {
	
	private static final String NETWORK_AVAILABLE_RECEIVER_TAG = NetworkAvailableReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// When there is no connection, neither the sync request nor the broadcast is sent.
		if (Util.isNetworkConnected(context)) {
			Intent syncIntent = new Intent(context, SyncService.class);
			syncIntent.putExtra("_type", "SYNC_UPLOAD");
			SyncService.startSync(context, syncIntent);

			Intent networkAvailableIntent = new Intent("NETWORK_AVAILABLE_ACTION");
			context.sendBroadcast(networkAvailableIntent);
		}
	}
}
