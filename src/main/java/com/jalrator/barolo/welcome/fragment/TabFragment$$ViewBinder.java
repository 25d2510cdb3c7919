/*
 * Wires the six view fields of a TabFragment to views in an inflated layout, and releases them
 * again. bind looks each view up by its resource id through the ButterKnife finder and casts it to
 * the field's type. unbind sets the same six fields to null. bind must run before the fragment
 * touches these fields.
 */
package com.jalrator.barolo.welcome.fragment;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.jalrator.barolo.R;

public class TabFragment$$ViewBinder<T extends TabFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // findRequiredView fails when the id is absent from source; the quoted text names the
        // field in that error.
        target.mRecordsList = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.records_list, "field 'mRecordsList'"), R.id.records_list, "field 'mRecordsList'");
        target.emptyContainer = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.empty_container, "field 'emptyContainer'"), R.id.empty_container, "field 'emptyContainer'");
        target.emptyIcon = (AppCompatImageView) finder.castView((View) finder.findRequiredView(source, R.id.empty_icon, "field 'emptyIcon'"), R.id.empty_icon, "field 'emptyIcon'");
        target.emptyTitle = (AppCompatTextView) finder.castView((View) finder.findRequiredView(source, R.id.empty_title, "field 'emptyTitle'"), R.id.empty_title, "field 'emptyTitle'");
        target.emptyBody = (AppCompatTextView) finder.castView((View) finder.findRequiredView(source, R.id.empty_body, "field 'emptyBody'"), R.id.empty_body, "field 'emptyBody'");
        target.mProgress = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.record_progress, "field 'mProgress'"), R.id.record_progress, "field 'mProgress'");
    }

    @Override
    public void unbind(T target) {
        // Clears every field bind set, so the target keeps no references to the released views.
        target.mRecordsList = null;
        target.emptyContainer = null;
        target.emptyIcon = null;
        target.emptyTitle = null;
        target.emptyBody = null;
        target.mProgress = null;
    }
}
