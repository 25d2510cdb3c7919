/*
 * ButterKnife view binding for the premium dialog: the constructor looks up the close and buy
 * views in the given source view and assigns them to the fragment's fields. unbind nulls those
 * fields and can be called only once.
 */
package com.jalrator.barolo.util.premium;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class BuyPremiumDialogFragment_ViewBinding implements Unbinder {
  private BuyPremiumDialogFragment target;

  public BuyPremiumDialogFragment_ViewBinding(BuyPremiumDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception if the id is missing or the view is not of
    // the expected class.
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.buy_premium_close_btn, "field 'mCloseBtn'", CustomAppCompatTextView.class);
    target.mBuyProLicense = Utils.findRequiredViewAsType(source, R.id.buy_license, "field 'mBuyProLicense'", CustomAppCompatButton.class);
  }

  @Override
  public void unbind() {
    BuyPremiumDialogFragment target = this.target;
    // A second unbind call throws, because target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloseBtn = null;
    target.mBuyProLicense = null;
  }
}
