/*
 * Binds the fragment's record list and empty-state views from an inflated layout, and clears them
 * again on unbind. The constructor looks up each view by id and fails if any required view is
 * missing or of another type; unbind nulls the same fields and may run only once per binding.
 */
package com.jalrator.barolo.main.fragment;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class MainViewFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; null afterwards marks this binding as already
   * cleared.
   */
  private MainViewFragment target;

  public MainViewFragment_ViewBinding(MainViewFragment target, View source) {
    this.target = target;

    target.mRecordsList = Utils.findRequiredViewAsType(source, R.id.records_list, "field 'mRecordsList'", RecyclerView.class);
    target.emptyContainer = Utils.findRequiredViewAsType(source, R.id.empty_container, "field 'emptyContainer'", LinearLayout.class);
    target.emptyIcon = Utils.findRequiredViewAsType(source, R.id.empty_icon, "field 'emptyIcon'", AppCompatImageView.class);
    target.emptyTitle = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyTitle'", AppCompatTextView.class);
    target.emptyBody = Utils.findRequiredViewAsType(source, R.id.empty_body, "field 'emptyBody'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    MainViewFragment target = this.target;
    // A second unbind call throws here rather than silently nulling the fields of a fragment that
    // may have been bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecordsList = null;
    target.emptyContainer = null;
    target.emptyIcon = null;
    target.emptyTitle = null;
    target.emptyBody = null;
  }
}
