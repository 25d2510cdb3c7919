/*
 * Wires ImageViewerActivity's three view fields to the views with matching ids in the source view,
 * failing if any of them is missing or of another type. unbind nulls those fields and drops the
 * target reference. A second call to unbind therefore finds no target and throws.
 */
package com.jalrator.barolo.viewer;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

/**
 * Butterknife Binder for @see {@link ImageViewerActivity}
 */
public class ImageViewerActivity_ViewBinding implements Unbinder {
  private ImageViewerActivity target;

  public ImageViewerActivity_ViewBinding(ImageViewerActivity target, View source) {
    this.target = target;

    target.mImageSlider = Utils.findRequiredViewAsType(source, R.id.image_viewer, "field 'mImageSlider'", ViewPager.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mTitleText'", TitleTextView.class);
  }

  @Override
  public void unbind() {
    ImageViewerActivity target = this.target;
    // Guards against unbinding twice, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageSlider = null;
    target.toolbar = null;
    target.mTitleText = null;
  }
}
