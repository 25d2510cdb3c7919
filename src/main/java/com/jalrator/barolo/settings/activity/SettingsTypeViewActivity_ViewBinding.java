/*
 * Binds five views of the type list screen into the activity's fields and nulls them on unbind.
 * The constructor runs each lookup once against the given view tree. A missing id or a view of the
 * wrong type fails at bind time.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SettingsTypeViewActivity_ViewBinding implements Unbinder {
  private SettingsTypeViewActivity target;

  public SettingsTypeViewActivity_ViewBinding(SettingsTypeViewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.types_root, "field 'mRoot'", CoordinatorLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.types_container, "field 'mContainer'", LinearLayout.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.types_list, "field 'mList'", RecyclerView.class);
    target.mNewTypeBtn = Utils.findRequiredViewAsType(source, R.id.new_type_btn, "field 'mNewTypeBtn'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    SettingsTypeViewActivity target = this.target;
    // A second call finds the reference already cleared and throws, so each binding can be
    // released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mRoot = null;
    target.mContainer = null;
    target.mList = null;
    target.mNewTypeBtn = null;
  }
}
