package com.garsavex.helpers;

import android.app.Activity;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;

/**
 * Enables the developer options when the keyword is typed into the POI search; MainActivity's menu
 * then offers them.
 */
public class DeveloperOptionsTriggerHelper {

	/** The search text that enables the developer options (lower case, as the search passes it). */
	public static final String KEYWORD = "devoptions";

	private final Activity mActivity;

	public DeveloperOptionsTriggerHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Enables the developer options and tells the user so, when the query is the keyword and they
	 * are not enabled yet.
	 */
	public void enableOptionsIfKeywordValid(String query) {
		UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
		if (KEYWORD.equals(query) && !preferences.areDeveloperOptionsEnabled()) {
			preferences.setDeveloperOptionsEnabled(true);
			TwLog.i(getClass(), "Developer options enabled");
			Toast.makeText(mActivity, R.string.developer_options_enabled, Toast.LENGTH_SHORT).show();
		}
	}
}
