/*
 * Broadcast receiver that keeps a listener passed at construction; its onReceive does nothing, and
 * the listener interface declares no methods.
 */
package com.jalrator.barolo.util.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    private final IabBroadcastListener listener;

    public interface IabBroadcastListener { }

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) { }
}
