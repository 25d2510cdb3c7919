/*
 * Binds the views of a BrowserActivity layout to the activity's fields and releases them again.
 * The constructor looks up every view by id inside the given source view and assigns it to the
 * matching field on the target. unbind nulls the same fields and works only once per binding,
 * because it clears the stored target on the first call. Fields such as mAddressBar, which the
 * suggestion adapter writes into, are null on the activity after unbind.
 */
package com.jalrator.barolo.browser;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.component.BrowserPager;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

public class BrowserActivity_ViewBinding implements Unbinder {
  private BrowserActivity target;

  /**
   * Each lookup uses Butter Knife's findRequiredViewAsType, which throws if the id is absent from
   * source or the view is not of the given class. The quoted field name is used only in that error
   * message. A layout missing any of these ids therefore fails here, during binding, rather than
   * at first use.
   */
  public BrowserActivity_ViewBinding(BrowserActivity target, View source) {
    this.target = target;

    // Core chrome comes first: the root coordinator layout, the toolbar, the address bar, the tab
    // counter with its container, the tab pager and the open-tabs holder.
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRoot'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAddressBar = Utils.findRequiredViewAsType(source, R.id.browser_tab_url, "field 'mAddressBar'", AppCompatAutoCompleteTextView.class);
    target.mTabCount = Utils.findRequiredViewAsType(source, R.id.browser_tab_count, "field 'mTabCount'", CustomAppCompatTextView.class);
    target.mTabCountContainer = Utils.findRequiredViewAsType(source, R.id.browser_tabs, "field 'mTabCountContainer'", FrameLayout.class);
    target.mTabHolder = Utils.findRequiredViewAsType(source, R.id.browser_tab_container, "field 'mTabHolder'", BrowserPager.class);
    target.mOpenTabsHolder = Utils.findRequiredViewAsType(source, R.id.browser_open_tabs, "field 'mOpenTabsHolder'", FrameLayout.class);
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.browser_close, "field 'mCloseBtn'", AppCompatImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.url_loading_progress, "field 'mProgressBar'", ProgressBar.class);
    // Find-in-page controls: the container, the next, previous and close buttons, the query input
    // and the match counter.
    target.mFindContainer = Utils.findRequiredViewAsType(source, R.id.browser_find_container, "field 'mFindContainer'", LinearLayout.class);
    target.mFindNext = Utils.findRequiredViewAsType(source, R.id.browser_find_next, "field 'mFindNext'", AppCompatImageButton.class);
    target.mFindPrevious = Utils.findRequiredViewAsType(source, R.id.browser_find_previous, "field 'mFindPrevious'", AppCompatImageButton.class);
    target.mFindClose = Utils.findRequiredViewAsType(source, R.id.browser_find_close, "field 'mFindClose'", AppCompatImageButton.class);
    target.mFindQuery = Utils.findRequiredViewAsType(source, R.id.browser_find_query, "field 'mFindQuery'", AppCompatEditText.class);
    target.mFindCounter = Utils.findRequiredViewAsType(source, R.id.browser_find_counter, "field 'mFindCounter'", AppCompatTextView.class);
    target.mBrowserShadow = Utils.findRequiredViewAsType(source, R.id.browser_shadow, "field 'mBrowserShadow'", FrameLayout.class);
    target.mMenuToggle = Utils.findRequiredViewAsType(source, R.id.browser_menu_toggle, "field 'mMenuToggle'", AppCompatImageView.class);
    // Tablet navigation row: the back, forward, refresh and home buttons inside their container.
    // All of them are required, so the bound layout must provide them too.
    target.mTabletContainer = Utils.findRequiredViewAsType(source, R.id.browser_tablet_container, "field 'mTabletContainer'", LinearLayout.class);
    target.mTabletGoBack = Utils.findRequiredViewAsType(source, R.id.browser_go_back, "field 'mTabletGoBack'", AppCompatImageView.class);
    target.mTabletGoForward = Utils.findRequiredViewAsType(source, R.id.browser_go_forward, "field 'mTabletGoForward'", AppCompatImageView.class);
    target.mTabletRefresh = Utils.findRequiredViewAsType(source, R.id.browser_refresh, "field 'mTabletRefresh'", AppCompatImageView.class);
    target.mTabletGoHome = Utils.findRequiredViewAsType(source, R.id.browser_home, "field 'mTabletGoHome'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    BrowserActivity target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The stored target is cleared before the fields are nulled, which drops this binding's
    // reference to the activity and makes the check above fail on any later call.
    this.target = null;

    // Fields are nulled in the same order they were bound.
    target.mRoot = null;
    target.mToolbar = null;
    target.mAddressBar = null;
    target.mTabCount = null;
    target.mTabCountContainer = null;
    target.mTabHolder = null;
    target.mOpenTabsHolder = null;
    target.mCloseBtn = null;
    target.mProgressBar = null;
    target.mFindContainer = null;
    target.mFindNext = null;
    target.mFindPrevious = null;
    target.mFindClose = null;
    target.mFindQuery = null;
    target.mFindCounter = null;
    target.mBrowserShadow = null;
    target.mMenuToggle = null;
    target.mTabletContainer = null;
    target.mTabletGoBack = null;
    target.mTabletGoForward = null;
    target.mTabletRefresh = null;
    target.mTabletGoHome = null;
  }
}
