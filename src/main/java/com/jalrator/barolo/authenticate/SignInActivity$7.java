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
	public void done(Object object, ParseException e) {
		// Only a successful call is logged. A failure is ignored, and the result object is never
		// read.
		if (e == null) {
			LogUtil.logDebug("Notified user!");
		}
	}
}
