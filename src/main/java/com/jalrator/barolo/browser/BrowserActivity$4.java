package com.jalrator.barolo.browser;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

/**
 * Length slider for the password generator. Every change persists the new length and refreshes the
 * preview.
 */
final class BrowserActivity$4 implements SeekBar.OnSeekBarChangeListener {

	final BrowserActivity activity;
	final CustomAppCompatTextView lengthText;
	final ProgressBar progressBar;
	final AppCompatTextView passwordText;
	final SwitchCompat lowercaseSwitch;
	final SwitchCompat uppercaseSwitch;
	final SwitchCompat numbersSwitch;
	final SwitchCompat specialSwitch;

	BrowserActivity$4(BrowserActivity activity, CustomAppCompatTextView lengthText, ProgressBar progressBar, AppCompatTextView passwordText,
					  SwitchCompat lowercaseSwitch, SwitchCompat uppercaseSwitch, SwitchCompat numbersSwitch, SwitchCompat specialSwitch) {
		this.activity = activity;
		this.lengthText = lengthText;
		this.progressBar = progressBar;
		this.passwordText = passwordText;
		this.lowercaseSwitch = lowercaseSwitch;
		this.uppercaseSwitch = uppercaseSwitch;
		this.numbersSwitch = numbersSwitch;
		this.specialSwitch = specialSwitch;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Saved under PasswordLength, the key the preview click reads. For example, moving to 24
		// stores 24 and shows "24". fromUser is not checked, so programmatic changes are saved as
		// well.
		this.activity.prefs.edit().putInt("PasswordLength", progress).apply();
		this.lengthText.setText(Integer.toString(progress));

		this.activity.updatePasswordPreview(this.progressBar, this.passwordText, progress, this.lowercaseSwitch.isChecked(),
							this.uppercaseSwitch.isChecked(), this.numbersSwitch.isChecked(), this.specialSwitch.isChecked());
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
