package com.garsavex;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Singleton holding the app-wide state. initialize is called by the application at start.
 */
public class DataController {

	private static DataController sInstance;

	private final UserSharedPreferences mUserSharedPreferences;

	private Guide mCurrentGuide;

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

	/**
	 * The guide the app shows, kept in the user's settings across starts; null when none is
	 * chosen or it is no longer installed.
	 */
	public Guide getCurrentGuide() {
		int guideId = mUserSharedPreferences.getCurrentGuideId();
		if (mCurrentGuide == null && guideId != 0) {
			try {
				// Installed guides have trip id 0.
				mCurrentGuide = DBHelperFactory.getHelper().getGuideDao().getGuide(guideId, 0, mUserSharedPreferences.getCurrentGuideLanguage());
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not load the current guide " + guideId, e);
			}
		}
		return mCurrentGuide;
	}

	public void setCurrentGuide(Guide guide) {
		mCurrentGuide = guide;
		mUserSharedPreferences.setCurrentGuide(guide.getGuideId(), guide.getLanguage());
	}
}
