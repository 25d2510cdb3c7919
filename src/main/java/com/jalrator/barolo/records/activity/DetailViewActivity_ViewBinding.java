/*
 * Wires the record detail screen's views into fields of the activity and later releases them. The
 * constructor resolves every view by ID under the given root in one pass and writes it into the
 * target. unbind nulls exactly the same fields, then drops its own reference to the activity, so a
 * binding can be cleared only once. Both methods must list the same fields: a field bound but not
 * cleared keeps its view alive after unbind.
 */
package com.jalrator.barolo.records.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.ExpandableTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

public class DetailViewActivity_ViewBinding implements Unbinder {
  private DetailViewActivity target;

  /**
   * source is the root that every ID is searched under. A missing ID or a view of an unexpected
   * class throws, and the quoted field name appears in that error, so every one of these views has
   * to exist in the layout even when the screen later hides it.
   */
  public DetailViewActivity_ViewBinding(DetailViewActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'mRoot'", CoordinatorLayout.class);
    // R.id.toolbar is shared with the other screens' bindings, so each layout using it must give
    // that ID to a Toolbar.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAttachments = Utils.findRequiredViewAsType(source, R.id.detail_attachments, "field 'mAttachments'", RecyclerView.class);
    target.mFields = Utils.findRequiredViewAsType(source, R.id.detail_fields, "field 'mFields'", RecyclerView.class);
    target.mNotesTitle = Utils.findRequiredViewAsType(source, R.id.detail_notes_title, "field 'mNotesTitle'", TitleTextView.class);
    target.mNotes = Utils.findRequiredViewAsType(source, R.id.detail_notes, "field 'mNotes'", ExpandableTextView.class);
    // These two IDs are looked up from the same root as mNotes, not from mNotes itself, so they
    // resolve to whichever views carry these IDs anywhere under source.
    target.mNotesContent = Utils.findRequiredViewAsType(source, R.id.expandable_text, "field 'mNotesContent'", AppCompatTextView.class);
    target.mNotesAction = Utils.findRequiredViewAsType(source, R.id.expand_collapse, "field 'mNotesAction'", AppCompatTextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.detail_title, "field 'mTitle'", TitleTextView.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.detail_icon, "field 'mIcon'", AppCompatImageView.class);
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.detail_group, "field 'mGroup'", AppCompatTextView.class);
    target.mAttachmentsContainer = Utils.findRequiredViewAsType(source, R.id.detail_attachments_container, "field 'mAttachmentsContainer'", FrameLayout.class);
    target.mFieldsContainer = Utils.findRequiredViewAsType(source, R.id.detail_fields_container, "field 'mFieldsContainer'", FrameLayout.class);
    target.mNoteContainer = Utils.findRequiredViewAsType(source, R.id.detail_note_container, "field 'mNoteContainer'", LinearLayout.class);
    target.mDateContainer = Utils.findRequiredViewAsType(source, R.id.detail_dates_container, "field 'mDateContainer'", LinearLayout.class);
    target.mCreationDate = Utils.findRequiredViewAsType(source, R.id.detail_creation_date, "field 'mCreationDate'", AppCompatTextView.class);
    target.mModificationDate = Utils.findRequiredViewAsType(source, R.id.detail_modification_date, "field 'mModificationDate'", AppCompatTextView.class);
    target.mCCContainer = Utils.findRequiredViewAsType(source, R.id.detail_cc_container, "field 'mCCContainer'", FrameLayout.class);
    // The pager is looked up on its own, separately from mCCContainer on the line above; the
    // container's ID does not limit where the pager is found.
    target.mCCViewPager = Utils.findRequiredViewAsType(source, R.id.detail_cc_images, "field 'mCCViewPager'", ViewPager.class);
    target.mPermanentDeleteBtn = Utils.findRequiredViewAsType(source, R.id.detail_permanent_delete_btn, "field 'mPermanentDeleteBtn'", CustomAppCompatTextView.class);
    target.mRecoverBtn = Utils.findRequiredViewAsType(source, R.id.detail_recover_btn, "field 'mRecoverBtn'", CustomAppCompatTextView.class);
    target.mSecurityChangePasswordBtn = Utils.findRequiredViewAsType(source, R.id.security_change_password_btn, "field 'mSecurityChangePasswordBtn'", CustomAppCompatTextView.class);
    target.mSecurityIgnoreBtn = Utils.findRequiredViewAsType(source, R.id.security_ignore_btn, "field 'mSecurityIgnoreBtn'", CustomAppCompatTextView.class);
    // Three action groups are bound side by side: a general container, one for deleted records
    // holding the delete and recover buttons, and one holding the two security buttons. All must
    // be present whatever state the record is in.
    target.mActionContainer = Utils.findRequiredViewAsType(source, R.id.action_container, "field 'mActionContainer'", FrameLayout.class);
    target.mDeletedRecordActionContainer = Utils.findRequiredViewAsType(source, R.id.deleted_action_container, "field 'mDeletedRecordActionContainer'", LinearLayout.class);
    target.mSecurityActionContainer = Utils.findRequiredViewAsType(source, R.id.security_action_container, "field 'mSecurityActionContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // A local copy is read first so the null check and all the clears act on the same activity.
    DetailViewActivity target = this.target;
    // A binding that was already cleared throws here instead of clearing a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRoot = null;
    target.mToolbar = null;
    target.mAttachments = null;
    target.mFields = null;
    target.mNotesTitle = null;
    target.mNotes = null;
    target.mNotesContent = null;
    target.mNotesAction = null;
    target.mTitle = null;
    target.mIcon = null;
    target.mGroup = null;
    target.mAttachmentsContainer = null;
    target.mFieldsContainer = null;
    target.mNoteContainer = null;
    target.mDateContainer = null;
    target.mCreationDate = null;
    target.mModificationDate = null;
    target.mCCContainer = null;
    target.mCCViewPager = null;
    target.mPermanentDeleteBtn = null;
    target.mRecoverBtn = null;
    target.mSecurityChangePasswordBtn = null;
    target.mSecurityIgnoreBtn = null;
    target.mActionContainer = null;
    target.mDeletedRecordActionContainer = null;
    target.mSecurityActionContainer = null;

    // Dropping the activity reference last makes any later unbind hit the check above.
    this.target = null;
  }
}
