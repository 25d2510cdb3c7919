/*
 * Shows the signed-in Parse user's username and account type (free, trial or pro), lets the user
 * change the username, which also becomes the email, and runs an in-app billing purchase to
 * upgrade. onCreate binds views, caches labels and starts IabHelper setup, which registers a
 * purchases-updated receiver once ready. onResume refetches the user when online and then redraws
 * the account type. A purchase started in purchase() returns through onActivityResult to the
 * helper, then to purchaseFinishedListener, which consumes the item, marks the user paid on the
 * server and redraws. onDestroy disposes the helper and sets it to null, and the billing callbacks
 * check for null so they stop after teardown.
 */
package com.jalrator.barolo.settings.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;
import com.jalrator.barolo.util.premium.IabBroadcastReceiver;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONObject;

/**
 * Overrides purchase and restorePurchases from BuyActivity, handles clicks for the three bound
 * buttons, and receives purchases-updated broadcasts as the IabBroadcastListener.
 */
public class AccountSettingsActivity extends BuyActivity implements View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {

    static final String TAG = AccountSettingsActivity.class.getSimpleName();
    /**
     * Shared by reading trialStartDate and writing purchasedDate, so both use one text form: date,
     * a literal T, then hour, minute and second separated by dots, and a numeric zone offset from
     * Z.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.account_settings_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.account_settings_username_container)
    LinearLayout mUsernameContainer;
    @BindView(R.id.account_settings_account_type_container)
    LinearLayout mTypeContainer;
    @BindView(R.id.edit_username_btn)
    AppCompatImageView mEditUsernameBtn;
    @BindView(R.id.account_settings_username)
    AppCompatTextView mUsername;
    @BindView(R.id.account_settings_account_type)
    AppCompatTextView mType;
    @BindView(R.id.account_settings_upgrade_btn)
    CustomAppCompatButton mUpgradeBtn;
    @BindView(R.id.qr_action_btn)
    CustomAppCompatTextView mQRBtn;
    @BindView(R.id.upgrade_sub_container)
    LinearLayout mUpgradeContainer;

    /**
     * Filled once in onCreate; proLabel is a format string that takes the license name as its
     * argument.
     */
    private String freeLabel, trialLabel, proLabel;
    /**
     * Built on the first tap of the edit button and then kept, so later taps re-show the same
     * dialog.
     */
    private AlertDialog usernameDialog = null;
    /**
     * Written by the username dialog's text watcher and read by its OK button; it lives on the
     * activity, so it keeps its value between openings of the cached dialog.
     */
    boolean emailValid = false;

    /**
     * Null before onCreate and after onDestroy; the setup, purchase and activity-result callbacks
     * all test for null before using it.
     */
    IabHelper iabHelper;
    /**
     * Assigned only when billing setup succeeds and the helper is still alive; onDestroy
     * unregisters it.
     */
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Holds CURRENT_USERNAME, which the rename flow reads and overwrites.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.acount_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mUpgradeBtn.setOnClickListener(this);
        mQRBtn.setOnClickListener(this);
        mEditUsernameBtn.setOnClickListener(this);

        // string cache
        freeLabel = getString(R.string.free_str);
        trialLabel = getString(R.string.trial_str);
        proLabel = getString(R.string.pro_license);

        // The username is shown at once from the cached user; the account type is drawn later, in
        // onResume.
        refreshUsername();

