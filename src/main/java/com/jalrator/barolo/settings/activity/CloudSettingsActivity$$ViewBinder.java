/*
 * Binds the five @Bind fields of CloudSettingsActivity: bind looks each view up by id in the
 * source and casts it to the field's type, and unbind sets the same fields back to null so the
 * activity no longer holds those views.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.jalrator.barolo.R;

public class CloudSettingsActivity$$ViewBinder<T extends CloudSettingsActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with a message naming the field when the id is not in the layout,
        // which is why ButterKnife.bind must run after setContentView; castView also names the
        // field if the view has another type.
        target.mRoot = (CoordinatorLayout) finder.castView((View) finder.<View>findRequiredView(source, R.id.cloud_settings_root, "field 'mRoot'"), R.id.cloud_settings_root, "field 'mRoot'");
        target.toolbar = (Toolbar) finder.castView((View) finder.<View>findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        target.mActiveSwitch = (SwitchCompat) finder.castView((View) finder.<View>findRequiredView(source, R.id.cloud_settings_active, "field 'mActiveSwitch'"), R.id.cloud_settings_active, "field 'mActiveSwitch'");
        target.mMoreInfoLink = (AppCompatTextView) finder.castView((View) finder.<View>findRequiredView(source, R.id.cloud_settings_more, "field 'mMoreInfoLink'"), R.id.cloud_settings_more, "field 'mMoreInfoLink'");
        target.mUsername = (AppCompatTextView) finder.castView((View) finder.<View>findRequiredView(source, R.id.cloud_settings_username, "field 'mUsername'"), R.id.cloud_settings_username, "field 'mUsername'");
    }

    @Override
    public void unbind(T target) {
        target.mRoot = null;
        target.toolbar = null;
        target.mActiveSwitch = null;
        target.mMoreInfoLink = null;
        target.mUsername = null;
    }
}
