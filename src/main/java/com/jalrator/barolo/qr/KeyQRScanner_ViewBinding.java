/*
 * Generated ButterKnife binder that fills the scanner's three view fields from the inflated layout
 * and nulls them on unbind. findRequiredViewAsType looks up each ID and casts the view to the
 * field's type. It throws with the quoted field description if the view is absent.
 */
package com.jalrator.barolo.qr;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.jalrator.barolo.R;

public class KeyQRScanner_ViewBinding implements Unbinder {
  private KeyQRScanner target;

  public KeyQRScanner_ViewBinding(KeyQRScanner target, View source) {
    this.target = target;

    target.mQRCodeView = Utils.findRequiredViewAsType(source, R.id.zxingview, "field 'mQRCodeView'", ZXingView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'mLoadingView'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    KeyQRScanner target = this.target;
    // The target is cleared before the fields, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mQRCodeView = null;
    target.toolbar = null;
    target.mLoadingView = null;
  }
}
