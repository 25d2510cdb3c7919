/*
 * Watches the screenshot folder on external storage and notifies a listener when a file there
 * finishes being written. Repeated events for the same file name are dropped by remembering the
 * last name handled. Watching starts and stops only through startListening and stopListening.
 */
package com.jalrator.barolo.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.content.FileProvider;

import java.io.File;

public class Snapper extends FileObserver {

	private static final String TAG = "Snapper";

	private static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/";

	private OnScreenshotTakenListener listener;

	public interface OnScreenshotTakenListener {
		void onScreenshotTaken();
	}

	private boolean deleteOnEvent = false;
	private Context context;

	private String lastPath;

	public Snapper(Context context, OnScreenshotTakenListener listener) {
		super(SCREENSHOT_DIR, FileObserver.CLOSE_WRITE);
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onEvent(int event, String path) {

		// path is the file name relative to the watched folder, not a full path.
		if ( (path != null) && (event == FileObserver.CLOSE_WRITE) ) {

			// skip events for a path that was already handled
			if ( lastPath == null || !path.equalsIgnoreCase(lastPath) ) {
				// Only the most recent name is remembered, ignoring case, so names A, B, A fire
				// three times while A, A fires once.
				lastPath = path;
			}
			else {
				LogUtil.logDebug("This event has been observed before.");
				return;
			}

			File screenshot = new File(SCREENSHOT_DIR + path);
			Uri screenshotUri = null;
			// When set, the screenshot file is removed before the listener is told.
			if(deleteOnEvent) {
				screenshot.delete();
				if ( listener != null ) {
					listener.onScreenshotTaken();
				}
			}
			else if ( listener != null ) {
				screenshotUri = FileProvider.getUriForFile(
						context,
						"com.jalrator.barolo.provider",
						screenshot);
				listener.onScreenshotTaken();
			}
		}
		else {
			LogUtil.logDebug("Not important");
		}
	}

	/**
	 * FileObserver delivers events on its own background thread, so the listener must move any UI
	 * work to the main thread itself.
	 */
	public final void startListening() {
		super.startWatching();
	}

	public final void stopListening() {
		super.stopWatching();
	}

}
