/*
 * Connects NewTypeActivity's annotated view fields to the views of its layout. The constructor
 * looks up each id under source, checks that the view has the expected class and assigns it to the
 * matching field. unbind reverses this by nulling every field, and a second unbind throws because
 * target is then null.
 */
package com.jalrator.barolo.types;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class NewTypeActivity_ViewBinding implements Unbinder
{

    /**
     * Holds the activity from construction until unbind, whose null check uses this field as its
     * marker of whether bindings are still in place.
     */
    private NewTypeActivity target;

    public NewTypeActivity_ViewBinding(final NewTypeActivity target, View source)
    {
        this.target = target;

        // Each lookup is a required one, so a layout without one of these ids stops the binding
        // instead of leaving the field null.
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.new_type_root, "field 'mRoot'", CoordinatorLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mIconPickerBtn = Utils.findRequiredViewAsType(source, R.id.new_type_icon_container, "field 'mIconPickerBtn'", FrameLayout.class);
        target.mIcon = Utils.findRequiredViewAsType(source, R.id.new_type_icon, "field 'mIcon'", AppCompatImageView.class);
        target.mNewFieldBtn = Utils.findRequiredViewAsType(source, R.id.new_type_new_field_btn, "field 'mNewFieldBtn'", FloatingActionButton.class);
        target.mTypeName = Utils.findRequiredViewAsType(source, R.id.new_type_name, "field 'mTypeName'", TextInputEditText.class);
        target.mTypeFields = Utils.findRequiredViewAsType(source, R.id.new_type_fields, "field 'mTypeFields'", RecyclerView.class);
        target.mNoFields = Utils.findRequiredViewAsType(source, R.id.type_no_fields, "field 'mNoFields'", AppCompatTextView.class);
        target.mScroller = Utils.findRequiredViewAsType(source, R.id.scroller, "field 'mScroller'", NestedScrollView.class);
    }

    /**
     * target is cleared before the view fields are nulled, so any later unbind call hits the
     * exception instead of running again.
     */
    @Override public void unbind()
    {
        final NewTypeActivity target = this.target;
        if ( target == null )
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;


        target.mRoot = null;
        target.toolbar = null;
        target.mIconPickerBtn = null;
        target.mIcon = null;
        target.mNewFieldBtn = null;
        target.mTypeName = null;
        target.mTypeFields = null;
        target.mNoFields = null;
        target.mScroller = null;
    }

}
