/*
 * Touch listener that returns false for every event, leaving it unconsumed.
 */
package com.jalrator.barolo.util;

import android.view.MotionEvent;
import android.view.View;

final class PassThroughTouchListener implements View.OnTouchListener {
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
}
