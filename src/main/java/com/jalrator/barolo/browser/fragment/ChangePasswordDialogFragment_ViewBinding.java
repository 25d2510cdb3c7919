/*
 * Binds the three views of ChangePasswordDialogFragment by id and clears them again on unbind. The
 * constructor writes the target's fields directly from the source view, and unbind nulls them
 * along with its own target reference, so it works once.
 */
package com.jalrator.barolo.browser.fragment;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class ChangePasswordDialogFragment_ViewBinding implements Unbinder {
    private ChangePasswordDialogFragment target;

    public ChangePasswordDialogFragment_ViewBinding(ChangePasswordDialogFragment target, View source) {
        this.target = target;

        // Throws if the id is missing or the view is not of the given class; the string names the
        // field in that error.
        target.mUpdateBtn = Utils.findRequiredViewAsType(source, R.id.change_password_btn, "field 'mUpdateBtn'", CustomAppCompatButton.class);
        target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.change_password_cancel_btn, "field 'mCancelBtn'", CustomAppCompatTextView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.password_changed_title, "field 'mTitle'", AppCompatTextView.class);
    }

    @Override
    public void unbind() {
        ChangePasswordDialogFragment target = this.target;
        // A second unbind throws because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mUpdateBtn = null;
        target.mCancelBtn = null;
        target.mTitle = null;
    }
}
