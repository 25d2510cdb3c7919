package com.jalrator.barolo.activity;

import com.jalrator.barolo.settings.Constants;

/**
 * Screen for buying an account type and restoring earlier purchases.
 */
public class BuyActivity extends RootCompatActivity {

  public void purchase(Constants.ACCOUNT_TYPE type) {
    throw new RuntimeException("Stub!");
  }

  public void restorePurchases() {
    throw new RuntimeException("Stub!");
  }
}
