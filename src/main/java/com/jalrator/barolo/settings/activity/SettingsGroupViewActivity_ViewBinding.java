package com.jalrator.barolo.settings.activity;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SettingsGroupViewActivity_ViewBinding implements Unbinder {
  private SettingsGroupViewActivity target;

  public SettingsGroupViewActivity_ViewBinding(SettingsGroupViewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.groups_list, "field 'mList'", RecyclerView.class);
    target.mNewGroupBtn = Utils.findRequiredViewAsType(source, R.id.new_group_btn, "field 'mNewGroupBtn'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    SettingsGroupViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mList = null;
    target.mNewGroupBtn = null;
  }
}
