package com.garsavex;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;

/**
 * Singleton holding the app-wide state. initialize is called by the application at start.
 */
public class DataController {

	private static DataController sInstance;

	private final UserSharedPreferences mUserSharedPreferences;

	private DataController(Context context) {
		mUserSharedPreferences = new UserSharedPreferences(context);
	}

	public static void initialize(Context context) {
		sInstance = new DataController(context.getApplicationContext());
	}

	public static DataController getInstance() {
		return sInstance;
	}

	public UserSharedPreferences getUserSharedPreferences() {
		return mUserSharedPreferences;
	}
}
