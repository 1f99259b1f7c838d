package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the app's shared preferences.
 */
public class UserSharedPreferences {

	private static final String PREFERENCES_NAME = "user_preferences";

	private final SharedPreferences mPreferences;

	public UserSharedPreferences(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
