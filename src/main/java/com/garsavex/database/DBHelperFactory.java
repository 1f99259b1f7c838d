package com.garsavex.database;

import android.content.Context;

/**
 * Holds the app's one database helper, set up by the application at start.
 */
public final class DBHelperFactory {

	private static DatabaseHelper sHelper;

	private DBHelperFactory() {
	}

	public static void initialize(Context context) {
		sHelper = new DatabaseHelper(context.getApplicationContext());
	}

	public static DatabaseHelper getHelper() {
		return sHelper;
	}
}
