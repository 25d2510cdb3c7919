package com.jalrator.barolo.authenticate;

import com.jalrator.barolo.R;

class SignInActivity$9 implements Runnable {

	final SignInActivity activity;

	SignInActivity$9(SignInActivity activity) {
		this.activity = activity;
	}

	/**
	 * Touches a view, so run it on the UI thread.
	 */
	public void run() {
		this.activity.mProgressBarMsg.setText(R.string.syncing_msg);
	}
}
