/*
 * Copies view references from an inflated sign-up layout into the fields of a SignUpActivity, and
 * later clears them. The constructor looks up every view by resource id under the given root view
 * and assigns it to the matching field. unbind sets those same fields back to null, and it works
 * only once per binding, since a second call throws.
 */
package com.jalrator.barolo.authenticate;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

/**
 * Holds the one activity whose fields it fills; the binding object is the handle the caller keeps
 * so it can undo the work later through unbind.
 */
public class SignUpActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind, so null here means the bindings were already
   * released.
   */
  private SignUpActivity target;

  /**
   * Each lookup searches source for the id and casts the view to the given class. ButterKnife's
   * Utils throws when a view is absent or has another type, naming the quoted field in the
   * message, so every one of these ids must exist in the layout passed in.
   */
  public SignUpActivity_ViewBinding(SignUpActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.signup_root, "field 'mRoot'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mStep1 = Utils.findRequiredViewAsType(source, R.id.signup_step1, "field 'mStep1'", LinearLayout.class);
    target.mStep2 = Utils.findRequiredViewAsType(source, R.id.signup_step2, "field 'mStep2'", LinearLayout.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.signup_btn, "field 'mButton'", AppCompatButton.class);
    target.mNeedHelp = Utils.findRequiredViewAsType(source, R.id.need_help_btn, "field 'mNeedHelp'", CustomAppCompatTextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.signup_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.signup_email, "field 'mEmail'", TextInputEditText.class);
    target.mPasswordHint = Utils.findRequiredViewAsType(source, R.id.signup_password_hint, "field 'mPasswordHint'", TextInputEditText.class);
    target.mPasswordHintContainer = Utils.findRequiredViewAsType(source, R.id.signup_password_hint_container, "field 'mPasswordHintContainer'", TextInputLayout.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.signup_original_password, "field 'mPassword'", TextInputEditText.class);
    target.mPasswordConfirm = Utils.findRequiredViewAsType(source, R.id.signup_confirm_password, "field 'mPasswordConfirm'", TextInputEditText.class);
    target.mEmailContainer = Utils.findRequiredViewAsType(source, R.id.signup_email_container, "field 'mEmailContainer'", TextInputLayout.class);
    target.mPasswordContainer = Utils.findRequiredViewAsType(source, R.id.signup_original_password_container, "field 'mPasswordContainer'", TextInputLayout.class);
    target.mPasswordConfirmContainer = Utils.findRequiredViewAsType(source, R.id.signup_confirm_password_container, "field 'mPasswordConfirmContainer'", TextInputLayout.class);
    target.mLengthReq = Utils.findRequiredViewAsType(source, R.id.password_req_length, "field 'mLengthReq'", TextView.class);
    target.mUpperReq = Utils.findRequiredViewAsType(source, R.id.password_req_uppercase, "field 'mUpperReq'", TextView.class);
    target.mSpecialCharsReq = Utils.findRequiredViewAsType(source, R.id.password_req_special, "field 'mSpecialCharsReq'", TextView.class);
    target.mNumberReq = Utils.findRequiredViewAsType(source, R.id.password_req_number, "field 'mNumberReq'", TextView.class);
    target.mPasswordStrength = Utils.findRequiredViewAsType(source, R.id.password_strength, "field 'mPasswordStrength'", ProgressBar.class);
    target.mCloudLogo = Utils.findRequiredViewAsType(source, R.id.cloud_logo, "field 'mCloudLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local and clears the field before nulling the views, so the views
    // below are still reachable while any later call finds null and fails fast.
    SignUpActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference stops the activity from keeping its views alive after unbind;
    // any field assigned in the constructor needs a matching line here.
    target.mRoot = null;
    target.toolbar = null;
    target.mStep1 = null;
    target.mStep2 = null;
    target.mButton = null;
    target.mNeedHelp = null;
    target.mProgressBar = null;
    target.mEmail = null;
    target.mPasswordHint = null;
    target.mPasswordHintContainer = null;
    target.mPassword = null;
    target.mPasswordConfirm = null;
    target.mEmailContainer = null;
    target.mPasswordContainer = null;
    target.mPasswordConfirmContainer = null;
    target.mLengthReq = null;
    target.mUpperReq = null;
    target.mSpecialCharsReq = null;
    target.mNumberReq = null;
    target.mPasswordStrength = null;
    target.mCloudLogo = null;
  }
}
