package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The user's trips in the guide, My Pins included, oldest first.
	 */
	public static List<PlaceList> getAllPlaceLists(int guideId, long userId) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListDao().getAllOrdered(guideId, userId);
	}

	/**
	 * The first "Trip N" name that none of the lists has.
	 */
	public static String getNextPlaceListFallbackName(List<PlaceList> placeLists, Context context) {
		List<String> names = new ArrayList<>();
		for (PlaceList placeList : placeLists) {
			names.add(placeList.getName());
		}
		return getNextAvailableName(names, R.string.trip_planner_new_trip_template, context);
	}

	/**
	 * The first "Pin N" name that none of the user's pins has.
	 */
	public static String getNextAvailablePinName(List<PlaceListItem> myPinsItems, Context context) {
		List<String> names = new ArrayList<>();
		for (PlaceListItem item : myPinsItems) {
			names.add(item.getStringData(PlaceListItemDataType.NAME));
		}
		return getNextAvailableName(names, R.string.trip_planner_new_pin_template, context);
	}

	private static String getNextAvailableName(List<String> names, int templateResId, Context context) {
		for (int number = 1; ; number++) {
			String name = context.getString(templateResId, number);
			if (!names.contains(name)) {
				return name;
			}
		}
	}

	/**
	 * The item among the given ones that stands for the guide place, or null.
	 */
	static PlaceListItem findPoiItem(List<PlaceListItem> items, ServerSideChapter poi) {
		for (PlaceListItem item : items) {
			if (item.isLocation() && item.getIntData(PlaceListItemDataType.LOCATION_ID) == poi.getLocationId()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Appends the item to the trip unless the trip holds it already.
	 */
	static void addToPlaceList(PlaceListItem item, PlaceList placeList) throws SQLException {
		PlaceListToPlaceListItemDao linkDao = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao();
		if (!linkDao.getPlaceListItemsOrdered(placeList).contains(item)) {
			long seqOrder = linkDao.queryRawValue("SELECT COALESCE(MAX(seqOrder) + 1, 0) FROM PlaceListToPlaceListItem"
					+ " WHERE placeListId = ?", placeList.getPlaceListId().toString());
			linkDao.create(new PlaceListToPlaceListItem(placeList.getPlaceListId(), item.getPlaceListItemId(), (int) seqOrder));
		}
	}

	/**
	 * The guide place a place item stands for, in the language; null for pins and places the guide
	 * no longer has.
	 */
	static ServerSideChapter loadPoi(PlaceListItem item, Language language) throws SQLException {
		if (!item.isLocation()) {
			return null;
		}
		Guide guide = DBHelperFactory.getHelper().getGuideDao().getGuide(item.getGuideId(), 0, language);
		GuideLocation location = guide == null ? null : DBHelperFactory.getHelper().getGuideLocationDao()
				.getGuideLocationWithId(guide, item.getIntData(PlaceListItemDataType.LOCATION_ID));
		return location == null ? null : new ServerSideChapter(location);
	}
}
