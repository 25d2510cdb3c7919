/*
 * Attaches EditGroupActivity's three view fields to views under a source view and detaches them
 * again. The constructor looks up each id as the required type, and the lookup fails if a view is
 * missing or of the wrong class.
 */
package com.jalrator.barolo.groups;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class EditGroupActivity_ViewBinding implements Unbinder {
    private EditGroupActivity target;

    public EditGroupActivity_ViewBinding(EditGroupActivity target, View source) {
        this.target = target;

        target.mRoot = Utils.findRequiredViewAsType(source, R.id.edit_group_root, "field 'mRoot'", CoordinatorLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.edit_group_title, "field 'mTitle'", AppCompatEditText.class);
    }

    @Override
    public void unbind() {
        EditGroupActivity target = this.target;
        // target is nulled on the first unbind, so a second call finds null here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the activity's references to the views.
        target.mRoot = null;
        target.toolbar = null;
        target.mTitle = null;
    }
}
