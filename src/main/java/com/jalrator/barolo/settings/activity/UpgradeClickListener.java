/*
 * Positive button of the upgrade dialog: shows the buy-premium dialog fragment and gives it an
 * UpgradeDismissListener built from this listener, which reaches the activity through the activity
 * field.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;

import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;

final class UpgradeClickListener implements DialogInterface.OnClickListener {

    final CloudSettingsActivity activity;

    UpgradeClickListener(CloudSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BuyPremiumDialogFragment dialogFragment = new BuyPremiumDialogFragment();
        dialogFragment.fromSettings = true;
        dialogFragment.dismissListener = new UpgradeDismissListener(this);
        dialogFragment.show(activity.getSupportFragmentManager(), "BuyPremiumDialog");
    }

}
