package com.garsavex;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;

import java.util.Locale;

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

	/**
	 * The language the app shows its content in.
	 */
	public Language getLanguage() {
		return Language.fromLocale(Locale.getDefault());
	}
}
