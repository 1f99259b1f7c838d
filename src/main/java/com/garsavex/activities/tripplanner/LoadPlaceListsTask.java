/*
 * Reads the trips in the background and posts them to the default event bus on the main thread.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads the user's trips of a guide and posts PlaceListsLoadedEvent, unless cancelled or failed.
 */
public class LoadPlaceListsTask extends AsyncTask<Void, Void, List<PlaceList>> {

	private final int mGuideId;
	private final long mUserId;

	public LoadPlaceListsTask(int guideId, long userId) {
		mGuideId = guideId;
		mUserId = userId;
	}

	@Override
	protected List<PlaceList> doInBackground(Void... params) {
		try {
			return TripPlannerDataHelper.getAllPlaceLists(mGuideId, mUserId);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not load the trips", e);
			// Null marks the failure, so onPostExecute posts nothing; an empty list is still
			// posted.
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<PlaceList> placeLists) {
		if (placeLists != null) {
			EventBus.getDefault().post(new PlaceListsLoadedEvent(placeLists));
		}
	}
}
