package com.jalrator.barolo.main;

import android.content.DialogInterface;

import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;

/**
 * Dialog button handler: closes this dialog first, then opens the buy-premium dialog tagged
 * "BuyPremiumDialog".
 */
final class MainActivity$1 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;


    MainActivity$1(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface btnNo, int which) {
        btnNo.dismiss();
        new BuyPremiumDialogFragment().show(this.mainActivity.getSupportFragmentManager(), "BuyPremiumDialog");
    }

}
