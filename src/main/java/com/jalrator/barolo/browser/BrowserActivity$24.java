package com.jalrator.barolo.browser;

import android.view.animation.Animation;

public final class BrowserActivity$24 implements Animation.AnimationListener {

	final BrowserActivity activity;

	public BrowserActivity$24(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the progress bar (0 is View.VISIBLE) as soon as the animation starts.
	 */
	public final void onAnimationStart(Animation animation) {
		this.activity.mProgressBar.setVisibility(0);
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
