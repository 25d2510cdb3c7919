/*
 * Connects NewTypeFieldActivity's toolbar, name box and type spinner to views found by id in a
 * given root view, and clears them again. Utils.findRequiredViewAsType is used, so a missing view
 * or one of the wrong class fails binding. Unbinding may happen only once: a second call throws
 * IllegalStateException.
 */
package com.jalrator.barolo.types.activity;

import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;

public class NewTypeFieldActivity_ViewBinding implements Unbinder {
  private NewTypeFieldActivity target;

  public NewTypeFieldActivity_ViewBinding(NewTypeFieldActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.new_field_name, "field 'mName'", TextInputEditText.class);
    target.mType = Utils.findRequiredViewAsType(source, R.id.new_field_type, "field 'mType'", CustomSpinner.class);
  }

  @Override
  public void unbind() {
    NewTypeFieldActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any repeated call hits the check
    // above.
    this.target = null;

    target.toolbar = null;
    target.mName = null;
    target.mType = null;
  }
}
