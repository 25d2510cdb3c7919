package com.jalrator.barolo.browser;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.jalrator.barolo.R;

/**
 * Character-class switches. Each change persists that switch and refreshes the preview.
 */
final class BrowserActivity$5 implements CompoundButton.OnCheckedChangeListener {

	final BrowserActivity activity;
	final ProgressBar progressBar;
	final AppCompatTextView passwordText;
	final AppCompatSeekBar lengthBar;
	final SwitchCompat lowercaseSwitch;
	final SwitchCompat uppercaseSwitch;
	final SwitchCompat numbersSwitch;
	final SwitchCompat specialSwitch;

	BrowserActivity$5(BrowserActivity activity, ProgressBar progressBar, AppCompatTextView passwordText,
					  AppCompatSeekBar lengthBar, SwitchCompat lowercaseSwitch, SwitchCompat uppercaseSwitch,
					  SwitchCompat numbersSwitch, SwitchCompat specialSwitch) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.passwordText = passwordText;
		this.lengthBar = lengthBar;
		this.lowercaseSwitch = lowercaseSwitch;
		this.uppercaseSwitch = uppercaseSwitch;
		this.numbersSwitch = numbersSwitch;
		this.specialSwitch = specialSwitch;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key = "";

		// The switch id selects the preference key. These four keys are the ones read when the
		// preview is rebuilt from preferences.
		switch(buttonView.getId()) {
			case R.id.password_include_lowercase:
				key = "PasswordLowercase";
				break;
			case R.id.password_include_uppercase:
				key = "PasswordUppercase";
				break;
			case R.id.password_include_numbers:
				key = "PasswordNumbers";
				break;
			case R.id.password_include_special:
				key = "PasswordSpecial";
		}

		// apply() writes asynchronously, so the preview below reads the switches' live state, not
		// the stored values.
		this.activity.prefs.edit().putBoolean(key, isChecked).apply();

		// Length comes from the seek bar, not from the stored PasswordLength.
		this.activity.updatePasswordPreview(this.progressBar, this.passwordText, this.lengthBar.getProgress(),
						this.lowercaseSwitch.isChecked(), this.uppercaseSwitch.isChecked(),
						this.numbersSwitch.isChecked(), this.specialSwitch.isChecked());
	}
}
