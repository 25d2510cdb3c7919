/*
 * Binds eleven views of the sign-in layout into fields of a SignInActivity and clears them again.
 * The constructor looks each view up by id in source and assigns it to its field, throwing if any
 * required view is missing or of the wrong class. unbind nulls the stored target first, so only
 * the first call succeeds and any later call throws, then nulls every field the constructor set.
 */
package com.jalrator.barolo.authenticate;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  public SignInActivity_ViewBinding(SignInActivity target, View source) {
    this.target = target;

    // mRoot is looked up with findRequiredView and no class argument, so it is returned as a plain
    // View with no type check beyond that.
    target.mRoot = Utils.findRequiredView(source, R.id.sign_in_root, "field 'mRoot'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mUsernameContainer = Utils.findRequiredViewAsType(source, R.id.login_username_container, "field 'mUsernameContainer'", TextInputLayout.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'mPassword'", TextInputEditText.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.login_username, "field 'mUsername'", TextInputEditText.class);
    target.mCloudLogo = Utils.findRequiredViewAsType(source, R.id.cloud_logo, "field 'mCloudLogo'", AppCompatImageView.class);
    target.mLoginBtn = Utils.findRequiredViewAsType(source, R.id.login_btn, "field 'mLoginBtn'", AppCompatButton.class);
    // The reset link is bound as a text view here, under the same id name the reset screen uses
    // for its button.
    target.mResetPassword = Utils.findRequiredViewAsType(source, R.id.reset_password_btn, "field 'mResetPassword'", CustomAppCompatTextView.class);
    target.mNeedHelp = Utils.findRequiredViewAsType(source, R.id.need_help_btn, "field 'mNeedHelp'", CustomAppCompatTextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.signin_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressBarMsg = Utils.findRequiredViewAsType(source, R.id.signin_progress_msg, "field 'mProgressBarMsg'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // Clearing the target before the fields means a repeated unbind throws instead of nulling
    // already-null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.toolbar = null;
    target.mUsernameContainer = null;
    target.mPassword = null;
    target.mUsername = null;
    target.mCloudLogo = null;
    target.mLoginBtn = null;
    target.mResetPassword = null;
    target.mNeedHelp = null;
    target.mProgressBar = null;
    target.mProgressBarMsg = null;
  }
}
