/*
 * Connects SecurityCenterActivity's five bound view fields to views in a layout, and disconnects
 * them again. The constructor looks each view up in source by id and casts it to the field's type,
 * with the quoted field name used in the lookup's error text. unbind nulls the same fields and can
 * run only once, since a second call finds target already null and throws.
 */
package com.jalrator.barolo.securitycenter;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class SecurityCenterActivity_ViewBinding implements Unbinder {
    private SecurityCenterActivity target;

    public SecurityCenterActivity_ViewBinding(SecurityCenterActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.security_center_tabs, "field 'mTabLayout'", TabLayout.class);
        target.parentEmptyContainer = Utils.findRequiredViewAsType(source, R.id.parent_empty_container, "field 'parentEmptyContainer'", LinearLayout.class);
        target.parentEmptyBody = Utils.findRequiredViewAsType(source, R.id.parent_empty_body, "field 'parentEmptyBody'", AppCompatTextView.class);
        target.mTabsContent = Utils.findRequiredViewAsType(source, R.id.security_center_content, "field 'mTabsContent'", ViewPager.class);
    }

    @Override
    public void unbind() {
        SecurityCenterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields are nulled is what makes a second unbind call fail.
        this.target = null;

        target.mToolbar = null;
        target.mTabLayout = null;
        target.parentEmptyContainer = null;
        target.parentEmptyBody = null;
        target.mTabsContent = null;
    }
}
