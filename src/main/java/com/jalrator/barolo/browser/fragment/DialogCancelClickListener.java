/*
 * Cancel handler for the multiple-account chooser: it clears all captured and saved credentials in
 * the fragment, injects the login auto-capture script with nothing preselected, then dismisses the
 * dialog.
 */
package com.jalrator.barolo.browser.fragment;

import android.support.v7.app.AlertDialog;
import android.view.View;

class DialogCancelClickListener implements View.OnClickListener {
    private final BrowserTabFragment fragment;
    private final AlertDialog dialog;

    DialogCancelClickListener(BrowserTabFragment fragment , AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.resetCapturedData();
        this.fragment.injectAutoCaptureScript();
        this.dialog.dismiss();
    }
}
