/*
 * Links a ParentSecurityMessageHolder's category title and container to views found by id in its
 * item view. It throws an exception naming the field if either id is missing or has another type.
 * unbind nulls the holder reference and both fields, so a second call throws
 * IllegalStateException.
 */
package com.jalrator.barolo.securitycenter.adapter;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class SecurityMessageAdapter$ParentSecurityMessageHolder_ViewBinding implements Unbinder {

    private SecurityMessageAdapter.ParentSecurityMessageHolder target;

    public SecurityMessageAdapter$ParentSecurityMessageHolder_ViewBinding(SecurityMessageAdapter.ParentSecurityMessageHolder target, View view) {
        super();
        this.target = target;
        target.mTitle = (CustomAppCompatTextView)Utils.findRequiredViewAsType(view, R.id.security_message_category, "field \'mTitle\'", CustomAppCompatTextView.class);
        target.mContainer = (LinearLayout)Utils.findRequiredViewAsType(view, R.id.security_message_category_container, "field \'mContainer\'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SecurityMessageAdapter.ParentSecurityMessageHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;
        target.mTitle = null;
        target.mContainer = null;
    }

}
