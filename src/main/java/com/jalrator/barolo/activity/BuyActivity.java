/*
 * Base screen that sells the Pro licence through in-app billing and answers restore requests with
 * an information dialog. The billing helper is created on the first purchase call. It gets the
 * store's result through onActivityResult and is disposed in onDestroy, so purchase callbacks may
 * arrive after it has been set to null.
 */
package com.jalrator.barolo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.parse.ParseUser;

public class BuyActivity extends RootCompatActivity {

  /**
   * The helper is null until purchase runs and again after onDestroy. Both listeners check for
   * null before they use it.
   */
  private IabHelper buyHelper;

  /**
   * Runs the store's purchase flow for the Pro licence with this screen's own billing helper; a
   * finished purchase is consumed and applied to the account by Util.consumePurchases.
   */
  public void purchase(Constants.ACCOUNT_TYPE type) {
    if (buyHelper == null) buyHelper = new IabHelper(this, Util.getPublicKey());
    buyHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess() || buyHelper == null) {
          Toast.makeText(BuyActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          // Clears any async flag left set by an earlier helper operation, so that
          // launchPurchaseFlow does not throw IabAsyncInProgressException.
          buyHelper.flagEndAsync();
          // Passes the current user name as the purchase's extra data. A logged-in ParseUser is
          // required here, or getUsername fails.
          buyHelper.launchPurchaseFlow(BuyActivity.this, "pro_license", new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
              if (result.isSuccess() && buyHelper != null) {
                Util.consumePurchases(buyHelper);
              } else {
                Toast.makeText(BuyActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
              }
            }
          }, ParseUser.getCurrentUser().getUsername());
        } catch (IabHelper.IabAsyncInProgressException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Shows a dialog with a single OK button that dismisses it. No billing query happens here.
   */
  public void restorePurchases() {
    Util.createAlertDialog(this,
        getString(R.string.subs_unavailable_title), getString(R.string.subs_unavailable_desc),
        getString(R.string.ok_str),
        null,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        }, null, true, false).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The helper gets the first chance at every result, and only the results it does not handle
    // reach super.
    if (buyHelper == null || !buyHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    if (buyHelper != null) {
      // Releases the billing connection. Setting the field to null afterwards makes late callbacks
      // take their null-check branches.
      buyHelper.dispose();
      buyHelper = null;
    }
    super.onDestroy();
  }
}
