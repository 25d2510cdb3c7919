package com.jalrator.barolo.settings.activity;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SettingsDeletedItemsActivity_ViewBinding implements Unbinder {
  private SettingsDeletedItemsActivity target;

  public SettingsDeletedItemsActivity_ViewBinding(SettingsDeletedItemsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.deleted_items_list, "field 'mList'", RecyclerView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.deleted_items_empty, "field 'mEmptyView'", LinearLayout.class);
    target.mSelectAll = Utils.findRequiredViewAsType(source, R.id.deleted_items_select_all, "field 'mSelectAll'", AppCompatCheckBox.class);
    target.mRecoverBtn = Utils.findRequiredViewAsType(source, R.id.deleted_items_recover, "field 'mRecoverBtn'", AppCompatButton.class);
    target.mDeleteBtn = Utils.findRequiredViewAsType(source, R.id.deleted_items_delete, "field 'mDeleteBtn'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    SettingsDeletedItemsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mList = null;
    target.mEmptyView = null;
    target.mSelectAll = null;
    target.mRecoverBtn = null;
    target.mDeleteBtn = null;
  }
}
