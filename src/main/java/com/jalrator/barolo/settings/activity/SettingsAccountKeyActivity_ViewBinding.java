/*
 * Connects SettingsAccountKeyActivity's five views to its fields and releases them again. The
 * constructor looks up each view by ID in the source view, and unbind nulls the same fields and
 * the target reference.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class SettingsAccountKeyActivity_ViewBinding implements Unbinder {
  private SettingsAccountKeyActivity target;

  /**
   * The resend button is typed as CustomAppCompatTextView, so the layout's view must be of that
   * class or the required lookup fails.
   */
  public SettingsAccountKeyActivity_ViewBinding(SettingsAccountKeyActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.qr_account_settings_root, "field 'mRoot'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mQRView = Utils.findRequiredViewAsType(source, R.id.qr_view, "field 'mQRView'", AppCompatImageView.class);
    target.mResendEmail = Utils.findRequiredViewAsType(source, R.id.qr_resend_btn, "field 'mResendEmail'", CustomAppCompatTextView.class);
    target.mQRLoading = Utils.findRequiredViewAsType(source, R.id.qrcode_loading, "field 'mQRLoading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SettingsAccountKeyActivity target = this.target;
    // Throws on a second call, because the first call nulls target before clearing the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.toolbar = null;
    target.mQRView = null;
    target.mResendEmail = null;
    target.mQRLoading = null;
  }
}
