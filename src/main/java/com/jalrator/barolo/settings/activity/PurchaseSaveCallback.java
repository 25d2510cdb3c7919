/*
 * Last step of the purchase chain, run when saving the upgraded user ends.
 */
package com.jalrator.barolo.settings.activity;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.SaveCallback;

/**
 * Reports the result of saving the purchase on the user and refreshes the activity
 */
final class PurchaseSaveCallback implements SaveCallback {

    private final CloudSettingsActivity activity;
    private final Constants.ACCOUNT_TYPE accountType;

    public PurchaseSaveCallback(CloudSettingsActivity activity, Constants.ACCOUNT_TYPE accountType) {
        this.activity = activity;
        this.accountType = accountType;
    }

    @Override
    public void done(Throwable e) {
        if (e == null) {
            Toast.makeText(activity, activity.getString(R.string.purchase_success),
                    Toast.LENGTH_SHORT).show();
            // The new account type is applied locally only when the save succeeded.
            Util.applyAccountType(this.accountType, activity);
        } else {
            Toast.makeText(activity, activity.getString(R.string.purchase_failure),
                    Toast.LENGTH_SHORT).show();
        }

        // refreshState runs in both cases with checkSubs true, so any account that is not free
        // after the refresh has sync switched on and stored as on.
        activity.refreshState(true);
    }

}
