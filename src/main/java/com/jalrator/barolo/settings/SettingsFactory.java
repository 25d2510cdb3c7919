/*
 * Builds the settings dialogs: createDialog picks a branch by id and returns an AlertDialog that
 * is built but not shown, or null when no dialog should appear. Each branch reads the current
 * value from the application's appSettings and writes changes back to it from click listeners, so
 * the settings store holds the state, not the dialog. The list dialogs save on every tap and
 * restore the opening value on Cancel. The fingerprint branch checks pro status, the switch and a
 * registered fingerprint before asking for the password. getInstance must supply the current
 * Activity before createDialog runs.
 */
package com.jalrator.barolo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import net.hockeyapp.android.metrics.MetricsManager;

public class SettingsFactory {
	private final String tag = SettingsFactory.class.getSimpleName();

	public Activity activity;
	private static SettingsFactory instance = null;
	/**
	 * Lazily creates the one shared instance, then rebinds activity on every call, so dialogs and
	 * their listeners use whichever Activity was passed last. A Context that is not an Activity
	 * makes the cast throw ClassCastException.
	 */
	public static SettingsFactory getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SettingsFactory();
		}
		instance.activity = (Activity) context;
		return instance;
	}
	/**
	 * Returns null for an unknown id and for the fingerprint cases that need no dialog, so the
	 * caller must check for null before calling show(). Only the fingerprint branch reads or
	 * resets checkBox.
	 */
	public final AlertDialog createDialog(final int id, final CompoundButton checkBox)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom_Dark);
		LayoutInflater inflater = activity.getLayoutInflater();
		//FINGERPRINT
		if (id == 4)    
		{
			// Users without pro get the switch forced back off and the pro dialog here.
			if (!Util.isPaidAccount())
			{
				// Storing false before resetting the switch keeps the stored setting and the
				// switch in step, even if the user had just turned the switch on.
				BaroloApplication.getInstance().appSettings.setFingerPrintEnabled(false);
				checkBox.setChecked(false);
				Util.showProFeatureWarning(activity, Constants.Pro_Feature.fingerprint, true);
				return null;
			}
			//Switch turned off: disable fingerprint unlock
			if(!checkBox.isChecked())
			{
				BaroloApplication.getInstance().appSettings.setFingerPrintEnabled(false);
				MetricsManager.trackEvent("SettingsFingerprintDisabled");
				checkBox.setChecked(false);
				return null;
			}
			// When no fingerprint is registered, fingerprint is turned off and saved before the dialog is
			// returned. The setting therefore stays off whichever button is pressed.
			if (!Reprint.hasFingerprintRegistered()) {
				// The positive button opens the system security settings so a fingerprint can be
				// enrolled; startActivityForResult is called with request code 0.
				AlertDialog alertDialog = Util.createAlertDialog(activity, null, activity.getString(R.string.err_no_fingerprint), activity.getString(R.string.go_settings_str), activity.getString(R.string.cancel_str),
						new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
						dialog.dismiss();
					}
				}, new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {                    	
						dialog.dismiss();
					}
				}, true,false);
				// Neither back nor an outside tap closes it, so one of the two buttons must be
				// pressed.
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				BaroloApplication.getInstance().appSettings.setFingerPrintEnabled(false);
				checkBox.setChecked(false);
				return alertDialog;
			}
			// Reaching here means the switch is on, the account is paid and a fingerprint exists;
			// fingerprint is stored as enabled only after the password check below passes.
			final View dialogView = inflater.inflate(R.layout.dialog_figerprint_confirm_password, null);
			builder.setView(dialogView);
			final TextInputEditText passwordField = (TextInputEditText)dialogView.findViewById(R.id.confirm_fingerprint_password);
			final CustomAppCompatTextView okButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.confirm_fingerprint_ok_btn);
			final CustomAppCompatTextView cancelButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.confirm_fingerprint_cancel_btn);
			final AlertDialog alertDialog = builder.create();

			alertDialog.setCanceledOnTouchOutside(false);
			okButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try
					{
						// A correct password stores checkBox.isChecked(), which is true on this
						// path. A wrong one clears the field and shows a toast, and the dialog
						// stays open for another try.
						if (Util.checkEncryptionKey(passwordField.getText().toString(),activity))
						{
							BaroloApplication.getInstance().appSettings.setFingerPrintEnabled(checkBox.isChecked());
							MetricsManager.trackEvent("SettingsFingerprintEnabled");
							alertDialog.dismiss();
						}
						else
						{
							passwordField.setText("");
							Toast.makeText(activity, R.string.err_wrong_password, Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{
						// If the check throws, the error is only logged: the dialog stays open and
						// the setting is unchanged.
						LogUtil.logError(e.getMessage());	            		
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try
					{
						// Because the dialog is not cancelable, this button and a correct password
						// are the only ways out; it turns both the setting and the switch back
						// off.
						BaroloApplication.getInstance().appSettings.setFingerPrintEnabled(false);
						checkBox.setChecked(false);
						alertDialog.dismiss();
					}
					catch(Exception e)
					{
						LogUtil.logError(e.getMessage());
					}					
				}
			});

			// The keyboard opens with the dialog and closes on any dismiss, whichever button
			// caused it.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public final void onShow(DialogInterface dialog) {
					if (passwordField != null)
						Util.showKeyboard(activity, passwordField);
				}
			});

			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public final void onDismiss(final DialogInterface dialog) {
					if (passwordField != null)
						Util.hideKeyboard(activity, passwordField);
				}
			});
			alertDialog.setCancelable(false);	            
			return alertDialog;
		}
		//Auto Lock
		if (id == 5)   
		{
			// The stored delay is a position in AUTO_LOCK_LIST, captured once here so Cancel can
			// restore it.
			final String[] titles = activity.getResources().getStringArray(R.array.AUTO_LOCK_LIST);
			final int index = BaroloApplication.getInstance().appSettings.getAutoLockDelay();
			final View dialogView = inflater.inflate(R.layout.dialog_auto_lock, null);
			builder.setView(dialogView);

			final ListView listView = (ListView)dialogView.findViewById(R.id.auto_lock_options);
			listView.setDivider(null);             
			final AlertDialog alertDialog = builder.create();
			CustomAppCompatTextView cancelButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.auto_lock_cancel_btn);
			CustomAppCompatTextView okButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.auto_lock_ok_btn);

			listView.setAdapter(new ArrayAdapter(activity,R.layout.simple_list_item_single_choice,titles));
			listView.setItemChecked(index, true);

			// Each tap saves at once, so OK only needs to dismiss. For example, with 2 stored, a
			// tap on 4 followed by Cancel changes the store from 2 to 4 and then back to 2.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View itemView,int position, long rowId) {
					BaroloApplication.getInstance().appSettings.setAutoLockDelay(position);
					MetricsManager.trackEvent("SettingsAutoLockDidChange");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					BaroloApplication.getInstance().appSettings.setAutoLockDelay(index);
					alertDialog.dismiss();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					alertDialog.dismiss();		            	
				}
			});          
			return alertDialog;
		}
		//Self Destruct Option Menu
		if (id == 6) {
			// Same pattern as auto lock: the stored attempt count is an index into
			// SELF_DESTRUCT_ATTEMPTS_LIST, saved on each tap and restored to the opening index on
			// Cancel.
			final String[] titles = activity.getResources().getStringArray(R.array.SELF_DESTRUCT_ATTEMPTS_LIST);
			final int index = BaroloApplication.getInstance().appSettings.getSelfDestructAttempt();
			final View dialogView = inflater.inflate(R.layout.dialog_self_destruct, null);
			builder.setView(dialogView);

			final ListView listView = (ListView)dialogView.findViewById(R.id.self_destruct_options);
			listView.setDivider(null);             
			final AlertDialog alertDialog = builder.create();
			CustomAppCompatTextView cancelButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.self_destruct_cancel_btn);
			CustomAppCompatTextView okButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.self_destruct_ok_btn);

			listView.setAdapter(new ArrayAdapter(activity,R.layout.simple_list_item_single_choice,titles));
			listView.setItemChecked(index, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View itemView,int position, long rowId) {
					BaroloApplication.getInstance().appSettings.setSelfDestructAttempt(position);
					MetricsManager.trackEvent("SettingsSelfDestructDidChanged");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					BaroloApplication.getInstance().appSettings.setSelfDestructAttempt(index);
					alertDialog.dismiss();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					alertDialog.dismiss();
				}
			});          
			return alertDialog;
		}
		//Login Assist for browser option New window with options
		if (id==R.id.browser_settings_login_assist) {
			final String[] titles = activity.getResources().getStringArray(R.array.browser_login_options);
			final int index = BaroloApplication.getInstance().appSettings.getBrowserLoginAssist();
			final View dialogView = inflater.inflate(R.layout.dialog_browser_login_assist, null);
			builder.setView(dialogView);

			final ListView listView = (ListView)dialogView.findViewById(R.id.login_assist_options);
			listView.setDivider(null);             
			final AlertDialog alertDialog = builder.create();
			CustomAppCompatTextView cancelButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.login_assist_cancel_btn);
			CustomAppCompatTextView okButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.login_assist_ok_btn);

			// This dialog uses the simple_list_item_single_choice_h row layout, unlike the other
			// list dialogs.
			listView.setAdapter(new ArrayAdapter(activity,R.layout.simple_list_item_single_choice_h,titles));
			listView.setItemChecked(index, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View itemView,int position, long rowId) {
					// The overlay permission is checked on every tap, and a choice is saved only
					// when the permission is granted.
					if (Util.canDrawOverlays(activity)) {
						BaroloApplication.getInstance().appSettings.setBrowserLoginAssist(position);
						// Position 0, and any position past 3, keep this event name. For example,
						// a tap on position 2 tracks SettingsBrowserChoicePrompt instead.
						String eventName = "SettingsBrowserChoiceMSecure";
						switch (position) {
						case 1:
							eventName = "SettingsBrowserChoiceDefaultWithLoginAssist";
							break;
						case 2:
							eventName = "SettingsBrowserChoicePrompt";
							break;
						case 3:
							eventName = "SettingsBrowserChoiceDefault";
							break;
						default:
							break;
						}
						MetricsManager.trackEvent(eventName);
					}                		
					else {
						// Without the overlay permission, keep the previous choice and ask for it
						BaroloApplication.getInstance().appSettings.setBrowserLoginAssist(index);
						// The list dialog closes before the permission dialog appears. This method
						// shows the permission dialog itself rather than returning it.
						alertDialog.dismiss();

						final AlertDialog alert = Util.createAlertDialog(activity, activity.getString(R.string.permission_title),String.format(activity.getString(R.string.rationale_overlay), "Login-assist Menu"),activity.getString(R.string.settings_str), activity.getString(R.string.not_now_str),new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// This button only opens the overlay settings. The list dialog
								// stays closed, so the user must open it again to choose.
								Util.openOverlaySettings();
								dialog.dismiss();
							}
						},new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, true, true);
						alert.setCancelable(false);
						alert.setCanceledOnTouchOutside(false);

						alert.show();
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					BaroloApplication.getInstance().appSettings.setBrowserLoginAssist(index);
					alertDialog.dismiss();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					alertDialog.dismiss();
				}
			});          
			return alertDialog;
		}
		//homepage option menu for browser
		if (id==R.id.browser_settings_homepage) {
			// The stored homepage is a position in Constants.searchEngineNames, which also
			// supplies the rows, so the saved number means the engine at that position.
			final int index = BaroloApplication.getInstance().appSettings.getBrowserHomepage();
			final View dialogView = inflater.inflate(R.layout.dialog_browser_homepage, null);
			builder.setView(dialogView);

			final ListView listView = (ListView)dialogView.findViewById(R.id.homepage_options);
			listView.setDivider(null);             
			final AlertDialog alertDialog = builder.create();
			CustomAppCompatTextView cancelButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.homepage_cancel_btn);
			CustomAppCompatTextView okButton = (CustomAppCompatTextView)dialogView.findViewById(R.id.homepage_ok_btn);

			listView.setAdapter(new ArrayAdapter(activity,R.layout.simple_list_item_single_choice,Constants.searchEngineNames));
			listView.setItemChecked(index, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View itemView,int position, long rowId) {
					BaroloApplication.getInstance().appSettings.setBrowserHomepage(position);
					MetricsManager.trackEvent("SettingsBrowserChangeHomepage");
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					BaroloApplication.getInstance().appSettings.setBrowserHomepage(index);
					alertDialog.dismiss();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			return alertDialog;
		}
		// Any id not matched above falls through to null.
		return null;
	}
}
