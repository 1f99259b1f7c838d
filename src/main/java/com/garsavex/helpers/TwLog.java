/*
 * Forwards messages to android.util.Log, tagged with the source class's simple name unless a tag
 * is given, and drops them while the static switch, on by default and shared by every caller, is
 * off.
 */
package com.garsavex.helpers;

import android.util.Log;

/**
 * The app's logging to LogCat, tagged with the calling class or a given tag. Logging can be
 * switched off (developer options).
 */
public final class TwLog {

	private static boolean sLoggingEnabled = true;

	private TwLog() {
	}

	public static boolean isLoggingEnabled() {
		return sLoggingEnabled;
	}

	public static void setLoggingEnabled(boolean enabled) {
		sLoggingEnabled = enabled;
	}

	/**
	 * Each level checks the switch itself, so a switched-off message never reaches Log.
	 */
	public static void v(Class<?> source, String message) {
		if (sLoggingEnabled) {
			Log.v(source.getSimpleName(), message);
		}
	}

	public static void d(Class<?> source, String message) {
		// The class overload goes through the tag overload, so both share one switch check.
		d(source.getSimpleName(), message);
	}

	public static void d(String tag, String message) {
		if (sLoggingEnabled) {
			Log.d(tag, message);
		}
	}

	public static void i(Class<?> source, String message) {
		if (sLoggingEnabled) {
			Log.i(source.getSimpleName(), message);
		}
	}

	public static void w(Class<?> source, String message) {
		// A null throwable makes Log.w write the message without a stack trace.
		w(source, message, null);
	}

	public static void w(Class<?> source, String message, Throwable throwable) {
		if (sLoggingEnabled) {
			Log.w(source.getSimpleName(), message, throwable);
		}
	}

	public static void e(Class<?> source, String message) {
		e(source, message, null);
	}

	public static void e(Class<?> source, String message, Throwable throwable) {
		if (sLoggingEnabled) {
			Log.e(source.getSimpleName(), message, throwable);
		}
	}
}