        // create our IAB helper
        iabHelper = new IabHelper(AccountSettingsActivity.this,
                Util.getPublicKey());
        // start setup; the specified listener is called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    LogUtil.logVerbose(result.message);
                    return;
                }
                // have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;
                broadcastReceiver = new IabBroadcastReceiver(AccountSettingsActivity.this);
                // Google Play sends this action when purchases change outside the app; the
                // receiver forwards it to this activity as its listener.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);
            }
        });

        // shared preferences
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Requires a logged-in user, since getCurrentUser() is dereferenced directly.
     */
    final void refreshUsername() {
        mUsername.setText(ParseUser.getCurrentUser().getUsername());
    }

    /**
     * Fetches the current account to refresh the username and account type
     *
     * @param insideCallback callback to run after the fetch, or null to refresh the account type
     */
    private void fetchCurrentUser(GetCallback insideCallback) {
        if (insideCallback != null) { // check to see if we need to provide an inside callback
            ParseUser.getCurrentUser().fetchInBackground(insideCallback);
        } else { // if not, refresh the interface inside a callback
            // On success redraws the account type from the refreshed user; on failure hands the
            // error and the current sync setting to the shared Parse error handler.
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException t) {
                    ParseException e = (ParseException) t;
                    if (e == null) {
                        refreshAccountType();
                    } else {
                        Util.handleParseError(AccountSettingsActivity.this, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
                    }
                }
            });
        }
    }

    final void refreshAccountType() {
        // build flavor check; it has no effect on the account type
        "play".equals("beta");
        // Picks one of three displays: free, trial with a day count, or anything else treated as
        // pro.
        Constants.ACCOUNT_TYPE type = Util.getAccountType();

        if (type == Constants.ACCOUNT_TYPE.FREE) {
            showFreeAccount();

            // set sync settings to be no sync
            CloudUser.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC, false);
        } else if (type == Constants.ACCOUNT_TYPE.TRIAL) {
            String dateStartStr = ParseUser.getCurrentUser().getString("trialStartDate");
            try {
                Date dateStart = DATE_FORMAT.parse(dateStartStr);
                // The trial lasts a fixed 30 days: if daysBetween returns 12, the label shows 18
                // through the days_remaining format.
                int daysRemaining = 30 - Util.daysBetween(dateStart, new Date());

                mUpgradeContainer.setVisibility(View.VISIBLE);
                mUpgradeBtn.setVisibility(View.VISIBLE);
                mType.setText(trialLabel + " - " + String.format(getString(R.string.days_remaining), daysRemaining));
            } catch (java.text.ParseException e) {
                e.printStackTrace();
                showFreeAccount();
            }
        } else { // PRO
            mUpgradeBtn.setVisibility(View.GONE);
            mUpgradeContainer.setVisibility(View.GONE);

            // A paidLevel with no license name shows the free label, even though the upgrade
            // controls are hidden.
            String licenseName = getLicenseName();
            mType.setText(licenseName != null ? String.format(proLabel, licenseName) : freeLabel);
        }
    }

    /**
     * Maps paidLevel to a license name: 1 or 2 give an empty string, so proLabel is formatted with
     * nothing inserted; 100 to 103 give entries 0 to 3 of pro_licences; any other value, including
     * 0, which Parse's getInt returns when the field is absent, gives null, meaning no license.
     */
    private String getLicenseName() {
        int licenseNumber = ParseUser.getCurrentUser().getInt("paidLevel");
        switch (licenseNumber) {
            case 1:
            case 2:
                return "";
            default:
                switch (licenseNumber) {
                    case 100:
                        return getResources().getStringArray(R.array.pro_licences)[0];
                    case 101:
                        return getResources().getStringArray(R.array.pro_licences)[1];
                    case 102:
                        return getResources().getStringArray(R.array.pro_licences)[2];
                    case 103:
                        return getResources().getStringArray(R.array.pro_licences)[3];
                    default:
                        return null;
                }
        }
    }

    /**
     * Shows the upgrade controls, but the type text still shows a pro label if paidLevel maps to a
     * license name.
     */
    private void showFreeAccount() {
        mUpgradeContainer.setVisibility(View.VISIBLE);
        mUpgradeBtn.setVisibility(View.VISIBLE);
        String licenseName = getLicenseName();
        mType.setText(licenseName == null ? freeLabel : String.format(proLabel, licenseName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, before the account refresh.
        Util.clearKeyDirectory();
        // When offline, the type is redrawn from the locally cached user fields, with no server
        // fetch.
        if (Util.isNetworkConnected(this)) {
            fetchCurrentUser(null);
        } else {
            refreshAccountType();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_username_btn) {
            if (usernameDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this, R.style.AlertDialogCustom_Dark);
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_username, null);
                builder.setView(dialogView);

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // The dialog can't be dismissed by back or an outside tap, so only Cancel or a
                // successful save closes it.
                dialog.setCancelable(false);

                final CustomAppCompatTextView cancelBtn = (CustomAppCompatTextView) dialogView.findViewById(R.id.change_username_cancel_btn);
                final CustomAppCompatTextView okBtn = (CustomAppCompatTextView) dialogView.findViewById(R.id.change_username_ok_btn);

                final TextInputEditText text = (TextInputEditText) dialogView.findViewById(R.id.change_username_text);
                final TextInputLayout layout = (TextInputLayout) dialogView.findViewById(R.id.change_username_text_container);
                // The prefill runs before the watcher is attached, so it does not set emailValid;
                // with emailValid still false, OK shakes the field until the user edits the text.
                text.setText(ParseUser.getCurrentUser().getUsername());

                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit revalidates the whole text as an email and shows or clears
                        // the error under the field.
                        if (!ValidatorFactory.isValidEmail(s)) {
                            layout.setError(getString(R.string.err_invalid_email));
                            emailValid = false;
                        } else {
                            emailValid = true;
                            layout.setErrorEnabled(false);
                            layout.setError(null);
                        }
                    }
                };
                text.addTextChangedListener(textWatcher);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lowercased before both the duplicate check and the save, so the stored
                        // username and email are lowercase.
                        final String username = text.getText().toString().toLowerCase();
                        if (!emailValid) {
                            text.requestFocus();
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(text);
                        } else {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("username", username); // the potential username
                            // The server checks whether the name is taken; its reply is handled as
                            // a JSON string with a boolean duplicate field.
                            ParseCloud.callFunctionInBackground("checkDuplicateUsername", data, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                    String response = (String) object;
                                    if (e == null) {
                                        // A reply that is not valid JSON, or that lacks the
                                        // duplicate field, ends in the bad-response toast and
                                        // leaves the dialog open.
                                        try {
                                            JSONObject obj = new JSONObject(response);
                                            boolean duplicate = obj.getBoolean("duplicate");

                                            if (duplicate) {
                                                layout.setError(getString(R.string.err_duplicate_email));
                                                text.requestFocus();
                                                YoYo.with(Techniques.Shake)
                                                        .duration(700)
                                                        .playOn(text);
                                            } else {
                                                // change both the username and the email to the new address
                                                ParseUser.getCurrentUser().setUsername(username);
                                                ParseUser.getCurrentUser().setEmail(username);
                                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            // The old name must be read before it is
                                                            // overwritten, because it is the source for copying
                                                            // app settings below.
                                                            String oldUsername = prefs.getString("CURRENT_USERNAME", "DEFAULT");
                                                            prefs.edit()
                                                                    .putString("CURRENT_USERNAME", username)
                                                                    .apply();

                                                            // The label is reloaded from the saved ParseUser, so
                                                            // it shows the new name.
                                                            refreshUsername();
                                                            Util.hideKeyboard(AccountSettingsActivity.this, text);

                                                            // copy settings from backup username to current username
                                                            if (oldUsername != null) {
                                                                if (ParseUser.getCurrentUser() != null) {
                                                                    Util.copyAppSettings(AccountSettingsActivity.this, oldUsername);
                                                                }
                                                            }

                                                            Toast.makeText(AccountSettingsActivity.this, R.string.username_change_success, Toast.LENGTH_SHORT).show();
                                                            dialog.dismiss();
                                                        } else {
                                                            // On a save error the dialog stays open so the user
                                                            // can retry.
                                                            Toast.makeText(AccountSettingsActivity.this, getString(R.string.err_network_issue), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {
                                            Toast.makeText(AccountSettingsActivity.this, getString(R.string.err_bad_response), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(AccountSettingsActivity.this, getString(R.string.err_network_issue), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.hideKeyboard(AccountSettingsActivity.this, text);
                        dialog.dismiss();
                    }
                });

                usernameDialog = dialog;
            }

            // Prevents a second show() while the dialog is already visible.
            if (!usernameDialog.isShowing()) {
                usernameDialog.show();
            }
        } else if (id == R.id.qr_action_btn) {
            // Each of the two buttons below logs a HockeyApp metrics event before it opens its
            // screen or dialog.
            MetricsManager.trackEvent("SettingsAccountGetQRKeyTapped");
            startActivity(new Intent(AccountSettingsActivity.this, SettingsAccountKeyActivity.class));
        } else if (id == R.id.account_settings_upgrade_btn) {
            MetricsManager.trackEvent("SettingsAccountUpgradeTapped");
            new BuyPremiumDialogFragment().show(getSupportFragmentManager(), "BuyPremiumDialog");
        }
    }

    @Override
    public void restorePurchases() {
        // Restoring only shows an informational dialog with a single OK button; it makes no
        // billing query.
        Util.createAlertDialog(AccountSettingsActivity.this,
                getString(R.string.subs_unavailable_title), getString(R.string.subs_unavailable_desc),
                getString(R.string.ok_str),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null, true, false).show();
    }

    /**
     * Begin purchase flow
     *
     * @param selectedType the account type to buy
     */
    @Override
    public void purchase(Constants.ACCOUNT_TYPE selectedType) {
        // The username goes to the billing flow as the developer payload, which comes back with
        // the purchase.
        String payload = ParseUser.getCurrentUser().getUsername();

        String productId = "single_platform";
        // Every type other than Pro buys the single_platform product.
        if (selectedType == Constants.ACCOUNT_TYPE.Pro) {
            productId = "all_platforms";
        }

        if (iabHelper != null) {
            try {
                // Clears the helper's in-progress flag first, so an earlier unfinished async
                // operation does not block this launch.
                iabHelper.flagEndAsync();
                iabHelper.launchPurchaseFlow(this, productId, purchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            try {
                // Any exception here, for example from unregistering a receiver that was never
                // registered because setup failed, is printed; finally still clears the helper.
                unregisterReceiver(broadcastReceiver);
                iabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // With the helper null, pending billing callbacks and onActivityResult return
                // early instead of touching a disposed helper.
                iabHelper = null;
            }
        }
    }

    /**
     * Callback for when a purchase is finished
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Stops if the activity was destroyed while the purchase screen was open.
            if (iabHelper == null) return;
            if (result.isSuccess()) {
                if (iabHelper != null) {
                    try {
                        // Consuming the purchase lets Google Play sell the same product again; the
                        // upgrade is recorded on the server only after consumption succeeds.
                        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                                if (result.isSuccess()) {
                                    // Refetches the user first, so the fields set below are saved
                                    // onto the current server copy.
                                    fetchCurrentUser(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject object, ParseException t) {
                                            ParseUser user = (ParseUser) object;
                                            ParseException e = (ParseException) t;
                                            // If the fetch fails, nothing is saved and no message
                                            // is shown.
                                            if (e == null) {
                                                LogUtil.logDebug("figureOutPurchaseResults " + purchase.sku);

                                                long purchaseTime = purchase.purchaseTime;
                                                Date purchasedDate = new Date(purchaseTime);

                                                final Constants.ACCOUNT_TYPE type = Constants.ACCOUNT_TYPE.Pro;
                                                // Every successful purchase stores paidLevel 2,
                                                // whichever product was bought; getLicenseName maps
                                                // 2 to an empty name, so the type reads as proLabel
                                                // with nothing inserted.
                                                user.put("paidLevel", 2);
                                                // Purchase time is in milliseconds since the epoch;
                                                // it is stored as text in DATE_FORMAT, the same form
                                                // used for trialStartDate.
                                                user.put("purchasedDate", DATE_FORMAT.format(purchasedDate));
                                                user.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException t) {
                                                        ParseException e = (ParseException) t;
                                                        if (e == null) {
                                                            Toast.makeText(AccountSettingsActivity.this, getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();
                                                            Util.applyAccountType(type, AccountSettingsActivity.this);
                                                        } else {
                                                            Toast.makeText(AccountSettingsActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
                                                        }

                                                        // Refresh
                                                        refreshAccountType();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(AccountSettingsActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.isFailure()) {
                LogUtil.logDebug(result.message);
                Toast.makeText(AccountSettingsActivity.this, getString(R.string.purchase_failure), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // After onDestroy the result is dropped without reaching the superclass.
        if (iabHelper == null) return;
        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on to the superclass
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // The helper returns true only for results of its own purchase requests; any other
            // result went to the superclass above.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
