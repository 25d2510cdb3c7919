package com.jalrator.barolo.settings.activity;

import android.content.IntentFilter;

import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.premium.IabBroadcastReceiver;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;

final class IabSetupListener implements IabHelper.OnIabSetupFinishedListener {

    private final CloudSettingsActivity activity;

    public IabSetupListener(CloudSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(IabResult iabResult) {
        if (iabResult.isSuccess()) {
            // Have we been disposed of in the meantime? If so, quit.
            if (activity.iabHelper == null)
                return;

            activity.iabBroadcastReceiver = new IabBroadcastReceiver(activity);
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // this is where we'll receive broadcasts from
            activity.registerReceiver(activity.iabBroadcastReceiver, filter);
        } else {
            // Oh noes, there was a problem.
            LogUtil.logWarning();
        }
    }

}
