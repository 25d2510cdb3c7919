/*
 * Binds the lock screen's views into fields of a LockActivity and later clears them again. The
 * constructor finds each view by resource id inside the given source view, checks its type, and
 * stores it in the matching target field. unbind undoes this once: it drops the stored target and
 * nulls all fifteen fields the constructor set. The constructor must run before unbind, and unbind
 * works only on its first call.
 */
package com.jalrator.barolo.authenticate;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class LockActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets this to null, and that null is what marks the
   * binding as cleared.
   */
  private LockActivity target;

  /**
   * Every lookup below is required, so a layout missing any of these ids, or holding a view of
   * another class under one, fails during construction rather than leaving a field null.
   */
  public LockActivity_ViewBinding(LockActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not of the
    // given class. The quoted field name only feeds that error message.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRoot'", CoordinatorLayout.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.lock_logo, "field 'mLogo'", ImageView.class);
    target.mPasswordContainer = Utils.findRequiredViewAsType(source, R.id.lock_password_container, "field 'mPasswordContainer'", LinearLayout.class);
    target.mFingerprintErrorCause = Utils.findRequiredViewAsType(source, R.id.fingerprint_error_cause, "field 'mFingerprintErrorCause'", AppCompatTextView.class);
    target.mFingerprintContainer = Utils.findRequiredViewAsType(source, R.id.lock_fingerprint_container, "field 'mFingerprintContainer'", LinearLayout.class);
    target.mBtnsContainer = Utils.findRequiredViewAsType(source, R.id.btns_container, "field 'mBtnsContainer'", LinearLayout.class);
    target.mSwitchToPassword = Utils.findRequiredViewAsType(source, R.id.switch_password_btn, "field 'mSwitchToPassword'", CustomAppCompatTextView.class);
    target.mFingerprintError = Utils.findRequiredViewAsType(source, R.id.fingerprint_error, "field 'mFingerprintError'", AppCompatTextView.class);
    target.mPasswordHintView = Utils.findRequiredViewAsType(source, R.id.password_hint_view, "field 'mPasswordHintView'", AppCompatTextView.class);
    target.mUnlockBtn = Utils.findRequiredViewAsType(source, R.id.unlock_btn, "field 'mUnlockBtn'", CustomAppCompatTextView.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.lock_password, "field 'mPassword'", TextInputEditText.class);
    target.mShowHintBtn = Utils.findRequiredViewAsType(source, R.id.show_hint_btn, "field 'mShowHintBtn'", CustomAppCompatTextView.class);
    target.mFingerprint = Utils.findRequiredViewAsType(source, R.id.lock_fingerprint, "field 'mFingerprint'", AppCompatImageView.class);
    target.mFingerprintPass = Utils.findRequiredViewAsType(source, R.id.pass_lock_fingerprint, "field 'mFingerprintPass'", AppCompatImageView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.unlock_progress, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    LockActivity target = this.target;
    // A second unbind finds the target already null and throws here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a later unbind call fails the check above
    // even though the fields are nulled afterwards.
    this.target = null;

    // Each field is reset to null so the activity no longer holds references to the bound views.
    target.mRoot = null;
    target.mLogo = null;
    target.mPasswordContainer = null;
    target.mFingerprintErrorCause = null;
    target.mFingerprintContainer = null;
    target.mBtnsContainer = null;
    target.mSwitchToPassword = null;
    target.mFingerprintError = null;
    target.mPasswordHintView = null;
    target.mUnlockBtn = null;
    target.mPassword = null;
    target.mShowHintBtn = null;
    target.mFingerprint = null;
    target.mFingerprintPass = null;
    target.mProgress = null;
  }
}
