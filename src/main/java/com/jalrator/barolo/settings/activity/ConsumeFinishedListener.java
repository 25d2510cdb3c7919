/*
 * Runs after a successful purchase has been consumed: the current user is fetched from the server,
 * stamped with the purchase date and a paid level, and saved, with PurchaseSaveCallback reporting
 * the outcome. The sku and time come from the purchase given to the constructor, not the
 * onConsumeFinished argument.
 */
package com.jalrator.barolo.settings.activity;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.parse.GetCallback;
import com.parse.ParseUser;

import java.util.Date;

/**
 * After the purchase has been consumed, refreshes the current user and
 * stores the purchase date and paid level on it
 */
final class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

    private final CloudSettingsActivity activity;
    private final Purchase purchase;

    ConsumeFinishedListener(CloudSettingsActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult iabResult) {
        if (iabResult.isSuccess()) {
            activity.fetchCurrentUser(new GetCallback() {
                @Override
                public void done(Object object, Throwable e) {
                    ParseUser user = (ParseUser) object;

                    if (e == null) {
                        // Example: sku all_platforms gives MULTI_DEVICE and paidLevel 2, and any
                        // other sku gives SINGLE_DEVICE and paidLevel 1. If the fetch fails,
                        // nothing is saved and no message is shown.
                        String sku = ConsumeFinishedListener.this.purchase.sku;
                        long purchaseTime = ConsumeFinishedListener.this.purchase.purchaseTime;
                        // purchaseTime is read as epoch milliseconds by new Date, then written
                        // with the activity's dateFormat.
                        Date purchaseDate = new Date(purchaseTime);
                        Constants.ACCOUNT_TYPE accountType = Constants.ACCOUNT_TYPE.SINGLE_DEVICE;

                        if (sku.equals("all_platforms")) {
                            accountType = Constants.ACCOUNT_TYPE.MULTI_DEVICE;
                        }

                        // upgrade to premium and save account type on server
                        user.put("purchasedDate", activity.dateFormat.format(purchaseDate));

                        if (accountType == Constants.ACCOUNT_TYPE.SINGLE_DEVICE) {
                            user.put("paidLevel", 1);
                        } else {
                            user.put("paidLevel", 2);
                        }

                        user.saveInBackground(new PurchaseSaveCallback(activity, accountType));
                    }
                }
            });

        } else {
            Toast.makeText(activity, activity.getString(R.string.purchase_failure),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
