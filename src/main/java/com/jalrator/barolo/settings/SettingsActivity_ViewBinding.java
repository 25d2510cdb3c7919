/*
 * Looks up the six views of the settings layout by id and stores each one in the matching
 * SettingsActivity field; unbind sets those fields back to null.
 */
package com.jalrator.barolo.settings;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, and names
    // the quoted field in its message.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.settings_root_layout, "field 'mRoot'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSettingsRecyclerView = Utils.findRequiredViewAsType(source, R.id.settings_list, "field 'mSettingsRecyclerView'", RecyclerView.class);
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.restore_loading, "field 'mLoading'", LinearLayout.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.restore_progress, "field 'mProgress'", ProgressBar.class);
    target.mLoadingMessage = Utils.findRequiredViewAsType(source, R.id.restore_message, "field 'mLoadingMessage'", AppCompatTextView.class);
  }

  @Override public void unbind() {
    SettingsActivity target = this.target;
    // unbind works once: it clears target first, so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views, so none of them can be used
    // after unbinding.
    target.mRoot = null;
    target.mToolbar = null;
    target.mSettingsRecyclerView = null;
    target.mLoading = null;
    target.mProgress = null;
    target.mLoadingMessage = null;
  }
}
