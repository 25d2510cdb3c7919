/*
 * Connects the views of BrowserSettingsActivity's layout to its fields and releases them again.
 * The constructor looks up each of seven IDs in the source view and assigns the typed result to
 * the matching field of the target. unbind sets those same fields to null and drops the target
 * reference.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class BrowserSettingsActivity_ViewBinding implements Unbinder {
  private BrowserSettingsActivity target;

  /**
   * Every lookup is required, so a missing ID or a view of the wrong type fails here instead of
   * leaving a null field for later code to hit.
   */
  public BrowserSettingsActivity_ViewBinding(BrowserSettingsActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.browser_settings_root, "field 'mRoot'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mLoginAssistItem = Utils.findRequiredViewAsType(source, R.id.browser_settings_login_assist, "field 'mLoginAssistItem'", LinearLayout.class);
    target.mLoginAssistItemSelected = Utils.findRequiredViewAsType(source, R.id.browser_settings_login_assist_selected, "field 'mLoginAssistItemSelected'", AppCompatTextView.class);
    target.mClearDataItem = Utils.findRequiredViewAsType(source, R.id.browser_settings_clear_data, "field 'mClearDataItem'", LinearLayout.class);
    target.mHomepageItem = Utils.findRequiredViewAsType(source, R.id.browser_settings_homepage, "field 'mHomepageItem'", LinearLayout.class);
    target.mAutoSubmitItem = Utils.findRequiredViewAsType(source, R.id.browser_settings_auto_submit_switch, "field 'mAutoSubmitItem'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    BrowserSettingsActivity target = this.target;
    // A second unbind throws, because the first call nulls target before it clears the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.toolbar = null;
    target.mLoginAssistItem = null;
    target.mLoginAssistItemSelected = null;
    target.mClearDataItem = null;
    target.mHomepageItem = null;
    target.mAutoSubmitItem = null;
  }
}
