package com.jalrator.barolo.authenticate;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.widget.ProgressBar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.qr.KeyMainActivity;
import com.jalrator.barolo.util.KeyUtil;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.welcome.migrate.BetaUpgrade;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Login callback for the sign-in screen. On success it stores the credentials and routes to key
 * entry, beta upgrade or first-time key setup. On failure it resets the form.
 */
class SignInActivity$6 implements LogInCallback {

	final SignInActivity activity;
	final String username;

	SignInActivity$6(SignInActivity activity, String username) {
		this.activity = activity;
		this.username = username;
	}

	public void done(ParseUser user, ParseException e) {
		// A null exception means the login succeeded. Any non-null exception goes to the error
		// branch.
		if (e == null) {
			Util.storeSecureValue(this.activity.password);

			// Read the previous username before the edit below overwrites CURRENT_USERNAME, so
			// copyAppSettings receives the old name, not the new one.
			String username = this.activity.prefs.getString("CURRENT_USERNAME", "DEFAULT");

			this.activity.prefs.edit().putBoolean("SETUP_COMPLETE", false).putString("SHA256PASSWORD", SHA256.digestHex(this.activity.password)).putBoolean("IS_LOGGED_IN", true).putBoolean("FINGERPRINT_VIEW", true).putString("CURRENT_USERNAME", this.username).apply();

			Util.copyAppSettings(this.activity, username);

			String encryptedValue = Util.encryptCopyrightMarker(this.activity.password);

			this.activity.prefs.edit().putString("ENCRYPTION_KEY", encryptedValue).apply();
			user.put("androidPlatform", true);

			BaroloApplication.getInstance().initSettings();
			Util.applyAccountType(Util.getAccountType(), this.activity);

			// A non-empty heuristics value means the account already has a key, so the user goes
			// to KeyMainActivity (request code 139) instead of generating one.
			if (ParseUser.getCurrentUser().has("heuristics") && ParseUser.getCurrentUser().getString("heuristics") != null && ParseUser.getCurrentUser().getString("heuristics").length()
						> 0) {
				Intent keyIntent = new Intent(this.activity, KeyMainActivity.class);
				keyIntent.putExtra("QR_CODE_RAMZ", this.activity.password);

				this.activity.startActivityForResult(keyIntent, 139);
			} else if (ParseUser.getCurrentUser().has("userHeuristicsKey") && ParseUser.getCurrentUser().getString("userHeuristicsKey") != null && ParseUser.getCurrentUser()
					.getString("userHeuristicsKey").length() > 0) {
				// Accounts that have only userHeuristicsKey go through BetaUpgrade instead.
				BetaUpgrade.startBetaUpgrade(this.activity, this.activity.password, new BetaUpgrade.BetaUpgradeCallback() {
					@Override
					public void onBetaUpgradeFinished(boolean success) {
						if (success) {
							activity.finishKeyImport();
						} else {
							ParseUser.logOut();
							activity.resetSignInForm();
							Snackbar.make(activity.mRoot, R.string.err_key_setup, Snackbar.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				Date now = new Date();
				this.activity.prefs.edit().putBoolean("FIRST_TIME", true).apply();

				String heuristics = this.activity.generateRemoteKey(this.activity.password);

				// trialStartDate is set only when the user has no paidLevel. lastCloudUpdateDate
				// is always set.
				if (!ParseUser.getCurrentUser().has("paidLevel")) ParseUser.getCurrentUser().put("trialStartDate", SignInActivity.dateFormat.format(now));

				ParseUser.getCurrentUser().put("lastCloudUpdateDate", SignInActivity.dateFormat.format(now));
				ParseUser.getCurrentUser().put("heuristics", heuristics);
				// The save runs in the background, and the flow continues without waiting for it.
				ParseUser.getCurrentUser().saveInBackground();

				KeyUtil.writeKeyFile(this.activity);

				this.activity.finishKeySetup();

				SignInActivity.nextIntent = new Intent(this.activity, DisplayKeyActivity.class);
				SignInActivity.nextIntent.putExtra("FROM_SIGNIN", true);
				SignInActivity.nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				this.activity.startNextActivity();
			}

			SignInActivity.saveCurrentUser();
		} else {
			String errMsg;

			// Code 205 shows the server message and shakes the username field. Any other code
			// shows err_login and shakes the password field.
			if (e.getCode() == 205) {
				errMsg = e.getMessage();

				YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
				shake.duration(700L);
				shake.playOn(this.activity.mUsername);
			} else {
				errMsg = this.activity.getString(R.string.err_login);

				YoYo.AnimationComposer shake = YoYo.with(Techniques.Shake);
				shake.duration(700L);
				shake.playOn(this.activity.mPassword);
			}

			this.activity.resetSignInForm();
			this.activity.mProgressBar.setVisibility(ProgressBar.GONE);
			this.activity.mPassword.requestFocus();
			Snackbar.make(this.activity.mRoot, errMsg, Snackbar.LENGTH_SHORT).show();

			this.activity.mPassword.requestFocus();
			Util.showKeyboard(this.activity, this.activity.mPassword);
		}

		// Runs after both branches, whether the login succeeded or failed.
		this.activity.releaseWakeLock();
	}
}
