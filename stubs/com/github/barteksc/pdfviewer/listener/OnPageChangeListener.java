// Stand-in for AndroidPdfViewer's OnPageChangeListener (com.github.barteksc; its renderer is native code).
package com.github.barteksc.pdfviewer.listener;

/** Told the page shown and the document's page count. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
