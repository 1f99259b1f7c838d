/*
 * Loads the ordered items of each given trip and marks a trip selected when it holds the item,
 * compared with equals, or when findPoiItem finds the guide place among its items. Row i describes
 * trip i of the list, with that trip's name and colour.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes one row model per trip, in the trips' order, selected when the trip holds the item or
 * guide place; posts PlaceListLinearEntryModelsCreatedEvent unless cancelled or failed.
 */
public class CreatePlaceListLinearEntryModelsTask extends AsyncTask<Void, Void, List<PlaceListLinearEntryModel>> {

	private final List<PlaceList> mPlaceLists;
	private final PlaceListItem mPlaceListItem;
	private final ServerSideChapter mPoi;

	public CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists, PlaceListItem placeListItem) {
		this(placeLists, placeListItem, null);
	}

	public CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists, ServerSideChapter poi) {
		this(placeLists, null, poi);
	}

	private CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists, PlaceListItem placeListItem,
			ServerSideChapter poi) {
		// Copied so that later changes to the caller's list do not change which trips get rows in
		// the background.
		mPlaceLists = new ArrayList<>(placeLists);
		mPlaceListItem = placeListItem;
		mPoi = poi;
	}

	@Override
	protected List<PlaceListLinearEntryModel> doInBackground(Void... params) {
		List<PlaceListLinearEntryModel> models = new ArrayList<>(mPlaceLists.size());
		try {
			for (PlaceList placeList : mPlaceLists) {
				List<PlaceListItem> items = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao()
						.getPlaceListItemsOrdered(placeList);
				// Exactly one of the two is non-null, as each public constructor sets one of them
				// and leaves the other null.
				boolean selected = mPlaceListItem != null ? items.contains(mPlaceListItem)
						: TripPlannerDataHelper.findPoiItem(items, mPoi) != null;
				models.add(new PlaceListLinearEntryModel(placeList.getName(), placeList.getColor(), selected));
			}
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the trips' items", e);
			return null;
		}
		return models;
	}

	@Override
	protected void onPostExecute(List<PlaceListLinearEntryModel> models) {
		// A null result, after a failed read, posts nothing; a cancelled task gets onCancelled in
		// place of this call.
		if (models != null) {
			EventBus.getDefault().post(new PlaceListLinearEntryModelsCreatedEvent(models));
		}
	}
}
