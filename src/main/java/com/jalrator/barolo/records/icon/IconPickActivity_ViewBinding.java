/*
 * Binds the four @BindView fields of IconPickActivity to views found under the given source view,
 * and clears them again on unbind. Each findRequiredViewAsType call fails with an exception naming
 * the field if the id is missing or the view has a different type. unbind nulls its own target
 * reference first, so calling it a second time throws IllegalStateException instead of clearing
 * the fields again.
 */
package com.jalrator.barolo.records.icon;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class IconPickActivity_ViewBinding implements Unbinder {
    private IconPickActivity target;

    public IconPickActivity_ViewBinding(IconPickActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.icon_pick_root, "field 'mRoot'", CoordinatorLayout.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.icon_tab_content, "field 'mViewPager'", IconPickViewPager.class);
    }

    @Override
    public void unbind() {
        IconPickActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mRoot = null;
        target.mTabLayout = null;
        target.mViewPager = null;
    }
}
