/*
 * Connects the activity's view fields to views in its layout by id and clears them again.
 * ButterKnife.bind in onCreate builds it, and unbind releases the views.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class AccountSettingsActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also marks the binding as used up.
   */
  private AccountSettingsActivity target;

  /**
   * Each lookup is required: a missing id, or a view of another type, throws an exception whose
   * message names the quoted field, so a layout that lacks any of these ten views fails at bind
   * time.
   */
  public AccountSettingsActivity_ViewBinding(AccountSettingsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.account_settings_root, "field 'mRoot'", CoordinatorLayout.class);
    target.mUsernameContainer = Utils.findRequiredViewAsType(source, R.id.account_settings_username_container, "field 'mUsernameContainer'", LinearLayout.class);
    target.mTypeContainer = Utils.findRequiredViewAsType(source, R.id.account_settings_account_type_container, "field 'mTypeContainer'", LinearLayout.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.account_settings_username, "field 'mUsername'", AppCompatTextView.class);
    target.mType = Utils.findRequiredViewAsType(source, R.id.account_settings_account_type, "field 'mType'", AppCompatTextView.class);
    target.mUpgradeBtn = Utils.findRequiredViewAsType(source, R.id.account_settings_upgrade_btn, "field 'mUpgradeBtn'", CustomAppCompatButton.class);
    target.mUpgradeContainer = Utils.findRequiredViewAsType(source, R.id.upgrade_sub_container, "field 'mUpgradeContainer'", LinearLayout.class);
    target.mQRBtn = Utils.findRequiredViewAsType(source, R.id.qr_action_btn, "field 'mQRBtn'", CustomAppCompatTextView.class);
    target.mEditUsernameBtn = Utils.findRequiredViewAsType(source, R.id.edit_username_btn, "field 'mEditUsernameBtn'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    AccountSettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbar = null;
    target.mRoot = null;
    target.mUsernameContainer = null;
    target.mTypeContainer = null;
    target.mUsername = null;
    target.mType = null;
    target.mUpgradeBtn = null;
    target.mUpgradeContainer = null;
    target.mQRBtn = null;
    target.mEditUsernameBtn = null;

    this.target = null;
  }
}
