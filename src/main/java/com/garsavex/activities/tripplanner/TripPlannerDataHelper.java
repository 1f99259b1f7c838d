package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;

import java.sql.SQLException;

/**
 * Reads and writes the user's trips (place lists).
 */
public final class TripPlannerDataHelper {

	private TripPlannerDataHelper() {
	}

	public static boolean hasAnyPlaceLists(int guideId, long userId) throws SQLException {
		return !DBHelperFactory.getHelper().getPlaceListDao().getAllOrdered(guideId, userId).isEmpty();
	}

	/**
	 * Creates the user's first trip of a guide, named after the guide. There is no trip sync
	 * server, so the trip is only stored here whatever syncNow says.
	 */
	public static PlaceList createMyDestinationList(int guideId, long userId, String name, Language language,
			Context context, boolean syncNow) throws SQLException {
		PlaceList placeList = new PlaceList(PlaceListType.STANDARD_LIST, name,
				ContextCompat.getColor(context, R.color.color_accent), guideId, userId, language);
		DBHelperFactory.getHelper().getPlaceListDao().create(placeList);
		return placeList;
	}
}
