package com.jalrator.barolo.util.helper;

import android.content.Context;

public class SizeHelper {

	/** Density-independent pixels to whole screen pixels. */
	public static int dpToPx(float dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
