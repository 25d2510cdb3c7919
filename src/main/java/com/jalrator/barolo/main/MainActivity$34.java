package com.jalrator.barolo.main;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;

final class MainActivity$34 implements IabHelper.OnConsumeFinishedListener {
    final MainActivity mainActivity;

    MainActivity$34(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, IabResult result) {
        // Only a successful consume goes on to fetch the user, with a callback holding this
        // purchase; otherwise a short failure toast appears.
        if (result.isSuccess()) {
            MainActivity.access$3700(mainActivity, new MainActivity$34$1(this, purchase));
        } else {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.purchase_failure), 0).show();
        }
    }
}
