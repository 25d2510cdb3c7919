/*
 * Connects SettingsAboutActivity's five views to its fields by ID, and clears those fields again
 * on unbind.
 */
package com.jalrator.barolo.settings.activity;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SettingsAboutActivity_ViewBinding implements Unbinder {
  private SettingsAboutActivity target;

  /**
   * Each lookup is required and typed, so a missing or wrongly typed view fails here rather than
   * later in onCreate.
   */
  public SettingsAboutActivity_ViewBinding(SettingsAboutActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mLink = Utils.findRequiredViewAsType(source, R.id.about_link, "field 'mLink'", AppCompatTextView.class);
    target.mVersion = Utils.findRequiredViewAsType(source, R.id.about_version_value, "field 'mVersion'", AppCompatTextView.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.about_email, "field 'mEmail'", AppCompatTextView.class);
    target.mPrivacyLink = Utils.findRequiredViewAsType(source, R.id.about_privacy, "field 'mPrivacyLink'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SettingsAboutActivity target = this.target;
    // Unbinding twice throws, because the first call nulls target before clearing the fields, and
    // nulls every field set in the constructor.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mLink = null;
    target.mVersion = null;
    target.mEmail = null;
    target.mPrivacyLink = null;
  }
}
