/*
 * Assigns the fragment's six bound view fields by id from the inflated layout and clears them on
 * unbind. The constructor is what ButterKnife.bind runs for this fragment; unbind may be called
 * only once.
 */
package com.jalrator.barolo.browser.fragment;

import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;

public class SaveAccountDialogFragment_ViewBinding implements Unbinder {
  private SaveAccountDialogFragment target;

  public SaveAccountDialogFragment_ViewBinding(SaveAccountDialogFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has another type, so
    // every bound view is required.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.save_account_root, "field 'mRoot'", LinearLayout.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.save_account_title, "field 'mTitle'", TextInputEditText.class);
    target.mFavorite = Utils.findRequiredViewAsType(source, R.id.save_account_favorite, "field 'mFavorite'", AppCompatImageView.class);
    target.mGroups = Utils.findRequiredViewAsType(source, R.id.save_account_groups, "field 'mGroups'", CustomSpinner.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.save_account_cancel_btn, "field 'mCancelBtn'", CustomAppCompatTextView.class);
    target.mSaveBtn = Utils.findRequiredViewAsType(source, R.id.save_account_save_btn, "field 'mSaveBtn'", CustomAppCompatButton.class);
  }

  @Override
  public void unbind() {
    SaveAccountDialogFragment target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views.
    target.mRoot = null;
    target.mTitle = null;
    target.mFavorite = null;
    target.mGroups = null;
    target.mCancelBtn = null;
    target.mSaveBtn = null;
  }
}
