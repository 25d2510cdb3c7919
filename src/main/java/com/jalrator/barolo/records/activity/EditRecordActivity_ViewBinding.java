/*
 * Wires the record edit screen's views into fields of the activity and later releases them. The
 * constructor finds each view by ID under the given root, including the floating action buttons
 * and the two action menus from a separate floating button library. unbind sets the same fields
 * back to null and forgets the activity. Fields added to one method must be added to the other,
 * and unbind throws if it is called twice.
 */
package com.jalrator.barolo.records.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;

public class EditRecordActivity_ViewBinding implements Unbinder {
  private EditRecordActivity target;

  /**
   * Lookups throw if an ID is absent from source or the view is of another class. That makes this
   * layout's IDs a fixed contract: renaming one in XML without renaming it here breaks screen
   * creation.
   */
  public EditRecordActivity_ViewBinding(EditRecordActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'mRoot'", CoordinatorLayout.class);
    // Two sets of add buttons are bound: field, photo and PDF for the general menu, and field and
    // photo only for the credit card menu. Each set is bound separately from its menu below.
    target.fabNewField = Utils.findRequiredViewAsType(source, R.id.fab_new_field, "field 'fabNewField'", FloatingActionButton.class);
    target.fabNewPhoto = Utils.findRequiredViewAsType(source, R.id.fab_new_photo, "field 'fabNewPhoto'", FloatingActionButton.class);
    target.fabNewPdf = Utils.findRequiredViewAsType(source, R.id.fab_new_pdf, "field 'fabNewPdf'", FloatingActionButton.class);
    target.fabNewFieldCC = Utils.findRequiredViewAsType(source, R.id.cc_fab_new_field, "field 'fabNewFieldCC'", FloatingActionButton.class);
    target.fabNewPhotoCC = Utils.findRequiredViewAsType(source, R.id.cc_fab_new_photo, "field 'fabNewPhotoCC'", FloatingActionButton.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.multiple_actions_right, "field 'fab'", FloatingActionsMenu.class);
    target.ccFab = Utils.findRequiredViewAsType(source, R.id.cc_multiple_actions_right, "field 'ccFab'", FloatingActionsMenu.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Text inputs and their wrapping TextInputLayout containers are stored separately, so a caller
    // can set text on one and errors or hints on the other.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.edit_record_title, "field 'mTitle'", TextInputEditText.class);
    target.mTitleContainer = Utils.findRequiredViewAsType(source, R.id.edit_record_title_container, "field 'mTitleContainer'", TextInputLayout.class);
    target.mNotes = Utils.findRequiredViewAsType(source, R.id.edit_record_notes, "field 'mNotes'", TextInputEditText.class);
    target.mNotesContainer = Utils.findRequiredViewAsType(source, R.id.edit_record_notes_container, "field 'mNotesContainer'", TextInputLayout.class);
    target.mFavorite = Utils.findRequiredViewAsType(source, R.id.edit_record_favorite, "field 'mFavorite'", SwitchCompat.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.current_icon, "field 'mIcon'", AppCompatImageView.class);
    target.mIconContainer = Utils.findRequiredViewAsType(source, R.id.current_icon_container, "field 'mIconContainer'", FrameLayout.class);
    // The group selector is bound as the project's own CustomSpinner type, so the view at
    // R.id.groups must be that class.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.groups, "field 'mGroup'", CustomSpinner.class);
    target.mMainFields = Utils.findRequiredViewAsType(source, R.id.main_fields, "field 'mMainFields'", RecyclerView.class);
    target.mCustomFields = Utils.findRequiredViewAsType(source, R.id.custom_fields, "field 'mCustomFields'", RecyclerView.class);
    target.mCustomFieldsContainer = Utils.findRequiredViewAsType(source, R.id.additional_fields_container, "field 'mCustomFieldsContainer'", LinearLayout.class);
    target.mAttachments = Utils.findRequiredViewAsType(source, R.id.attachments_fields, "field 'mAttachments'", RecyclerView.class);
    target.mAttachmentsContainer = Utils.findRequiredViewAsType(source, R.id.attachment_container, "field 'mAttachmentsContainer'", LinearLayout.class);
    // The credit card container and its image pager are bound together at the end, under different
    // IDs from the detail screen's versions.
    target.mCCContainer = Utils.findRequiredViewAsType(source, R.id.cc_container, "field 'mCCContainer'", FrameLayout.class);
    target.mCCViewPager = Utils.findRequiredViewAsType(source, R.id.cc_images, "field 'mCCViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    EditRecordActivity target = this.target;
    // Once unbind has run, target is null, so a repeated call ends here with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRoot = null;
    target.fabNewField = null;
    target.fabNewPhoto = null;
    target.fabNewPdf = null;
    target.fabNewFieldCC = null;
    target.fabNewPhotoCC = null;
    target.fab = null;
    target.ccFab = null;
    target.toolbar = null;
    target.mTitle = null;
    target.mTitleContainer = null;
    target.mNotes = null;
    target.mNotesContainer = null;
    target.mFavorite = null;
    target.mIcon = null;
    target.mIconContainer = null;
    target.mGroup = null;
    target.mMainFields = null;
    target.mCustomFields = null;
    target.mCustomFieldsContainer = null;
    target.mAttachments = null;
    target.mAttachmentsContainer = null;
    target.mCCContainer = null;
    target.mCCViewPager = null;

    // Clearing this reference also lets the activity be collected even if this binding object is
    // kept.
    this.target = null;
  }
}
