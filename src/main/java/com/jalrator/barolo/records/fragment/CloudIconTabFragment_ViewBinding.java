/*
 * Connects the four annotated view fields of CloudIconTabFragment to views in an inflated layout,
 * and clears them again. The constructor looks each view up by id and type, and
 * findRequiredViewAsType throws if a view is missing or has another type. unbind sets the fields
 * to null and can run only once per binding.
 */
package com.jalrator.barolo.records.fragment;

import android.support.annotation.CallSuper;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class CloudIconTabFragment_ViewBinding implements Unbinder {
  private CloudIconTabFragment target;

  public CloudIconTabFragment_ViewBinding(CloudIconTabFragment target, View source) {
    this.target = target;

    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icons_grid, "field 'mIconView'", RecyclerView.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearchView'", SearchView.class);
    target.mSearchProgress = Utils.findRequiredViewAsType(source, R.id.search_progress, "field 'mSearchProgress'", ProgressBar.class);
    target.mEmptyContainer = Utils.findRequiredViewAsType(source, R.id.empty_container, "field 'mEmptyContainer'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudIconTabFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconView = null;
    target.mSearchView = null;
    target.mSearchProgress = null;
    target.mEmptyContainer = null;
  }
}
