/*
 * Connects SettingsChangePasswordActivity's twenty views to its fields by ID and clears them
 * again. The constructor does one required, typed lookup per field in the source view, and unbind
 * nulls the same fields and the target reference. Every field set in the constructor is cleared in
 * unbind, so a newly bound view needs a line in both.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;

public class SettingsChangePasswordActivity_ViewBinding implements Unbinder {
  private SettingsChangePasswordActivity target;

  /**
   * Takes the activity whose fields are filled and the view to search; every lookup below searches
   * inside source.
   */
  public SettingsChangePasswordActivity_ViewBinding(SettingsChangePasswordActivity target,
      View source) {
    this.target = target;

    // A missing ID or a wrongly typed view throws during construction, so any layout change must
    // keep these IDs and classes.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.change_password_root, "field 'mRoot'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.cloud_logo, "field 'mLogo'", ImageView.class);
    target.mChangePasswordBtn = Utils.findRequiredViewAsType(source, R.id.change_password_btn, "field 'mChangePasswordBtn'", CustomAppCompatButton.class);
    // The two step layouts are bound as separate LinearLayout fields.
    target.mStep1 = Utils.findRequiredViewAsType(source, R.id.change_password_step1, "field 'mStep1'", LinearLayout.class);
    target.mStep2 = Utils.findRequiredViewAsType(source, R.id.change_password_step2, "field 'mStep2'", LinearLayout.class);
    // Four text inputs follow: current password, new password, confirmed password and a hint.
    target.mCurrentPassword = Utils.findRequiredViewAsType(source, R.id.change_password_current_password, "field 'mCurrentPassword'", TextInputEditText.class);
    target.mNewPassword = Utils.findRequiredViewAsType(source, R.id.change_password_new_password, "field 'mNewPassword'", TextInputEditText.class);
    target.mConfirmNewPassword = Utils.findRequiredViewAsType(source, R.id.change_password_confirm_password, "field 'mConfirmNewPassword'", TextInputEditText.class);
    target.mPasswordHint = Utils.findRequiredViewAsType(source, R.id.change_password_password_hint, "field 'mPasswordHint'", TextInputEditText.class);
    // Each input's TextInputLayout container is bound as well. The four container lookups run in a
    // different order from their inputs, so pair them by ID, not by position.
    target.mPasswordHintContainer = Utils.findRequiredViewAsType(source, R.id.change_password_password_hint_container, "field 'mPasswordHintContainer'", TextInputLayout.class);
    target.mCurrentPasswordContainer = Utils.findRequiredViewAsType(source, R.id.change_password_current_password_container, "field 'mCurrentPasswordContainer'", TextInputLayout.class);
    target.mConfirmPasswordContainer = Utils.findRequiredViewAsType(source, R.id.change_password_confirm_password_container, "field 'mConfirmPasswordContainer'", TextInputLayout.class);
    target.mNewPasswordContainer = Utils.findRequiredViewAsType(source, R.id.change_password_new_password_container, "field 'mNewPasswordContainer'", TextInputLayout.class);
    // mProgress and mPasswordStrength are both ProgressBar fields and differ only by their IDs.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.change_password_progress, "field 'mProgress'", ProgressBar.class);
    target.mPasswordStrength = Utils.findRequiredViewAsType(source, R.id.password_strength, "field 'mPasswordStrength'", ProgressBar.class);
    // Four TextViews follow, one per requirement ID: length, uppercase, special characters and
    // number.
    target.mLenghtReq = Utils.findRequiredViewAsType(source, R.id.password_req_length, "field 'mLenghtReq'", TextView.class);
    target.mUpperReq = Utils.findRequiredViewAsType(source, R.id.password_req_uppercase, "field 'mUpperReq'", TextView.class);
    target.mSpecialCharsReq = Utils.findRequiredViewAsType(source, R.id.password_req_special, "field 'mSpecialCharsReq'", TextView.class);
    target.mNumberReq = Utils.findRequiredViewAsType(source, R.id.password_req_number, "field 'mNumberReq'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingsChangePasswordActivity target = this.target;
    // A second unbind throws, because the first call nulls target before it clears the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.toolbar = null;
    target.mLogo = null;
    target.mChangePasswordBtn = null;
    target.mStep1 = null;
    target.mStep2 = null;
    target.mCurrentPassword = null;
    target.mNewPassword = null;
    target.mConfirmNewPassword = null;
    target.mPasswordHint = null;
    target.mPasswordHintContainer = null;
    target.mCurrentPasswordContainer = null;
    target.mConfirmPasswordContainer = null;
    target.mNewPasswordContainer = null;
    target.mProgress = null;
    target.mPasswordStrength = null;
    target.mLenghtReq = null;
    target.mUpperReq = null;
    target.mSpecialCharsReq = null;
    target.mNumberReq = null;
  }
}
