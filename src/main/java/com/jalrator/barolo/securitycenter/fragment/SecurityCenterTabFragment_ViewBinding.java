/*
 * Attaches four views from a fragment's inflated layout to its fields and later detaches them. The
 * constructor looks up each view by id under source and casts it to the field's type. unbind()
 * clears the fields and the stored fragment, so it can succeed only once.
 */
package com.jalrator.barolo.securitycenter.fragment;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SecurityCenterTabFragment_ViewBinding implements Unbinder {
  private SecurityCenterTabFragment target;

  public SecurityCenterTabFragment_ViewBinding(SecurityCenterTabFragment target, View source) {
    this.target = target;

    // A required lookup throws IllegalStateException, naming the field in its message, if the id
    // is missing under source.
    target.mRecordsView = Utils.findRequiredViewAsType(source, R.id.security_tab_records, "field 'mRecordsView'", RecyclerView.class);
    target.emptyContainer = Utils.findRequiredViewAsType(source, R.id.empty_container, "field 'emptyContainer'", LinearLayout.class);
    target.emptyBody = Utils.findRequiredViewAsType(source, R.id.empty_body, "field 'emptyBody'", AppCompatTextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.process_loading, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SecurityCenterTabFragment target = this.target;
    // target is nulled before the fields are, so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecordsView = null;
    target.emptyContainer = null;
    target.emptyBody = null;
    target.mProgress = null;
  }
}
