/*
 * Wires PDFViewerActivity's PDF view field to the required view with the matching id, and clears
 * that field on unbind.
 */
package com.jalrator.barolo.viewer;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.barteksc.pdfviewer.PDFView;
import com.jalrator.barolo.R;

/**
 * ButterKnife Binder for @see {@link PDFViewerActivity}
 */
public class PDFViewerActivity_ViewBinding implements Unbinder {
  private PDFViewerActivity target;

  public PDFViewerActivity_ViewBinding(PDFViewerActivity target, View source) {
    this.target = target;

    target.mPdfView = Utils.findRequiredViewAsType(source, R.id.pdf_viewer, "field 'mPdfView'", PDFView.class);
  }

  @Override
  public void unbind() {
    PDFViewerActivity target = this.target;
    // Unbinding twice throws, because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPdfView = null;
  }
}
