package com.jalrator.barolo.main;

import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;

final class MainActivity$5 implements IabHelper.OnIabSetupFinishedListener {
    final MainActivity mainActivity;

    MainActivity$5(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onIabSetupFinished(IabResult result) {
        // The earlier error is cleared and purchases consumed only while the helper still exists.
        if (result.isSuccess()) {
            if (this.mainActivity.iabHelper != null) {
                this.mainActivity.playAccountError = null;
                Util.consumePurchases(this.mainActivity.iabHelper);
            }
            return;
        }
        String tag = MainActivity.TAG;
        LogUtil.logVerbose(result.message);
        // The failure message is kept on the activity; success later resets it to null.
        this.mainActivity.playAccountError = result.message;
    }
}
