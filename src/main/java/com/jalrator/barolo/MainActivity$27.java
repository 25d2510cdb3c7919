package com.jalrator.barolo;

import android.content.IntentFilter;

import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.premium.IabBroadcastReceiver;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;

final class MainActivity$27
    implements IabHelper.OnIabSetupFinishedListener
{

    final MainActivity val$activity;

    @Override
    public final void onIabSetupFinished(IabResult iabresult)
    {
        // On setup failure the error message is kept in googleAccount, and on success it is
        // cleared to null. If setup succeeds but iabHelper is already null, nothing is registered
        // or queried.
        if (!iabresult.isSuccess())
        {
            String s = MainActivity.TAG;
            LogUtil.logError();
            val$activity.googleAccount = iabresult.message;
        } else
        if (val$activity.iabHelper != null)
        {
            val$activity.googleAccount = null;
            // Listen for purchase changes made outside the app
            val$activity.iabBroadcastReceiver = new IabBroadcastReceiver(val$activity);
            // This is the Play Store purchase-update broadcast. The receiver is registered before
            // queryPurchases runs.
            IntentFilter intentfilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            val$activity.registerReceiver(val$activity.iabBroadcastReceiver, intentfilter);
            Util.queryPurchases(val$activity.iabHelper);
            return;
        }
    }

    MainActivity$27(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
