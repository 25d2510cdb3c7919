/*
 * Connects the view fields of EditTypeActivity to the views under a given root, as
 * ButterKnife.bind needs. The constructor looks up and casts each view, and unbind clears them all
 * again.
 */
package com.jalrator.barolo.types;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class EditTypeActivity_ViewBinding implements Unbinder {
  private EditTypeActivity target;

  /**
   * Looks up each of the nine views by id under source and casts it to the field's type. A missing
   * view or a view of the wrong type fails with the quoted field name.
   */
  public EditTypeActivity_ViewBinding(EditTypeActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.edit_type_root, "field 'mRoot'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mIconPickerBtn = Utils.findRequiredViewAsType(source, R.id.edit_type_icon_container, "field 'mIconPickerBtn'", FrameLayout.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.edit_type_icon, "field 'mIcon'", AppCompatImageView.class);
    target.mNewFieldBtn = Utils.findRequiredViewAsType(source, R.id.edit_type_new_field_btn, "field 'mNewFieldBtn'", FloatingActionButton.class);
    target.mTypeName = Utils.findRequiredViewAsType(source, R.id.edit_type_name, "field 'mTypeName'", TextInputEditText.class);
    target.mTypeFields = Utils.findRequiredViewAsType(source, R.id.edit_type_fields, "field 'mTypeFields'", RecyclerView.class);
    target.mNoFields = Utils.findRequiredViewAsType(source, R.id.type_no_fields, "field 'mNoFields'", AppCompatTextView.class);
    target.mScroller = Utils.findRequiredViewAsType(source, R.id.scroller, "field 'mScroller'", NestedScrollView.class);
  }

  @Override
  public void unbind() {
    EditTypeActivity target = this.target;
    // A second call throws because target is nulled on the first. Clearing each field drops the
    // activity's references to its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.toolbar = null;
    target.mIconPickerBtn = null;
    target.mIcon = null;
    target.mNewFieldBtn = null;
    target.mTypeName = null;
    target.mTypeFields = null;
    target.mNoFields = null;
    target.mScroller = null;
  }
}
