/*
 * Builds the trip in the constructor and stores it in the background; on success onPostExecute
 * posts the stored trip to the event bus, on failure nothing is posted.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Stores a new trip and posts PlaceListCreatedEvent. A trip known elsewhere keeps its id and
 * creation time; both are null for a new one.
 */
public class CreatePlaceListTask extends AsyncTask<Void, Void, PlaceList> {

	private final PlaceList mPlaceList;

	public CreatePlaceListTask(PlaceListType type, String name, int color, int guideId, long userId, Language language,
			UUID placeListId, Long created) {
		mPlaceList = new PlaceList(type, name, color, guideId, userId, language);
		// The id and creation time override the new trip's own only when given; null keeps what
		// the PlaceList constructor set.
		if (placeListId != null) {
			mPlaceList.setPlaceListId(placeListId);
		}
		if (created != null) {
			mPlaceList.setCreated(created);
		}
	}

	@Override
	protected PlaceList doInBackground(Void... params) {
		try {
			DBHelperFactory.getHelper().getPlaceListDao().create(mPlaceList);
			return mPlaceList;
		} catch (SQLException e) {
			// A failed store returns null, so onPostExecute posts no event.
			TwLog.e(getClass(), "Could not create the trip", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaceList placeList) {
		if (placeList != null) {
			EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));
		}
	}
}
