/*
 * Fills the seven view fields of a ResetPasswordActivity from its layout and clears them on
 * unbind. The constructor finds each view by id inside source, checks its class, and stores it on
 * the target; a missing or mistyped view throws during construction. unbind may run once: it nulls
 * the stored target first, so a repeat call throws, then nulls every field it set.
 */
package com.jalrator.barolo.authenticate;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
  private ResetPasswordActivity target;

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.reset_password_root, "field 'mRoot'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mCloudLogo = Utils.findRequiredViewAsType(source, R.id.cloud_logo, "field 'mCloudLogo'", ImageView.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.reset_password_email, "field 'mEmail'", TextInputEditText.class);
    // The id name must match the layout resource exactly as spelled for the lookup to succeed.
    target.mEmailContainer = Utils.findRequiredViewAsType(source, R.id.reset_password_email_contaienr, "field 'mEmailContainer'", TextInputLayout.class);
    target.mResetBtn = Utils.findRequiredViewAsType(source, R.id.reset_password_btn, "field 'mResetBtn'", CustomAppCompatButton.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.reset_progress, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ResetPasswordActivity target = this.target;
    // A second unbind finds the target already null and fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mToolbar = null;
    target.mCloudLogo = null;
    target.mEmail = null;
    target.mEmailContainer = null;
    target.mResetBtn = null;
    target.mProgress = null;
  }
}
