/*
 * Runs when the buy-premium dialog reports a dismissal and redraws the settings screen from the
 * stored sync flag, without forcing sync on.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;

final class UpgradeDismissListener implements DialogInterface.OnDismissListener {

    final UpgradeClickListener upgradeClickListener;

    public UpgradeDismissListener(UpgradeClickListener upgradeClickListener) {
        this.upgradeClickListener = upgradeClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // refresh account state after interacting with dialog
        upgradeClickListener.activity.refreshState(false);
    }

}
