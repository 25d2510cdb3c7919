package com.jalrator.barolo.authenticate;

import com.jalrator.barolo.util.LogUtil;
import com.parse.FunctionCallback;
import com.parse.ParseException;

class SignInActivity$7 implements FunctionCallback<Object> {

	final SignInActivity activity;

	SignInActivity$7(SignInActivity activity) {
		this.activity = activity;
	}

	@Override
	public void done(Object object, ParseException ex) {
		final ParseException parseEx = (ParseException) ex;

		// Only a successful call is logged. A failure is ignored, and the result object is never
		// read.
		if (parseEx == null) {
			String tag = SignInActivity.TAG;
			LogUtil.logDebug("Notified user!");
		}
	}
}
