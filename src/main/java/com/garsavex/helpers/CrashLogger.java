package com.garsavex.helpers;

/**
 * Records caught exceptions. No crash report service is to be had, so they go to the log.
 */
public class CrashLogger {

	private static final CrashLogger sInstance = new CrashLogger();

	public static CrashLogger getInstance() {
		return sInstance;
	}

	public void logException(Throwable throwable) {
		TwLog.e(CrashLogger.class, "Caught exception", throwable);
	}
}
