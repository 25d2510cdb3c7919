/*
 * Attaches NewGroupActivity's four view fields (root, toolbar, the title's TextInputLayout
 * container and its edit text) to views under a source view, and detaches them. Each lookup
 * requires the id to exist with the given type. unbind takes the stored target, nulls it, then
 * nulls every field.
 */
package com.jalrator.barolo.groups;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class NewGroupActivity_ViewBinding implements Unbinder {
    private NewGroupActivity target;

    public NewGroupActivity_ViewBinding(NewGroupActivity target, View source) {
        this.target = target;

        target.mRoot = Utils.findRequiredViewAsType(source, R.id.new_group_root, "field 'mRoot'", CoordinatorLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mTitleContainer = Utils.findRequiredViewAsType(source, R.id.new_group_title_container, "field 'mTitleContainer'", TextInputLayout.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.new_group_title, "field 'mTitle'", TextInputEditText.class);
    }

    @Override
    public void unbind() {
        NewGroupActivity target = this.target;
        // The first unbind nulls target, so a repeat call arrives here with null and throws
        // instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRoot = null;
        target.toolbar = null;
        target.mTitleContainer = null;
        target.mTitle = null;
    }
}
