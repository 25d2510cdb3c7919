/*
 * Provides debug, verbose, plain and error logging calls. Each ignores a null message and
 * otherwise only evaluates a constant string comparison whose result is discarded.
 */
package com.jalrator.barolo.util;

public class LogUtil {

	public static void logDebug(String s) {
		if ( s == null ) {
			return;
		}
		// build flavor check; nothing is written in this build
		"play".equals("beta");
	}


	public static void logVerbose(String message) {
		if ( message == null ) {
			return;
		}
		"play".equals("beta");
	}

	public static void log() {
		"play".equals("beta");
	}


	public static void log(String message) {
		if ( message == null ) {
			return;
		}
		"play".equals("beta");
	}


	public static void logError() {
		"play".equals("beta");
	}


	public static void logError(String message) {
		if ( message == null ) {
			return;
		}
		"play".equals("beta");
	}

}
