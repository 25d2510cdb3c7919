/*
 * ButterKnife binding for KeyMainActivity. The constructor looks up six views by id in the given
 * source view and assigns them to the activity's fields, and unbind sets those fields back to
 * null.
 */
package com.jalrator.barolo.qr;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class KeyMainActivity_ViewBinding implements Unbinder {
  private KeyMainActivity target;

  public KeyMainActivity_ViewBinding(KeyMainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is absent or its view has another type. The quoted
    // field name is used in that error.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.qr_main_root, "field 'mRoot'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mLocalKeyBtn = Utils.findRequiredViewAsType(source, R.id.locate_key_btn, "field 'mLocalKeyBtn'", CustomAppCompatButton.class);
    target.mScanKeyBtn = Utils.findRequiredViewAsType(source, R.id.scan_key_btn, "field 'mScanKeyBtn'", CustomAppCompatButton.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'mLoadingView'", LinearLayout.class);
    target.mNeedHelpBtn = Utils.findRequiredViewAsType(source, R.id.display_key_more_info_btn, "field 'mNeedHelpBtn'", CustomAppCompatTextView.class);
  }

  @Override
  public void unbind() {
    KeyMainActivity target = this.target;
    // A second unbind fails fast because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mToolbar = null;
    target.mLocalKeyBtn = null;
    target.mScanKeyBtn = null;
    target.mLoadingView = null;
    target.mNeedHelpBtn = null;
  }
}
