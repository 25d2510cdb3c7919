package com.jalrator.barolo;

import android.content.DialogInterface;

import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;

/**
 * Dismisses the current dialog first, then shows the purchase dialog under the tag
 * "BuyPremiumDialog".
 */
final class MainActivity$1
    implements DialogInterface.OnClickListener
{

    final MainActivity val$activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        (new BuyPremiumDialogFragment()).show(val$activity.getSupportFragmentManager(), "BuyPremiumDialog");
    }

    MainActivity$1(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
