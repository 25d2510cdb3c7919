/*
 * Writes the stack trace of an uncaught exception to a log file named after the user and the time,
 * then passes the exception to the default handler saved at construction. A file is written only
 * when crash logging is on in app settings and external-storage write permission is granted;
 * otherwise the crash is forwarded at once. After writing, the oldest file is deleted whenever the
 * directory holds more than 20.
 */
package com.jalrator.barolo.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.parse.ParseUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class BaroloExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "BaroloExceptionHandler";

	private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd@HH-mm-ssZ");

	private String logDirectory;

	/**
	 * Holds the default handler that exists when this object is constructed; every path through
	 * uncaughtException ends by calling it.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	public BaroloExceptionHandler(String logDirectory) {
		this.logDirectory = logDirectory;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

		// Without the permission, the directory is not created, but the handler still works and
		// forwards crashes.
		if ( ContextCompat.checkSelfPermission(BaroloApplication.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			LogUtil.logDebug("No WRITE_EXTERNAL_STORAGE permission.");
			return;
		}

		File dir = new File(logDirectory);

		if ( !dir.exists() ) {
			dir.mkdirs();
		}
	}


	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// Both checks run again at crash time because the setting and the permission can change
		// after construction.
		if ( !AppSettingModel.isCrashLogging() ) {
			LogUtil.logDebug("Logging is disabled.");
			defaultUEH.uncaughtException(t, e);
			return;
		}
		if ( ContextCompat.checkSelfPermission(BaroloApplication.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			LogUtil.logDebug("No WRITE_EXTERNAL_STORAGE permission.");
			defaultUEH.uncaughtException(t, e);
			return;
		}

		Date today = new Date();

		String username = "anonymous";
		if ( ParseUser.getCurrentUser() != null ) {
			username = ParseUser.getCurrentUser().getUsername();
		}


		Log.d("Error", String.valueOf(e.getMessage()));
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String filename = "crash_log_" + username + fileDateFormat.format(today) + ".log";


		if ( logDirectory != null ) {
			try {
				// The path is built by plain concatenation, so logDirectory needs a trailing
				// separator. A failed write is only printed, and the crash is still forwarded.
				BufferedWriter writer = new BufferedWriter(new FileWriter(logDirectory + filename));
				writer.write(stacktrace);
				writer.flush();
				writer.close();
			} catch ( Exception ei ) {
				ei.printStackTrace();
			}
		}

		// once there are more than 20 logs, delete the oldest one
		File dir = new File(logDirectory);
		if ( dir.exists() ) {
			File[] files = dir.listFiles();
			// Each crash deletes at most one file, so a directory that already holds more than 20
			// keeps its size instead of shrinking.
			if ( files != null && files.length > 20 ) {
				// Sorts oldest first by modification time, so index 0 is the file to delete.
				Arrays.sort(files, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {

						if ( ((File) o1).lastModified() < ((File) o2).lastModified() ) {
							return -1;
						}
						else if ( ((File) o1).lastModified() > ((File) o2).lastModified() ) {
							return 1;
						}
						else {
							return 0;
						}
					}
				});

				files[0].delete();
			}
		}

		defaultUEH.uncaughtException(t, e);
	}
}
