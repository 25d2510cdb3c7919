/*
 * Links the annotated view fields of a ChildSecurityMessageHolder to views found by id in its item
 * view, and clears them again in unbind. The constructor resolves seven views.
 * Utils.findRequiredViewAsType throws if an id is missing or has another type, and its message
 * names the field. unbind may run only once: it nulls the holder reference, so a second call
 * throws IllegalStateException.
 */
package com.jalrator.barolo.securitycenter.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class SecurityMessageAdapter$ChildSecurityMessageHolder_ViewBinding implements Unbinder {

    /**
     * Non-null from construction until unbind. Null means the bindings are already cleared.
     */
    private SecurityMessageAdapter.ChildSecurityMessageHolder target;

    public SecurityMessageAdapter$ChildSecurityMessageHolder_ViewBinding(SecurityMessageAdapter.ChildSecurityMessageHolder target, View view) {
        super();
        this.target = target;
        target.mTitle = (CustomAppCompatTextView)Utils.findRequiredViewAsType(view, R.id.message_record_title, "field \'mTitle\'", CustomAppCompatTextView.class);
        target.mField = (AppCompatTextView)Utils.findRequiredViewAsType(view, R.id.message_record_field, "field \'mField\'", AppCompatTextView.class);
        target.mPasswordCount = (AppCompatTextView)Utils.findRequiredViewAsType(view, R.id.message_record_password_count, "field \'mPasswordCount\'", AppCompatTextView.class);
        target.mIcon = (AppCompatImageView)Utils.findRequiredViewAsType(view, R.id.message_record_icon, "field \'mIcon\'", AppCompatImageView.class);
        target.mContainer = (RelativeLayout)Utils.findRequiredViewAsType(view, R.id.security_message_container, "field \'mContainer\'", RelativeLayout.class);
        target.mIgnoreBtn = (CustomAppCompatTextView)Utils.findRequiredViewAsType(view, R.id.security_message_ignore_btn, "field \'mIgnoreBtn\'", CustomAppCompatTextView.class);
        target.mChangePasswordBtn = (CustomAppCompatTextView)Utils.findRequiredViewAsType(view, R.id.security_message_change_password_btn, "field \'mChangePasswordBtn\'", CustomAppCompatTextView.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the field can be nulled first while the holder's views are still
        // cleared through the local.
        SecurityMessageAdapter.ChildSecurityMessageHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;
        target.mTitle = null;
        target.mField = null;
        target.mPasswordCount = null;
        target.mIcon = null;
        target.mContainer = null;
        target.mIgnoreBtn = null;
        target.mChangePasswordBtn = null;
    }

}
