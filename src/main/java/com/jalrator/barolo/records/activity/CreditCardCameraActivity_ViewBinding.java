/*
 * Wires the credit card camera screen's views into fields of the activity and later releases them.
 * The constructor looks up each view by ID under the given root and stores it in the target, and
 * unbind nulls the same seven fields so the activity stops holding the views. Each binding may be
 * unbound only once.
 */
package com.jalrator.barolo.records.activity;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class CreditCardCameraActivity_ViewBinding implements Unbinder {
  private CreditCardCameraActivity target;

  /**
   * Every lookup throws an exception quoting the field name if the ID is not under source or the
   * view has another type, so the layout must contain all seven views.
   */
  public CreditCardCameraActivity_ViewBinding(CreditCardCameraActivity target, View source) {
    this.target = target;

    target.mOverlay = Utils.findRequiredViewAsType(source, R.id.cc_camera_overlay, "field 'mOverlay'", FrameLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.cc_action_container, "field 'mContainer'", LinearLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mPreview = Utils.findRequiredViewAsType(source, R.id.cc_view_surface_view, "field 'mPreview'", SurfaceView.class);
    target.mTakePhoto = Utils.findRequiredViewAsType(source, R.id.cc_view_take_photo, "field 'mTakePhoto'", AppCompatImageView.class);
    target.mSkip = Utils.findRequiredViewAsType(source, R.id.cc_view_skip, "field 'mSkip'", CustomAppCompatTextView.class);
    target.mViewTitle = Utils.findRequiredViewAsType(source, R.id.cc_view_title, "field 'mViewTitle'", CustomAppCompatTextView.class);
  }

  @Override
  public void unbind() {
    CreditCardCameraActivity target = this.target;
    // Clearing this.target at the end makes a second call throw here instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mOverlay = null;
    target.mContainer = null;
    target.toolbar = null;
    target.mPreview = null;
    target.mTakePhoto = null;
    target.mSkip = null;
    target.mViewTitle = null;

    this.target = null;
  }
}
