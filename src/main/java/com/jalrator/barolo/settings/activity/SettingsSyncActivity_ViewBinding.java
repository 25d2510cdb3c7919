/*
 * Copies 26 views out of an inflated settings layout into the sync activity's fields, and later
 * clears them again. The constructor runs the lookups once against the given view tree. unbind()
 * nulls the same fields so the activity no longer holds the views. The held target reference is
 * the only state, and it allows unbind to succeed a single time. The views cover the current sync
 * choice, the Wi-Fi client and server details with the connection status, the cloud account, and
 * Dropbox linking with auto-sync.
 */
package com.jalrator.barolo.settings.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.ProgressButton;

public class SettingsSyncActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind(); null afterwards marks the bindings
   * as cleared.
   */
  private SettingsSyncActivity target;

  /**
   * source is the view tree to search, so it must already contain the inflated layout. Each lookup
   * throws IllegalStateException, with the quoted field description in the message, when its id is
   * missing. A layout change that drops or renames any of these ids therefore fails here at bind
   * time rather than later as a null field.
   */
  public SettingsSyncActivity_ViewBinding(SettingsSyncActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.sync_root, "field 'mRoot'", CoordinatorLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.settings_sync_container, "field 'mContainer'", LinearLayout.class);
    target.mCurrentIcon = Utils.findRequiredViewAsType(source, R.id.sync_settings_current_icon, "field 'mCurrentIcon'", AppCompatImageView.class);
    target.mSyncOptionChangeBtn = Utils.findRequiredViewAsType(source, R.id.sync_change_btn, "field 'mSyncOptionChangeBtn'", LinearLayout.class);
    target.mOptionsContainer = Utils.findRequiredViewAsType(source, R.id.sync_settings_options_container, "field 'mOptionsContainer'", FrameLayout.class);
    target.mCurrentSyncOption = Utils.findRequiredViewAsType(source, R.id.sync_settings_choice, "field 'mCurrentSyncOption'", AppCompatTextView.class);
    target.mNoSyncOption = Utils.findRequiredViewAsType(source, R.id.sync_settings_none, "field 'mNoSyncOption'", AppCompatTextView.class);
    target.mWifiSettings = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_option, "field 'mWifiSettings'", LinearLayout.class);
    target.mWifiAutoSyncToggle = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_autosync_toggle, "field 'mWifiAutoSyncToggle'", SwitchCompat.class);
    target.mClientName = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_client_name, "field 'mClientName'", AppCompatTextView.class);
    target.mSSIDName = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_ssid, "field 'mSSIDName'", AppCompatTextView.class);
    // Type checks are per field: fetch_ssid must inflate as an AppCompatImageView, and
    // dropbox_link_btn below must inflate as the app's ProgressButton, or the lookup fails even
    // though the id exists.
    target.mSSIDTryBtn = Utils.findRequiredViewAsType(source, R.id.fetch_ssid, "field 'mSSIDTryBtn'", AppCompatImageView.class);
    target.mServerName = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_server_name, "field 'mServerName'", AppCompatTextView.class);
    target.mServerSSID = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_server_ssid, "field 'mServerSSID'", AppCompatTextView.class);
    target.mServerIp = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_server_ip, "field 'mServerIp'", AppCompatTextView.class);
    target.mServerUnavailable = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_unavailable, "field 'mServerUnavailable'", LinearLayout.class);
    target.mServerInfo = Utils.findRequiredViewAsType(source, R.id.sync_settings_wifi_server_info, "field 'mServerInfo'", LinearLayout.class);
    target.mConnectionStatus = Utils.findRequiredViewAsType(source, R.id.sync_connection_status, "field 'mConnectionStatus'", AppCompatImageView.class);
    target.mCloudSettings = Utils.findRequiredViewAsType(source, R.id.sync_settings_cloud_option, "field 'mCloudSettings'", LinearLayout.class);
    target.mCloudEmail = Utils.findRequiredViewAsType(source, R.id.sync_settings_cloud_account_email, "field 'mCloudEmail'", AppCompatTextView.class);
    target.mDropboxSettings = Utils.findRequiredViewAsType(source, R.id.sync_settings_dropbox_option, "field 'mDropboxSettings'", LinearLayout.class);
    target.mDropboxLinkBtn = Utils.findRequiredViewAsType(source, R.id.dropbox_link_btn, "field 'mDropboxLinkBtn'", ProgressButton.class);
    target.mDropboxAccountEmail = Utils.findRequiredViewAsType(source, R.id.dropbox_account_email, "field 'mDropboxAccountEmail'", AppCompatTextView.class);
    target.mDropboxSettingsContainer = Utils.findRequiredViewAsType(source, R.id.dropbox_settings_container, "field 'mDropboxSettingsContainer'", LinearLayout.class);
    target.mDropboxAutoSyncToggle = Utils.findRequiredViewAsType(source, R.id.sync_settings_dropbox_autosync_toggle, "field 'mDropboxAutoSyncToggle'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    // Kept in a local so the fields can still be reached after this.target is reset just below.
    SettingsSyncActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the field writes means a repeated unbind() reaches the check
    // above and throws instead of silently running again.
    this.target = null;

    // Each field assigned in the constructor is released here, in the same order. A field added to
    // the constructor needs a matching line here, or the activity keeps a reference to that view
    // after unbinding.
    target.mToolbar = null;
    target.mRoot = null;
    target.mContainer = null;
    target.mCurrentIcon = null;
    target.mSyncOptionChangeBtn = null;
    target.mOptionsContainer = null;
    target.mCurrentSyncOption = null;
    target.mNoSyncOption = null;
    target.mWifiSettings = null;
    target.mWifiAutoSyncToggle = null;
    target.mClientName = null;
    target.mSSIDName = null;
    target.mSSIDTryBtn = null;
    target.mServerName = null;
    target.mServerSSID = null;
    target.mServerIp = null;
    target.mServerUnavailable = null;
    target.mServerInfo = null;
    target.mConnectionStatus = null;
    target.mCloudSettings = null;
    target.mCloudEmail = null;
    target.mDropboxSettings = null;
    target.mDropboxLinkBtn = null;
    target.mDropboxAccountEmail = null;
    target.mDropboxSettingsContainer = null;
    target.mDropboxAutoSyncToggle = null;
  }
}
