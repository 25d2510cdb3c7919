/*
 * Shows which sync mode is active (cloud, Wi-Fi, Dropbox or none), draws the matching settings
 * panel, and lets a paid account switch modes or change that mode's options. Every redraw goes
 * through refreshSyncSetting or showSyncSetting, which cancel other modes' syncs through Util,
 * swap panel visibility and attach the click and toggle listeners. Mode changes use a picker whose
 * list tap stores the pick in the application settings at once. OK then compares that pick with
 * the mode selected when the picker opened and asks for confirmation for moves into or out of
 * cloud sync, while Cancel writes the opening mode back. One receiver tracks Wi-Fi state between
 * onResume and onPause, another tracks the CLEAR_CLOUD broadcast between onCreate and onDestroy,
 * and switches changed by code carry a tag so onCheckedChanged skips them.
 */
package com.jalrator.barolo.settings.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.cloud.SyncService;
import com.jalrator.barolo.dropbox.Dropbox;
import com.jalrator.barolo.dropbox.DropboxClientFactory;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.WifiConnectionCheck;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.ProgressButton;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class SettingsSyncActivity extends BuyActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Only whether a switch's tag is null is ever checked, so this value serves purely as a
     * non-null marker. Each setChecked or setEnabled call made by code sets it just before and
     * resets the tag to null just after.
     */
    private static final String programmaticChangeTag = SettingsSyncActivity.class.getSimpleName();
    /**
     * Holds the loading dialog opened after a CLEAR_CLOUD request is sent to SyncService;
     * clearCloudReceiver hides it when a CLEAR_CLOUD broadcast arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Set to true only when the sync-off warning is confirmed, and back to false by
     * clearCloudReceiver or by the confirm handlers of the other transitions. While it is true,
     * the picker's OK button skips every transition branch and only dismisses the picker, so the
     * pick stored by the list tap stays in the settings with no confirmation or scheduling.
     */
    boolean cloudClearPending = false;
    /**
     * Inflater and builder are created anew each time the picker opens; optionsDialog keeps the
     * most recently shown picker.
     */
    private LayoutInflater inflater;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog optionsDialog;
    /**
     * Registered in onCreate with a filter for CLEAR_CLOUD only, so it is called just for that
     * action. It ends the waiting state started by a confirmed switch away from cloud sync: it
     * hides the loading dialog, reports the removal and clears cloudClearPending.
     */
    private BroadcastReceiver clearCloudReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CLEAR_CLOUD")) {
                Util.hideLoading(progressDialog);
                Snackbar.make(mRoot, R.string.cloud_data_removed, Snackbar.LENGTH_LONG).show();
                cloudClearPending = false;
            }
            // Runs outside the action check and closes the sync-off warning if it is still on
            // screen when the clear finishes.
            if (syncOffWarningDialog != null && syncOffWarningDialog.isShowing()) {
                syncOffWarningDialog.dismiss();
            }
        }
    };
    /**
     * The fields below are filled by ButterKnife.bind in onCreate and stay null before that call.
     */
    @BindView(R.id.fetch_ssid)
    AppCompatImageView mSSIDTryBtn;
    @BindView(R.id.sync_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.settings_sync_container)
    LinearLayout mContainer;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.sync_settings_current_icon)
    AppCompatImageView mCurrentIcon;
    @BindView(R.id.sync_settings_choice)
    AppCompatTextView mCurrentSyncOption;
    @BindView(R.id.sync_settings_wifi_ssid)
    AppCompatTextView mSSIDName;
    @BindView(R.id.sync_connection_status)
    AppCompatImageView mConnectionStatus;
    @BindView(R.id.sync_settings_wifi_autosync_toggle)
    SwitchCompat mWifiAutoSyncToggle;
    @BindView(R.id.sync_settings_dropbox_autosync_toggle)
    SwitchCompat mDropboxAutoSyncToggle;
    @BindView(R.id.sync_settings_wifi_client_name)
    AppCompatTextView mClientName;
    @BindView(R.id.sync_settings_wifi_server_name)
    AppCompatTextView mServerName;
    @BindView(R.id.sync_settings_wifi_server_ip)
    AppCompatTextView mServerIp;
    @BindView(R.id.sync_settings_wifi_server_ssid)
    AppCompatTextView mServerSSID;
    @BindView(R.id.sync_change_btn)
    LinearLayout mSyncOptionChangeBtn;
    @BindView(R.id.dropbox_link_btn)
    ProgressButton mDropboxLinkBtn;
    @BindView(R.id.dropbox_account_email)
    AppCompatTextView mDropboxAccountEmail;
    @BindView(R.id.sync_settings_cloud_account_email)
    AppCompatTextView mCloudEmail;
    @BindView(R.id.sync_settings_wifi_option)
    LinearLayout mWifiSettings;
    @BindView(R.id.sync_settings_dropbox_option)
    LinearLayout mDropboxSettings;
    @BindView(R.id.dropbox_settings_container)
    LinearLayout mDropboxSettingsContainer;
    @BindView(R.id.sync_settings_cloud_option)
    LinearLayout mCloudSettings;
    @BindView(R.id.sync_settings_none)
    AppCompatTextView mNoSyncOption;
    @BindView(R.id.sync_settings_options_container)
    FrameLayout mOptionsContainer;
    @BindView(R.id.sync_settings_wifi_server_info)
    LinearLayout mServerInfo;
    @BindView(R.id.sync_settings_wifi_unavailable)
    LinearLayout mServerUnavailable;
    /**
     * Acts only while the stored mode is WIFI_SYNC, and it reads the mode again on each broadcast,
     * so leaving Wi-Fi mode silences it without unregistering. It is registered in onResume with
     * syncIntentFilter and removed in onPause.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtil.logDebug(intent.getAction());
            if (BaroloApplication.getInstance().appSettings.getSyncSetting() != Constants.SYNC_SETTING.WIFI_SYNC)
                return;

            // A network state change redraws the panel only when the new state is CONNECTED; every
            // other state returns without a redraw.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    // The Handler is created on the thread running onReceive, which is the main
                    // thread for a receiver registered without a handler, so the redraw posted
                    // 1000 ms later touches the views on that thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            showWifiSettings();
                        }
                    }, 1000);
                }
                return;
            }

            // Turning the Wi-Fi radio on or off redraws at once, with no delay.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                showWifiSettings();
                return;
            }
        }
    };
    /**
     * Kept in a field so the grant callback can dismiss a rationale left from an earlier denial,
     * and so the snackbar's own action can dismiss it.
     */
    private Snackbar snackbar;
    private AlertDialog pendingDialog = null;
    /**
     * Confirmation dialogs for mode transitions. Each one is built the first time it is needed,
     * and the same instance is shown again on later picks. Their handlers use only fixed modes, so
     * reuse behaves the same each time.
     */
    AlertDialog cloudSwitchFromDropboxDialog = null, syncOffWarningDialog = null, cloudSwitchFromWifiDialog = null, cloudToDropboxDialog = null, cloudToWifiDialog = null;
    /**
     * Filled with the two Wi-Fi actions in onCreate and reused for every registration in onResume.
     */
    private final IntentFilter syncIntentFilter = new IntentFilter();
    /**
     * isPro is read once in onCreate and is not refreshed while the activity lives. fetchRequired
     * defaults to true and is updated by onNewIntent; syncRequired defaults to false and is read
     * only in onCreate.
     */
    private boolean isPro = true, fetchRequired = true, syncRequired = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sync);
        isPro = Util.isPaidAccount();
        // When an extra is absent it keeps its default: FETCH_REQUIRED is true and SYNC_REQUIRED
        // is false.
        if (getIntent() != null) {
            Intent intent = getIntent();
            fetchRequired = intent.getBooleanExtra("FETCH_REQUIRED", true);
            syncRequired = intent.getBooleanExtra("SYNC_REQUIRED", false);
        }
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout. It must also come before the toolbar setup below, which uses mToolbar.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar set just above, so these calls act on mToolbar.
        getSupportActionBar().setTitle(R.string.sync_settings_str);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        syncIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        syncIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered for the whole life of the activity, so a CLEAR_CLOUD broadcast sent while it
        // is paused still reaches this receiver.
        registerReceiver(clearCloudReceiver, new IntentFilter("CLEAR_CLOUD"));

        // When the launching intent set SYNC_REQUIRED, a sync is started once here, before
        // onResume draws any panel.
        if (syncRequired)
            Util.startSync(this, false, false);
        // The location permission is requested up front only when the stored mode is Wi-Fi; in
        // other modes it is requested through the fetch_ssid retry button.
        if(BaroloApplication.getInstance().appSettings.getSyncSetting() == Constants.SYNC_SETTING.WIFI_SYNC)
            requestLocationPermission();
    }

    /**
     * Only fetchRequired is refreshed here. setIntent is not called, so getIntent still returns
     * the launching intent. onResume runs after onNewIntent, so the new value decides whether that
     * resume refetches the Parse user.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fetchRequired = intent.getBooleanExtra("FETCH_REQUIRED", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the current Parse user in the background. A successful fetch needs no action
        // here; any error goes to Util.handleParseError along with the current mode.
        if (fetchRequired) {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public final void done(ParseObject object, ParseException e) {
                    if (e != null) {
                        Util.handleParseError(SettingsSyncActivity.this, e, (BaroloApplication.getInstance().appSettings).getSyncSetting());
                    }
                }
            });
        }
        // Dropbox setup runs only in Dropbox mode. With no stored token, it looks for one in
        // AuthActivity.result, the result left by the authentication started from the link button.
        // With a stored token, the client factory is initialised with that token.
        if ((BaroloApplication.getInstance().appSettings).getSyncSetting() == Constants.SYNC_SETTING.DROPBOX_SYNC) {
            Dropbox dp = Dropbox.getInstance();
            String accessToken = dp.getAccessToken();
            if (accessToken == null) {
                Intent intent = AuthActivity.result;
                String newAccessToken = null;
                // The auth result is used only when ACCESS_TOKEN, ACCESS_SECRET and UID are all
                // present and non-empty; otherwise newAccessToken stays null and nothing is stored
                // or initialised.
                if (intent != null) {
                    String resultAccessToken = intent.getStringExtra("ACCESS_TOKEN");
                    String secret = intent.getStringExtra("ACCESS_SECRET");
                    String userId = intent.getStringExtra("UID");
                    // the OAuth2 token is delivered in the secret extra
                    if (resultAccessToken != null && !resultAccessToken.equals("")
                            && secret != null && !secret.equals("")
                            && userId != null && !userId.equals(""))
                        newAccessToken = secret;
                }
                // The token is saved under ACCESS_TOKEN in the Dropbox preferences and handed to
                // the client factory in the same pass, so the client used further down is ready on
                // this resume.
                if (newAccessToken != null) {
                    SharedPreferences prefs = dp.prefs;
                    prefs.edit().putString("ACCESS_TOKEN", newAccessToken).apply();
                    DropboxClientFactory.init(newAccessToken);
                }
            } else {
                DropboxClientFactory.init(accessToken);
            }
            // Reads the auth result a second time for the UID, with the same rule that all three
            // extras must be non-empty, even when a token was already stored. The UID is written
            // to USER_ID only when it differs: stored "a" with result "b" gives a write, while
            // equal values or a missing result give none.
            Intent intent = AuthActivity.result;
            String userId = null;
            if (intent != null) {
                String resultAccessToken = intent.getStringExtra("ACCESS_TOKEN");
                String secret = intent.getStringExtra("ACCESS_SECRET");
                String id = intent.getStringExtra("UID");
                if (resultAccessToken != null && !resultAccessToken.equals("")
                        && secret != null && !secret.equals("")
                        && id != null && !id.equals(""))
                    userId = id;
            }
            SharedPreferences prefs = dp.prefs;
            String oldUserId = prefs.getString("USER_ID", null);
            if (userId != null && !userId.equals(oldUserId)) {
                prefs.edit().putString("USER_ID", userId).apply();
            }
            // The account fetch runs only when Dropbox reports a link. On success, the email is
            // cached in the settings, where showSyncSetting reads it on later redraws, and shown
            // at once; a failed fetch leaves the cached email on screen.
            if (Dropbox.getInstance().isLinked()) {
                new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
                    @Override
                    public final void onAccountFetched(FullAccount account) {
                        BaroloApplication.getInstance().appSettings.setDpAccountEmail(account.getEmail());
                        mDropboxAccountEmail.setText(account.getEmail());
                    }
                }).execute();
            }
        }
        // Redraws on every resume so the panel matches the stored mode, then listens for Wi-Fi
        // changes until onPause.
        refreshSyncSetting();
        registerReceiver(wifiStateReceiver, syncIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registration of this receiver in onCreate.
        unregisterReceiver(clearCloudReceiver);
        super.onDestroy();
    }
    /**
     * Fetches the linked Dropbox account off the main thread and hands it to the callback on the
     * main thread. As a static nested class it holds no implicit reference to the activity; the
     * callback passed in carries whatever it captures.
     */
    public static class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private final DbxClientV2 client;
        private final Callback callback;
        /**
         * Set in doInBackground when the call throws and read in onPostExecute; AsyncTask makes
         * writes made in doInBackground visible to onPostExecute.
         */
        private Exception fetchError;

        GetCurrentAccountTask(DbxClientV2 dropboxClient, Callback cb) {
            this.client = dropboxClient;
            this.callback = cb;
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                // Any exception from the call is caught and stored rather than rethrown, and null
                // is returned in its place.
                return this.client.users().getCurrentAccount();
            } catch (Exception e) {
                this.fetchError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            // The callback runs only when no exception was stored. A failure is not reported, and
            // the caller sees no change.
            if (this.fetchError == null) {
                this.callback.onAccountFetched(account);
            }
        }

        /**
         * Invoked on the main thread with the fetched account, and only after a successful fetch.
         */
        public interface Callback {
            void onAccountFetched(FullAccount account);
        }
    }

    /**
     * Unlinks Dropbox after a switch away from Dropbox mode. The spinner is shown on the calling
     * thread, the unlink and settings updates run on a new thread, and View.post brings the
     * spinner's removal back to the main thread. Unlike the link button's unlink path, it neither
     * changes the button text nor cancels the Dropbox sync; its callers have already redrawn for
     * the new mode and cancelled syncs.
     */
    final void unlinkDropbox() {
        mDropboxLinkBtn.showProgress();
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                Dropbox.getInstance().unlink();
                BaroloApplication.getInstance().appSettings.setDpAccountEmail("");
                BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(false);
                mDropboxLinkBtn.post(new Runnable() {
                    @Override
                    public final void run() {
                        mDropboxLinkBtn.hideProgress();
                    }
                });
            }
        })).start();
    }

    /**
     * Forces non-paid accounts back to NO_SYNC before drawing: the mode is written through
     * CloudUser and the pro-feature warning is shown. Example: isPro false with a stored
     * DROPBOX_SYNC gives NO_SYNC, a warning and the empty panel, while isPro true draws the stored
     * mode unchanged.
     */
    final void refreshSyncSetting() {
        Constants.SYNC_SETTING setting = BaroloApplication.getInstance().appSettings.getSyncSetting();
        if (!isPro && setting != Constants.SYNC_SETTING.NO_SYNC) {
            CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
            setting = Constants.SYNC_SETTING.NO_SYNC;
            if (!isPro)
                Util.showProFeatureWarning(this, Constants.Pro_Feature.sync, true);
        }
        showSyncSetting(setting);
    }

    /**
     * Draws the given mode without reading or writing the stored setting, so the confirm handlers
     * can draw a mode they have just chosen.
     */
    private void showSyncSetting(Constants.SYNC_SETTING setting) {
        String[] syncOptions = getResources().getStringArray(R.array.sync_options_strings);
        // The label array must hold at least four entries. Indexes 0, 1 and 2 serve cloud, Wi-Fi
        // and Dropbox, and index 3 is the default for NO_SYNC or any other value.
        String syncString = syncOptions[3];
        switch (setting) {
            case CLOUD_SYNC:
                syncString = syncOptions[0];
                break;
            case WIFI_SYNC:
                syncString = syncOptions[1];
                break;
            case DROPBOX_SYNC:
                syncString = syncOptions[2];
                break;
        }
        mCurrentSyncOption.setText(syncString);

        // Each branch cancels the syncs of other modes and shows only the matching panel. Cloud
        // and none cancel all syncs, Wi-Fi cancels only Dropbox, and Dropbox cancels only Wi-Fi,
        // so a mode's own scheduled sync survives a redraw.
        switch (setting) {
            case CLOUD_SYNC:
                Util.cancelAllSyncs();
                mCurrentIcon.setImageResource(R.drawable.cloud_outline);
                mCloudSettings.setVisibility(View.VISIBLE);
                mWifiSettings.setVisibility(View.GONE);
                mDropboxSettings.setVisibility(View.GONE);
                mNoSyncOption.setVisibility(View.GONE);

                // The cloud account shown is the Parse username of the current user, so a user
                // must be logged in when this branch runs.
                mCloudEmail.setText(ParseUser.getCurrentUser().getUsername());
                break;
            case WIFI_SYNC:
                Util.cancelSync(Constants.SYNC_SETTING.DROPBOX_SYNC);
                showWifiSettings();
                break;
            case DROPBOX_SYNC:
                Util.cancelSync(Constants.SYNC_SETTING.WIFI_SYNC);
                mCurrentIcon.setImageResource(R.drawable.dropbox);
                mDropboxSettings.setVisibility(View.VISIBLE);
                mNoSyncOption.setVisibility(View.GONE);
                mWifiSettings.setVisibility(View.GONE);
                mCloudSettings.setVisibility(View.GONE);

                // When linked, the cached email and autosync flag are shown, and the email may be
                // updated later by the account fetch in onResume. When not linked, the settings
                // container is hidden and the button offers linking.
                if (Dropbox.getInstance().isLinked()) {
                    mDropboxSettingsContainer.setVisibility(View.VISIBLE);
                    mDropboxLinkBtn.setText(R.string.unlink_dropbox_account);
                    mDropboxAccountEmail.setText(BaroloApplication.getInstance().appSettings.getDpAccountEmail());
                    boolean isDpAutoSync = BaroloApplication.getInstance().appSettings.isAutomaticDropboxSync();
                    // The tag makes onCheckedChanged ignore this setChecked, so a redraw neither
                    // reschedules nor cancels the Dropbox sync.
                    mDropboxAutoSyncToggle.setTag(programmaticChangeTag);
                    mDropboxAutoSyncToggle.setChecked(isDpAutoSync);
                    mDropboxAutoSyncToggle.setTag(null);
                } else {
                    mDropboxSettingsContainer.setVisibility(View.GONE);
                    mDropboxLinkBtn.setText(R.string.link_dropbox_account);
                }
                break;
            case NO_SYNC:
                Util.cancelAllSyncs();
                mCurrentIcon.setImageResource(R.drawable.sync);
                mNoSyncOption.setVisibility(View.VISIBLE);
                mWifiSettings.setVisibility(View.GONE);
                mCloudSettings.setVisibility(View.GONE);
                mDropboxSettings.setVisibility(View.GONE);
                break;
        }

        // Listeners are attached after the panels are drawn and again on every redraw; before the
        // first redraw, clicks and toggles on these views are not handled.
        mSSIDTryBtn.setOnClickListener(this);
        mSyncOptionChangeBtn.setOnClickListener(this);
        mDropboxLinkBtn.setOnClickListener(this);
        mWifiAutoSyncToggle.setOnCheckedChangeListener(this);
        mDropboxAutoSyncToggle.setOnCheckedChangeListener(this);
    }
    /**
     * Draws the Wi-Fi panel and checks whether the sync server can be reached. It is called from
     * both showSyncSetting and wifiStateReceiver, so one network change can start a check while an
     * earlier one is still queued.
     */
    private void showWifiSettings() {
        mCurrentIcon.setImageResource(R.drawable.wi_fi);
        mWifiSettings.setVisibility(View.VISIBLE);
        mNoSyncOption.setVisibility(View.GONE);
        mCloudSettings.setVisibility(View.GONE);
        mDropboxSettings.setVisibility(View.GONE);

        // The autosync switch starts disabled and is enabled only by a positive reachability
        // result below; if the server fields are missing, it stays disabled.
        mWifiAutoSyncToggle.setTag(programmaticChangeTag);
        mWifiAutoSyncToggle.setEnabled(false);
        mWifiAutoSyncToggle.setTag(null);

        updateSsidName();

        // The checked state comes from the stored flag, and the tag keeps onCheckedChanged from
        // treating it as a user change.
        boolean isWifiAutoSync = BaroloApplication.getInstance().appSettings.isAutomaticWifiSync();
        mWifiAutoSyncToggle.setTag(programmaticChangeTag);
        mWifiAutoSyncToggle.setChecked(isWifiAutoSync);
        mWifiAutoSyncToggle.setTag(null);

        // The client name is this device's model string from Build.MODEL.
        String clientModel = android.os.Build.MODEL;
        mClientName.setText(clientModel);

        // Server details are shown only when the Parse user has all three fields, syncServerName,
        // syncIPAddresses and syncSSID; if any is missing, the unavailable panel is shown instead.
        if (ParseUser.getCurrentUser().has("syncServerName") && ParseUser.getCurrentUser().has("syncIPAddresses") && ParseUser.getCurrentUser().has("syncSSID")) {
            mServerUnavailable.setVisibility(View.GONE);
            mServerInfo.setVisibility(View.VISIBLE);

            String ssid = ParseUser.getCurrentUser().getString("syncSSID");
            // The IP and port come from Util, not directly from the user fields tested above, and
            // both are passed to the reachability check.
            final String ip = Util.getSyncIpAddress();
            String port = Integer.toString(Util.getSyncPort());
            String serverName = ParseUser.getCurrentUser().getString("syncServerName");

            mServerName.setText(serverName);
            mServerSSID.setText(ssid);
            mServerIp.setText(ip);

            // SERIAL_EXECUTOR runs these checks one at a time in the order they were submitted, so
            // when several redraws queue checks, the last result applied comes from the last check
            // submitted. A reachable server gives green text and an enabled switch; an unreachable
            // one gives yellow text and a disabled switch.
            new WifiConnectionCheck(new WifiConnectionCheck.ConnectionSyncCheckFinish() {
                @Override
                public final void onResult(boolean result) {
                    mConnectionStatus.setImageResource(result ? R.drawable.sync_connection_good : R.drawable.sync_connection_bad);
                    mServerIp.setTextColor(result ? getResources().getColor(R.color.greenColor) : getResources().getColor(R.color.otherYellowColor));
                    mServerSSID.setTextColor(result ? getResources().getColor(R.color.greenColor) : getResources().getColor(R.color.otherYellowColor));
                    if(mWifiAutoSyncToggle !=null)
                        mWifiAutoSyncToggle.setEnabled(result);
                }
            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ip, port);
        } else {
            // With no server recorded, the unavailable hint is shown and the status is marked bad
            // without running a check.
            mServerUnavailable.setVisibility(View.VISIBLE);
            mServerInfo.setVisibility(View.GONE);
            mConnectionStatus.setImageResource(R.drawable.sync_connection_bad);
            mServerIp.setTextColor(getResources().getColor(R.color.otherYellowColor));
            mServerSSID.setTextColor(getResources().getColor(R.color.otherYellowColor));
        }

    }
    /**
     * Asks for coarse location through Dexter, and both outcomes refresh the SSID text. A grant
     * hides the retry button and any rationale snackbar; a denial shows the retry button and a
     * snackbar that links to the app settings.
     */
    private void requestLocationPermission() {
        Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_COARSE_LOCATION).withListener(new PermissionListener() {
            @Override
            public final void onPermissionGranted(PermissionGrantedResponse response) {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                updateSsidName();
                mSSIDTryBtn.setVisibility(View.GONE);
            }

            @Override
            public final void onPermissionDenied(PermissionDeniedResponse response) {
                updateSsidName();
                mSSIDTryBtn.setVisibility(View.VISIBLE);

                // Stored in the field so a later grant, or the snackbar's own action, can dismiss
                // it.
                snackbar = Snackbar.make(mRoot, R.string.rationale_coarse_gps, Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                // Every dismissal, whether by timeout, swipe or the action, reads the SSID again.
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public final void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        updateSsidName();
                    }
                });
                snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The action opens the app settings and then dismisses the snackbar, which
                        // triggers the refresh in onDismissed.
                        Util.openAppSettings();
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }

            @Override
            public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // No custom rationale is shown before the system prompt, and the request continues
                // straight away.
                token.continuePermissionRequest();
            }
        }).check();
    }

    private void updateSsidName() {
        String ssidName = Util.getWifiSsid();
        if (ssidName.equals(getString(R.string.not_connected_str)) || ssidName.startsWith("<")) {
            mSSIDName.setTextColor(getResources().getColor(R.color.redColor));
        } else {
            mSSIDName.setTextColor(getResources().getColor(R.color.greenColor));
        }
        mSSIDName.setText(ssidName);
    }

    @Override
    public void onClick(View v) {
        // Handles the three clickable views wired in showSyncSetting: the mode picker, the Dropbox
        // link button and the SSID retry button.
        switch (v.getId()) {
            case R.id.sync_change_btn:
                // A non-paid account gets the pro-feature warning and no picker.
                if (!isPro) {
                    Util.showProFeatureWarning(this, Constants.Pro_Feature.sync, true);
                    return;
                }
                dialogBuilder = new AlertDialog.Builder(SettingsSyncActivity.this, R.style.AlertDialogCustom_Dark);
                inflater = getLayoutInflater();
                String[] items = getResources().getStringArray(R.array.sync_options);
                Constants.SYNC_SETTING currentSetting = BaroloApplication.getInstance().appSettings.getSyncSetting();
                // Index of the opening mode in R.array.sync_options: 0 is cloud, 1 is Wi-Fi, 2 is
                // Dropbox and 3 is NO_SYNC. The array must list the options in that order to match
                // the position switches below.
                int whichSelected = 3;
                switch (currentSetting) {
                    case CLOUD_SYNC:
                        whichSelected = 0;
                        break;
                    case WIFI_SYNC:
                        whichSelected = 1;
                        break;
                    case DROPBOX_SYNC:
                        whichSelected = 2;
                        break;
                }
                // Frozen copy of the opening index. Cancel and OK both rebuild the opening mode
                // from it, so it keeps the mode from when the picker was opened even after list
                // taps.
                final int checkedItem = whichSelected;
                View dialogView = inflater.inflate(R.layout.dialog_sync_picker, null);
                dialogBuilder.setView(dialogView);
                ListView listView = dialogView.findViewById(R.id.sync_options);
                listView.setDivider(null);
                final AlertDialog dialog = dialogBuilder.create();
                // These are custom views in the inflated layout, not the dialog's built-in
                // buttons, so each one dismisses the dialog itself.
                CustomAppCompatTextView cancelBtn = dialogView.findViewById(R.id.sync_cancel_btn);
                CustomAppCompatTextView okBtn = dialogView.findViewById(R.id.sync_ok_btn);

                // Single-choice rows, with the opening mode checked in advance.
                listView.setAdapter(new ArrayAdapter(SettingsSyncActivity.this, R.layout.simple_list_item_single_choice, items));
                listView.setItemChecked(checkedItem, true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each tap writes its mode to the settings at once, before OK, and any
                        // position other than 0 to 2 means NO_SYNC. Tapping Wi-Fi and then Dropbox
                        // leaves DROPBOX_SYNC stored.
                        Constants.SYNC_SETTING toSetting = Constants.SYNC_SETTING.NO_SYNC;
                        switch (position) {
                            case 0:
                                toSetting = Constants.SYNC_SETTING.CLOUD_SYNC;
                                break;
                            case 1:
                                toSetting = Constants.SYNC_SETTING.WIFI_SYNC;
                                break;
                            case 2:
                                toSetting = Constants.SYNC_SETTING.DROPBOX_SYNC;
                                break;
                        }
                        BaroloApplication.getInstance().appSettings.setSyncSetting(toSetting);
                    }
                });

                // Cancel undoes the list taps by writing back the mode from checkedItem, so the
                // stored setting is again the one from when the picker opened.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Constants.SYNC_SETTING toSetting = Constants.SYNC_SETTING.NO_SYNC;
                        switch (checkedItem) {
                            case 0:
                                toSetting = Constants.SYNC_SETTING.CLOUD_SYNC;
                                break;
                            case 1:
                                toSetting = Constants.SYNC_SETTING.WIFI_SYNC;
                                break;
                            case 2:
                                toSetting = Constants.SYNC_SETTING.DROPBOX_SYNC;
                                break;
                        }
                        BaroloApplication.getInstance().appSettings.setSyncSetting(toSetting);
                        dialog.dismiss();
                    }
                });
                // OK decides the transition from the opening mode to the stored one. Cloud to
                // Wi-Fi or Dropbox, Wi-Fi or Dropbox to cloud, and cloud to none each go through a
                // confirmation dialog whose Cancel restores the opening mode. Every other change,
                // including none to any mode, is applied directly, and an unchanged mode does
                // nothing.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // the setting selected when the picker was opened
                        Constants.SYNC_SETTING previousSetting = Constants.SYNC_SETTING.NO_SYNC;
                        switch (checkedItem) {
                            case 0:
                                previousSetting = Constants.SYNC_SETTING.CLOUD_SYNC;
                                break;
                            case 1:
                                previousSetting = Constants.SYNC_SETTING.WIFI_SYNC;
                                break;
                            case 2:
                                previousSetting = Constants.SYNC_SETTING.DROPBOX_SYNC;
                                break;
                        }
                        // the list click already stored the newly picked setting
                        Constants.SYNC_SETTING toSetting = BaroloApplication.getInstance().appSettings.getSyncSetting();
                        // While a cloud clear is pending, none of the transition steps below run.
                        if (!cloudClearPending) {
                            LogUtil.logDebug(previousSetting.toString() + "==>" + toSetting.toString());
                            if (previousSetting != toSetting) {
                                // Example: with CLOUD_SYNC open (checkedItem 0), a tap on Wi-Fi
                                // gives previous CLOUD_SYNC and new WIFI_SYNC, so this branch
                                // shows cloudToWifiDialog.
                                if (previousSetting == Constants.SYNC_SETTING.CLOUD_SYNC && toSetting != Constants.SYNC_SETTING.NO_SYNC) {
                                    // from cloud to Wi-Fi or Dropbox
                                    if (toSetting == Constants.SYNC_SETTING.WIFI_SYNC) {
                                        if (cloudToWifiDialog == null) {
                                            cloudToWifiDialog = Util.createAlertDialog(SettingsSyncActivity.this,
                                                    getString(R.string.wifi_cloud_title),
                                                    getString(R.string.wifi_cloud_body),
                                                    getString(R.string.ok_str),
                                                    getString(R.string.cancel_str),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Confirming switches to Wi-Fi. It stores the mode,
                                                            // turns on and schedules Wi-Fi autosync, asks
                                                            // SyncService to clear the cloud data and shows a
                                                            // loading dialog that clearCloudReceiver hides. The
                                                            // redraw comes before the date updates and clears.
                                                            CloudUser.setSyncSetting(Constants.SYNC_SETTING.WIFI_SYNC, false);
                                                            BaroloApplication.getInstance().appSettings.setAutomaticWifiSync(true);
                                                            Util.scheduleSync(Constants.SYNC_SETTING.WIFI_SYNC, true);
                                                            Intent syncService = new Intent(SettingsSyncActivity.this, SyncService.class);
                                                            syncService.putExtra("_type", "CLEAR_CLOUD");
                                                            SyncService.startSync(SettingsSyncActivity.this, syncService);
                                                            progressDialog = Util.showLoading(SettingsSyncActivity.this, getString(R.string.please_wait));
                                                            dialog.dismiss();
                                                            showSyncSetting(Constants.SYNC_SETTING.WIFI_SYNC);
                                                            Util.updateLocalChangeDates();
                                                            Util.clearLastCloudUpdateDate();
                                                            Util.clearLastDropboxSyncDate();
                                                            cloudClearPending = false;
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Declining writes CLOUD_SYNC back to undo the list
                                                            // tap. The panel still shows cloud, because nothing
                                                            // was redrawn after the tap.
                                                            BaroloApplication.getInstance().appSettings.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
                                                            dialog.dismiss();
                                                        }
                                                    },
                                                    true, false
                                            );
                                            // The dialog cannot be cancelled, so Back or an
                                            // outside touch cannot close it without either
                                            // applying or restoring the mode; the same holds for
                                            // the other confirmations.
                                            cloudToWifiDialog.setCanceledOnTouchOutside(false);
                                            cloudToWifiDialog.setCancelable(false);
                                        }
                                        cloudToWifiDialog.show();
                                    } else if (toSetting == Constants.SYNC_SETTING.DROPBOX_SYNC) {
                                        if (cloudToDropboxDialog == null) {
                                            // Same steps as the Wi-Fi case, with Dropbox as the
                                            // target; the body text is shared with it.
                                            cloudToDropboxDialog = Util.createAlertDialog(SettingsSyncActivity.this,
                                                    getString(R.string.dp_cloud_title),
                                                    getString(R.string.wifi_cloud_body),
                                                    getString(R.string.ok_str),
                                                    getString(R.string.cancel_str),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            CloudUser.setSyncSetting(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
                                                            BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(true);
                                                            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, true);
                                                            Intent syncService = new Intent(SettingsSyncActivity.this, SyncService.class);
                                                            syncService.putExtra("_type", "CLEAR_CLOUD");
                                                            SyncService.startSync(SettingsSyncActivity.this, syncService);
                                                            progressDialog = Util.showLoading(SettingsSyncActivity.this, getString(R.string.please_wait));
                                                            dialog.dismiss();
                                                            showSyncSetting(Constants.SYNC_SETTING.DROPBOX_SYNC);
                                                            Util.updateLocalChangeDates();
                                                            Util.clearLastCloudUpdateDate();
                                                            Util.clearLastDropboxSyncDate();
                                                            cloudClearPending = false;
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Declining writes CLOUD_SYNC back to undo the list
                                                            // tap.
                                                            BaroloApplication.getInstance().appSettings.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
                                                            dialog.dismiss();
                                                        }
                                                    },
                                                    true, false
                                            );
                                            cloudToDropboxDialog.setCanceledOnTouchOutside(false);
                                            cloudToDropboxDialog.setCancelable(false);
                                        }
                                        cloudToDropboxDialog.show();
                                    }
                                } else if (previousSetting != Constants.SYNC_SETTING.NO_SYNC && toSetting == Constants.SYNC_SETTING.CLOUD_SYNC) {
                                    // from Wi-Fi or Dropbox to cloud
                                    if (previousSetting == Constants.SYNC_SETTING.WIFI_SYNC) {
                                        // This branch handles entering cloud from Wi-Fi or
                                        // Dropbox. NO_SYNC as the opening mode is excluded from
                                        // it, so none to cloud falls through to the direct path
                                        // further down.
                                        if (cloudSwitchFromWifiDialog == null) {
                                            cloudSwitchFromWifiDialog = Util.createAlertDialog(SettingsSyncActivity.this,
                                                    getString(R.string.sync_wifi_cloud_title),
                                                    getString(R.string.sync_wifi_cloud_desc),
                                                    getString(R.string.ok_str),
                                                    getString(R.string.cancel_str),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Confirming stores CLOUD_SYNC, clears the Wi-Fi and
                                                            // Dropbox sync dates and starts a sync at once; the
                                                            // redraw for cloud then cancels the syncs of the
                                                            // other modes.
                                                            CloudUser.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC, false);
                                                            dialog.dismiss();
                                                            Util.clearLastWifiSyncDate();
                                                            Util.clearLastDropboxSyncDate();
                                                            cloudClearPending = false;
                                                            Util.startSync(SettingsSyncActivity.this, false, false);
                                                            showSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Declining writes WIFI_SYNC back to undo the list
                                                            // tap.
                                                            BaroloApplication.getInstance().appSettings.setSyncSetting(Constants.SYNC_SETTING.WIFI_SYNC);
                                                            dialog.dismiss();
                                                        }
                                                    }, true, false);
                                            cloudSwitchFromWifiDialog.setCanceledOnTouchOutside(false);
                                            cloudSwitchFromWifiDialog.setCancelable(false);
                                        }
                                        cloudSwitchFromWifiDialog.show();
                                    } else if (previousSetting == Constants.SYNC_SETTING.DROPBOX_SYNC) {
                                        if (cloudSwitchFromDropboxDialog == null) {
                                            cloudSwitchFromDropboxDialog = Util.createAlertDialog(SettingsSyncActivity.this,
                                                    getString(R.string.sync_wifi_cloud_title),
                                                    getString(R.string.sync_dp_cloud_desc),
                                                    getString(R.string.ok_str),
                                                    getString(R.string.cancel_str),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Same steps as the switch from Wi-Fi, followed by
                                                            // unlinking Dropbox on a background thread.
                                                            CloudUser.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC, false);
                                                            dialog.dismiss();
                                                            Util.clearLastWifiSyncDate();
                                                            Util.clearLastDropboxSyncDate();
                                                            cloudClearPending = false;
                                                            Util.startSync(SettingsSyncActivity.this, false, false);
                                                            showSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
                                                            unlinkDropbox();
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Declining writes DROPBOX_SYNC back to undo the
                                                            // list tap.
                                                            BaroloApplication.getInstance().appSettings.setSyncSetting(Constants.SYNC_SETTING.DROPBOX_SYNC);
                                                            dialog.dismiss();
                                                        }
                                                    }, true, false);
                                            cloudSwitchFromDropboxDialog.setCanceledOnTouchOutside(false);
                                            cloudSwitchFromDropboxDialog.setCancelable(false);
                                        }
                                        cloudSwitchFromDropboxDialog.show();
                                    }
                                } else {
                                    // Reached by cloud to none, or by changes among none, Wi-Fi
                                    // and Dropbox. Only cloud to none asks first, because its OK
                                    // sends the CLEAR_CLOUD request.
                                    if (previousSetting == Constants.SYNC_SETTING.CLOUD_SYNC) {
                                        if (syncOffWarningDialog == null) {
                                            syncOffWarningDialog = Util.createAlertDialog(SettingsSyncActivity.this,
                                                    getString(R.string.sync_off_warning_title),
                                                    getString(R.string.sync_off_warning_desc),
                                                    getString(R.string.ok_str),
                                                    getString(R.string.cancel_str),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Marks the clear as pending before sending it;
                                                            // clearCloudReceiver resets the flag when
                                                            // CLEAR_CLOUD arrives.
                                                            cloudClearPending = true;
                                                            CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
                                                            Intent syncService = new Intent(SettingsSyncActivity.this, SyncService.class);
                                                            syncService.putExtra("_type", "CLEAR_CLOUD");
                                                            SyncService.startSync(SettingsSyncActivity.this, syncService);
                                                            progressDialog = Util.showLoading(SettingsSyncActivity.this, getString(R.string.please_wait));

                                                            dialog.dismiss();
                                                            // Draws the empty panel and clears all three
                                                            // last-sync dates.
                                                            showSyncSetting(Constants.SYNC_SETTING.NO_SYNC);
                                                            Util.clearLastWifiSyncDate();
                                                            Util.clearLastDropboxSyncDate();
                                                            Util.clearLastCloudUpdateDate();
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // Declining writes CLOUD_SYNC back to undo the list
                                                            // tap.
                                                            BaroloApplication.getInstance().appSettings.setSyncSetting(Constants.SYNC_SETTING.CLOUD_SYNC);
                                                            dialog.dismiss();
                                                        }
                                                    },
                                                    true, false);
                                            syncOffWarningDialog.setCanceledOnTouchOutside(false);
                                            syncOffWarningDialog.setCancelable(false);
                                        }
                                        syncOffWarningDialog.show();
                                    } else {
                                        // Direct path with no confirmation. Example: opening
                                        // WIFI_SYNC and tapping Dropbox stores DROPBOX_SYNC
                                        // through CloudUser, cancels all syncs, turns on and
                                        // schedules Dropbox autosync and redraws; nothing is
                                        // unlinked, because the previous mode was Wi-Fi. Going
                                        // from NO_SYNC to CLOUD_SYNC starts a sync instead.
                                        CloudUser.setSyncSetting(toSetting, false);
                                        // All syncs are cancelled before the new mode's own
                                        // schedule is set, so no sync of the old mode stays
                                        // queued.
                                        Util.cancelAllSyncs();
                                        if (toSetting == Constants.SYNC_SETTING.WIFI_SYNC) {
                                            BaroloApplication.getInstance().appSettings.setAutomaticWifiSync(true);
                                            Util.scheduleSync(Constants.SYNC_SETTING.WIFI_SYNC, true);
                                        } else if (toSetting == Constants.SYNC_SETTING.DROPBOX_SYNC) {
                                            BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(true);
                                            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, true);
                                        } else if (toSetting == Constants.SYNC_SETTING.CLOUD_SYNC) {
                                            Util.startSync(SettingsSyncActivity.this, false, false);
                                        }
                                        // The redraw reads the stored mode again instead of using
                                        // toSetting directly.
                                        refreshSyncSetting();
                                        // Leaving Dropbox for Wi-Fi or none also unlinks the
                                        // account.
                                        if (previousSetting == Constants.SYNC_SETTING.DROPBOX_SYNC)
                                            unlinkDropbox();
                                    }
                                }
                            }
                        }
                        // The picker closes in every case; a confirmation dialog opened above it
                        // stays on screen and carries the decision.
                        dialog.dismiss();
                    }
                });
                // The picker can close only through Cancel or OK, so each time it opens, the
                // stored mode is either restored by Cancel or passed through OK.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                optionsDialog = dialog;
                optionsDialog.show();
                break;
            case R.id.dropbox_link_btn:
                // When not linked, this starts Dropbox authentication and turns autosync on ahead
                // of time; the returned token is picked up in onResume from AuthActivity.result.
                // When linked, it unlinks in the background and turns autosync off.
                if (!Dropbox.getInstance().isLinked()) {
                    Dropbox.getInstance().startAuthentication(this);
                    (BaroloApplication.getInstance().appSettings).setAutomaticDropboxSync(true);
                } else {
                    // The unlink, the settings changes and the Dropbox sync cancel run off the
                    // main thread; the view updates go back through runOnUiThread and View.post.
                    mDropboxLinkBtn.showProgress();
                    (new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            Dropbox.getInstance().unlink();
                            BaroloApplication.getInstance().appSettings.setDpAccountEmail("");
                            BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(false);
                            Util.cancelSync(Constants.SYNC_SETTING.DROPBOX_SYNC);
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    mDropboxLinkBtn.setText(R.string.link_dropbox_account);
                                    mDropboxSettingsContainer.setVisibility(View.GONE);
                                }
                            });
                            mDropboxLinkBtn.post(new Runnable() {
                                @Override
                                public final void run() {
                                    mDropboxLinkBtn.hideProgress();
                                }
                            });
                        }
                    })).start();
                }
                break;
            // After a denial, the retry button asks for location again.
            case R.id.fetch_ssid:
                requestLocationPermission();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Code that calls setChecked sets the tag to programmaticChangeTag first and clears it
        // afterwards, so a non-null tag marks a change made by code. Returning here keeps those
        // refreshes from rewriting the stored preference or from scheduling and cancelling syncs.
        if (buttonView.getTag() != null)
            return;
        // A user toggle stores the flag and schedules or cancels that mode's sync at once.
        // Example: switching Wi-Fi autosync off stores false and cancels WIFI_SYNC, and switching
        // Dropbox autosync on stores true and schedules DROPBOX_SYNC.
        switch (buttonView.getId()) {
            case R.id.sync_settings_wifi_autosync_toggle:
                (BaroloApplication.getInstance().appSettings).setAutomaticWifiSync(isChecked);
                if (isChecked) {
                    Util.scheduleSync(Constants.SYNC_SETTING.WIFI_SYNC, true);
                } else {
                    Util.cancelSync(Constants.SYNC_SETTING.WIFI_SYNC);
                }
                break;
            case R.id.sync_settings_dropbox_autosync_toggle:
                (BaroloApplication.getInstance().appSettings).setAutomaticDropboxSync(isChecked);
                if (isChecked) {
                    Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, true);
                } else {
                    Util.cancelSync(Constants.SYNC_SETTING.DROPBOX_SYNC);
                }
                break;
        }
    }
}
