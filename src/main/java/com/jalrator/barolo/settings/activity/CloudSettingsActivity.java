/*
 * Screen that lets a signed-in user turn cloud sync on or off, and upgrade to a paid account
 * through in-app billing. The sync switch is the hub: user toggles reach onCheckedChanged, which
 * either offers the upgrade dialog or, for other account types, enables sync at once or asks
 * through syncOffDialog before cloud data is cleared. The dialog and billing listeners in this
 * package call back into its package-private fields and into updateSyncSwitch and refreshState.
 * Changes made by code are marked with a view tag so they skip the toggle logic, and clearingCloud
 * blocks Back until the clear result arrives.
 */
package com.jalrator.barolo.settings.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.premium.IabBroadcastReceiver;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.parse.GetCallback;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;

import net.hockeyapp.android.metrics.MetricsManager;

public class CloudSettingsActivity extends BuyActivity
        implements View.OnClickListener, SwitchCompat.OnCheckedChangeListener,
        IabBroadcastReceiver.IabBroadcastListener {

    final static String TAG = CloudSettingsActivity.class.getSimpleName();

    /**
     * True from when ClearCloudListener sends the clear request until clearCloudReceiver gets the
     * CLEAR_CLOUD broadcast; while true, onBackPressed ignores Back.
     */
    boolean clearingCloud = false;

    private AlertDialog upgradeDialog;
    /**
     * Package-private so ClearCloudListener can dismiss it and clearCloudReceiver can close it
     * once the clear finishes.
     */
    AlertDialog syncOffDialog;
    /**
     * Set to null in onDestroy; the billing callbacks test for null to skip their work once the
     * activity is gone.
     */
    IabHelper iabHelper;
    IabBroadcastReceiver iabBroadcastReceiver;

    /**
     * Assigned by ClearCloudListener and hidden by clearCloudReceiver.
     */
    ProgressDialog progressDialog;

    /**
     * Used by ConsumeFinishedListener for the stored purchase date: year-month-day, a literal T,
     * hours.minutes.seconds joined by dots, then the zone offset in a form such as +0100.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ", BaroloApplication.getLocale());

    @Bind(R.id.cloud_settings_root)
    CoordinatorLayout mRoot;

    @Bind(R.id.toolbar)
    Toolbar toolbar;

    @Bind(R.id.cloud_settings_active)
    SwitchCompat mActiveSwitch;

    @Bind(R.id.cloud_settings_more)
    AppCompatTextView mMoreInfoLink;

    @Bind(R.id.cloud_settings_username)
    AppCompatTextView mUsername;

    /**
     * Starts from the stored setting and is replaced by Util.getAccountType() on each
     * refreshState; onCheckedChanged branches on it.
     */
    private Constants.ACCOUNT_TYPE accountType = BaroloApplication.getInstance().appSettings.getAccountType();

    /**
     * Registered in onCreate for the CLEAR_CLOUD action, the answer to the CLEAR_CLOUD request
     * that ClearCloudListener sends to SyncService.
     */
    private BroadcastReceiver clearCloudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CLEAR_CLOUD")) {
                Util.hideLoading(progressDialog);
                Snackbar.make(mRoot, R.string.cloud_data_removed, Snackbar.LENGTH_LONG).show();
                clearingCloud = false;
            }
            // The warning dialog is closed here too, in case it is still showing when the result
            // comes back.
            if (syncOffDialog != null && syncOffDialog.isShowing()) {
                syncOffDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Without a current user nothing else can work, since the screen reads and fetches that
        // user; super.onCreate is still called before finish, as Android requires.
        if (ParseUser.getCurrentUser() == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // setContentView must come before ButterKnife.bind, whose required lookups fail if the
        // views are not yet in the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_settings);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.cloud_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mActiveSwitch.setOnCheckedChangeListener(this);
        mMoreInfoLink.setOnClickListener(this);

        // dialog offering an upgrade to premium when sync is not available for the account
        upgradeDialog = Util.createAlertDialog(this, getString(R.string.license_bs_title), getString(R.string.cloud_settings_content_str),
                getString(R.string.upgrade_now_str), getString(R.string.cancel_str),
                new UpgradeClickListener(this), new CancelSyncListener(this),
                true, false);
        // Both dialogs can only be closed by their buttons, so every exit runs a listener that
        // sets the switch back to a consistent state.
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.setCancelable(false);

        syncOffDialog = Util.createAlertDialog(this, getString(R.string.sync_off_warning_title), getString(R.string.sync_off_warning_desc),
                getString(R.string.disable_str), getString(R.string.cancel_str),
                new ClearCloudListener(this), new KeepSyncListener(this),
                true, false);
        syncOffDialog.setCanceledOnTouchOutside(false);
        syncOffDialog.setCancelable(false);

        // setup billing
        iabHelper = new IabHelper(this, Util.getPublicKey());
        // Setup finishes asynchronously; IabSetupListener then registers the purchases-updated
        // receiver.
        iabHelper.startSetup(new IabSetupListener(this));

        registerReceiver(clearCloudReceiver, new IntentFilter("CLEAR_CLOUD"));
    }

    /**
     * Refreshes the current user from the server
     */
    void fetchCurrentUser(GetCallback getCallback) {
        // With no callback, the server's syncWithCloud value is copied into local settings and the
        // screen refreshed, and a failed fetch leaves the screen as it was; with a callback, the
        // caller handles the result, as ConsumeFinishedListener does.
        if (getCallback == null) {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback() {
                @Override
                public void done(Object object, Throwable e) {
                    if (e == null) {
                        boolean syncWithCloud = ParseUser.getCurrentUser().getBoolean("syncWithCloud");
                        BaroloApplication.getInstance().appSettings.setSyncWithCloud(syncWithCloud);
                        // refresh state without checking subscription
                        refreshState(false);
                    }
                }
            });
        } else {
            ParseUser.getCurrentUser().fetchInBackground(getCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh account data on resume
        if (Util.isNetworkConnected((Context) this)) {
            fetchCurrentUser(null);
        } else {
            refreshState(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Calls {@link SwitchCompat#setChecked(boolean)} and sets tags accordingly
     */
    void updateSyncSwitch(boolean enableSync) {
        // setChecked calls onCheckedChanged synchronously when the state changes, so the tag is
        // set only around that call and makes the listener return; clearing it at once lets real
        // taps through. The metric is sent on every call, even when the state did not change.
        mActiveSwitch.setTag("CODE");
        mActiveSwitch.setChecked(enableSync);
        mActiveSwitch.setTag(null);
        MetricsManager.trackEvent(enableSync ? "SettingsCloudSyncEnabled" : "SettingsCloudSyncDisabled");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean changeState) {
        if (compoundButton.getTag() != null) return; // changed from code, not by the user

        // FREE and SINGLE_DEVICE behave alike: turning sync on is undone at once and the upgrade
        // dialog offered, and turning it off needs no action. Any other type is treated as
        // multi-device.
        switch (accountType) {
            case FREE:
                if (changeState) {
                    updateSyncSwitch(false);
                    upgradeDialog.show();
                }
                break;
            case SINGLE_DEVICE:
                if (changeState) {
                    updateSyncSwitch(false);
                    upgradeDialog.show();
                }
                break;
            default: // multi device
                // Turning sync off is not applied here: syncOffDialog decides, with
                // ClearCloudListener clearing cloud data or KeepSyncListener putting the switch
                // back on.
                if (!changeState) {
                    syncOffDialog.show();
                } else {
                    // enable syncing
                    BaroloApplication.getInstance().appSettings.setSyncWithCloud(true);
                    Util.setSyncEnabled(true);
                    Snackbar.make(mRoot, R.string.sync_on_msg, Snackbar.LENGTH_LONG).show();

                    // sync on and upload previous data
                    Util.startSync(this);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cloud_settings_more:
                Intent openIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.cloud_settings_more_info_link)));

                // The link is opened only if some app can handle it, since startActivity would
                // throw ActivityNotFoundException otherwise.
                if (Util.isIntentHandled(this, openIntent)) {
                    startActivity(openIntent);
                } else {
                    Toast.makeText(this, R.string.err_no_browser, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Updates fields according to new user status. For a paid account, sync is
     * turned on if checkSubs = true, otherwise the stored setting is used
     */
    final void refreshState(boolean checkSubs) {
        // Account type is re-read so later toggles use the current value. Example: a multi-device
        // account with checkSubs false and stored sync false leaves the switch off; the same
        // account with checkSubs true turns sync on and stores that.
        accountType = Util.getAccountType();
        mUsername.setText(ParseUser.getCurrentUser().getUsername());

        // A free account has its stored sync flag forced off as well, not just the switch.
        if (accountType == Constants.ACCOUNT_TYPE.FREE) {
            // free account: sync off
            BaroloApplication.getInstance().appSettings.setSyncWithCloud(false);
            Util.setSyncEnabled(false);
            updateSyncSwitch(false);
        } else {
            // has a subscription
            if (checkSubs) {
                // enable sync
                BaroloApplication.getInstance().appSettings.setSyncWithCloud(true);
                Util.setSyncEnabled(true);
                updateSyncSwitch(true);
            } else {
                boolean prevSync = BaroloApplication.getInstance().appSettings.isSyncWithCloud();
                Util.setSyncEnabled(prevSync);
                updateSyncSwitch(prevSync);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If onCreate returned early the receiver was never registered and unregisterReceiver
        // throws; that exception is swallowed here.
        try {
            if (clearCloudReceiver != null)
                unregisterReceiver(clearCloudReceiver);
        } catch (Exception e) {
        }

        if (iabHelper != null) {
            try {
                if (iabBroadcastReceiver != null) {
                    unregisterReceiver(iabBroadcastReceiver);
                }
                iabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // iabHelper is nulled even if dispose throws, so billing callbacks still pending
                // see null and stop.
                iabHelper = null;
            }
        }
    }

    final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult iabResult, final Purchase purchase) {
            // Null after onDestroy; the result is then dropped.
            if (iabHelper == null)
                return;

            // A successful purchase is consumed before the account is upgraded, and
            // ConsumeFinishedListener carries on from there; if another billing operation is
            // running, consumeAsync throws and the purchase is not consumed by this call.
            if (iabResult.isSuccess()) {
                if (iabHelper != null) {
                    try {
                        iabHelper.consumeAsync(purchase, new ConsumeFinishedListener(CloudSettingsActivity.this, purchase));
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // handle error
                if (iabResult.isFailure()) {
                    LogUtil.logError();
                    Toast.makeText(CloudSettingsActivity.this,
                            getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // disabled while clearing
        if (!clearingCloud) {
            super.onBackPressed();
        }
    }

    /**
     * Shows a dialog notifying that subscriptions are not available
     */
    @Override
    public final void showSubscriptionUnavailable() {
        Util.createAlertDialog(this, getString(R.string.subs_unavailable_title),
                getString(R.string.subs_unavailable_desc), getString(R.string.ok_str),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                },
                null,
                true, false).show();
    }

    /**
     * Launches a purchase according to <code>accountType</code>
     */
    @Override
    public final void launchPurchase(Constants.ACCOUNT_TYPE accountType) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        // the username is passed as the purchase payload
        String payload = currentUser.getUsername();

        // Example: MULTI_DEVICE selects all_platforms, while FREE, SINGLE_DEVICE or any other
        // value keeps single_platform; ConsumeFinishedListener maps the sku back to an account
        // type by the same rule. The accountType parameter hides the field of that name.
        String subsItem = "single_platform";
        if (accountType == Constants.ACCOUNT_TYPE.MULTI_DEVICE) {
            subsItem = "all_platforms";
        }

        if (iabHelper != null) {
            try {
                // flagEndAsync runs first so launchPurchaseFlow does not treat an earlier
                // operation as still running; if one is, the exception is only logged and no
                // purchase starts.
                iabHelper.flagEndAsync();
                iabHelper.launchPurchaseFlow(this, subsItem, purchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // there's already an operation in progress now
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the billing helper only while it exists.
        if (iabHelper == null) return;

        // handleActivityResult returns false for requests that are not its purchase flow, and
        // those go to the superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
