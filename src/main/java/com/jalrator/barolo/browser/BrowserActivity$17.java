package com.jalrator.barolo.browser;

import com.g.a.a_2;

final class BrowserActivity$17 implements a_2.a_3 {

	final BrowserActivity activity;

	BrowserActivity$17(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the browser shadow (0 is View.VISIBLE). The other two callbacks do nothing.
	 */
	public final void a(a_2 animator) {
		this.activity.mBrowserShadow.setVisibility(0);
	}

	public final void b(a_2 animator) {
	}

	public final void c(a_2 animator) {
	}
}
