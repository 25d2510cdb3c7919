/*
 * Shows browser settings: a homepage entry, a clear-data entry, a login-assist entry and an
 * auto-submit switch, each wired to this activity as a click or check listener in onCreate.
 * Homepage and login-assist open dialogs built by SettingsFactory. Clear-data asks for
 * confirmation, wipes web data and sets a flag in the private "PREFS" store. Auto-submit and
 * login-assist are gated by Util.isPaidAccount, and free accounts get the pro-feature warning
 * instead. Values are read from and written to BaroloApplication's appSettings, and leaving by
 * back or by any menu item returns RESULT_OK to the caller.
 */
package com.jalrator.barolo.settings.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.SettingsFactory;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;

import net.hockeyapp.android.metrics.MetricsManager;

public class BrowserSettingsActivity extends RootCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = BrowserSettingsActivity.class.getSimpleName();

    @BindView(R.id.browser_settings_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.browser_settings_clear_data)
    LinearLayout mClearDataItem;

    @BindView(R.id.browser_settings_homepage)
    LinearLayout mHomepageItem;

    @BindView(R.id.browser_settings_auto_submit_switch)
    SwitchCompat mAutoSubmitItem;

    @BindView(R.id.browser_settings_login_assist)
    LinearLayout mLoginAssistItem;

    @BindView(R.id.browser_settings_login_assist_selected)
    AppCompatTextView mLoginAssistItemSelected;


    /**
     * Private "PREFS" store, opened in onCreate and used here only to record that web data was
     * cleared.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_settings);

        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        // Binding must come after setContentView, because the bound views are looked up in the
        // inflated layout; every later line that touches a bound field depends on it.
        ButterKnife.bind(this);

        // Set Toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.browser_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The saved state is applied before the listener is attached a few lines below. That way
        // this initial setChecked does not run onCheckedChanged, store the value again or show the
        // pro warning to a free user.
        mAutoSubmitItem.setChecked(BaroloApplication.getInstance().appSettings.isBrowserAutoSubmit());

        mHomepageItem.setOnClickListener(this);
        mClearDataItem.setOnClickListener(this);
        mLoginAssistItem.setOnClickListener(this);
        mAutoSubmitItem.setOnCheckedChangeListener(this);

        updateLoginAssistText();
    }


    @Override
    public void onClick(View v) {

        // Get ID of the clicked view
        int id = v.getId();

        // Determine which view was clicked
        if (id == R.id.browser_settings_homepage) {
            // The clicked view's ID goes to the factory's createDialog with a null second
            // argument, and the dialog is shown at once with no dismiss listener, unlike the
            // login-assist case.
            SettingsFactory.getInstance(this).createDialog(id, null).show();

        } else if (id == R.id.browser_settings_clear_data) {
            Util.createAlertDialog(this, null, getString(R.string.browser_settings_clear_data_desc), getString(R.string.clear_str), getString(R.string.cancel_str), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Util.clearWebData(BrowserSettingsActivity.this);
                    // This runs only from the positive button. The flag is written with apply,
                    // which saves asynchronously, and a metrics event is then recorded.
                    prefs.edit().putBoolean("BROWSER_CLEAN_CACHE", true).apply();

                    MetricsManager.trackEvent("SettingsBrowserClearData");
                }

            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            }, true, false).show();

        } else if (id == R.id.browser_settings_login_assist) {
            // Check user account is paid or not
            if (Util.isPaidAccount()) {
                AlertDialog dialog = SettingsFactory.getInstance(this).createDialog(id, null);
                dialog.show();
                // The listener is attached after show but still fires when the dialog closes, so
                // the summary text picks up whatever the dialog stored.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Update text with user selected option
                        updateLoginAssistText();
                    }

                });
            } else {
                Util.showProFeatureWarning(BrowserSettingsActivity.this, Constants.Pro_Feature.browser, true);
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        // auto submit
        if (id == R.id.browser_settings_auto_submit_switch) {

            // Check user account is paid or not
            if (Util.isPaidAccount()) {
                // Paid accounts store the new state directly and log a metrics event on every
                // toggle.
                BaroloApplication.getInstance().appSettings.setBrowserAutoSubmit(isChecked);

                MetricsManager.trackEvent("SettingsBrowserAutoSubmitToggled");
            } else {
                // Free accounts have the switch forced back off and false stored, so auto-submit
                // is not left enabled for them; then the pro warning is shown.
                buttonView.setChecked(false);
                BaroloApplication.getInstance().appSettings.setBrowserAutoSubmit(false);
                Util.showProFeatureWarning(BrowserSettingsActivity.this, Constants.Pro_Feature.browser, true);
            }
        }
    }


    /**
     * Update login assist text with current user selection
     */
    private void updateLoginAssistText() {
        int selectedIndex = BaroloApplication.getInstance().appSettings.getBrowserLoginAssist();

        // Clamp an out-of-range index before proceeding
        if (selectedIndex > 3) {
            // A stored value above 3 is clamped. For example, a stored 5 becomes 3 and shows
            // options[3], the fourth entry of browser_login_options; values 0 to 3 index the array
            // directly.
            selectedIndex = 3;
        }

        // Get an array of login options
        String[] options = getResources().getStringArray(R.array.browser_login_options);

        // Update text with current user selection
        mLoginAssistItemSelected.setText(options[selectedIndex]);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before the default back handling finishes the activity, so the caller
        // gets an OK result.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, not only home, sets RESULT_OK before the default handling runs.
        setResult(RESULT_OK);
        return super.onOptionsItemSelected(item);
    }

}
