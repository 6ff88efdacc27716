/*
 * Static shorthand for android.util.Log under one fixed tag. Every method formats through format,
 * which Ln also reuses.
 */
package com.playscape.utils;

import android.util.Log;

/**
 * The library's own logging onto the Android log. A message is formatted only when arguments are
 * given, so a plain message may hold '%'.
 */
public class L {
	private static final String TAG = "RemoteLogger";

	/**
	 * Follows the platform's level setting for this tag, so callers can skip building costly
	 * messages when debug output for it is off.
	 */
	public static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void v(String format, Object... args) {
		Log.v(TAG, format(format, args));
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void e(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	public static void e(Throwable throwable, String format, Object... args) {
		Log.e(TAG, format(format, args), throwable);
	}

	static String format(String format, Object... args) {
		// With no args the string passes through unchanged, so "100% done" logs as written. With
		// args it goes through usFormat in Locale.US, where a stray '%' would throw.
		return args.length == 0 ? format : AndroidUtils.usFormat(format, args);
	}
}
