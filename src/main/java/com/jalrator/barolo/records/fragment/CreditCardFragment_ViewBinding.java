/*
 * Binds the single image field of CreditCardFragment to the detail_cc_image view by id and type.
 * unbind clears that field, and calling it a second time throws IllegalStateException.
 */
package com.jalrator.barolo.records.fragment;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class CreditCardFragment_ViewBinding implements Unbinder {
  private CreditCardFragment target;

  public CreditCardFragment_ViewBinding(CreditCardFragment target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.detail_cc_image, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditCardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
  }
}
