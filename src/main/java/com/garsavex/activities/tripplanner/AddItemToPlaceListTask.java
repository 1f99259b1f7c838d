package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

/**
 * Adds a trip item, or a guide place, to a trip and posts ItemAddedToPlaceListEvent. A guide place
 * has one item shared by all the user's trips of the guide; it is made when no trip holds it yet.
 */
public class AddItemToPlaceListTask extends AsyncTask<Void, Void, PlaceListItem> {

	private final PlaceList mPlaceList;
	private ServerSideChapter mPoi;
	private PlaceListItem mPlaceListItem;

	public AddItemToPlaceListTask(PlaceListItem placeListItem, PlaceList placeList) {
		mPlaceListItem = placeListItem;
		mPlaceList = placeList;
	}

	public AddItemToPlaceListTask(ServerSideChapter poi, PlaceList placeList) {
		mPoi = poi;
		mPlaceList = placeList;
	}

	@Override
	protected PlaceListItem doInBackground(Void... params) {
		// Trip writes run one at a time, so that two adds of a place cannot make two items for it.
		synchronized (TripPlannerDataHelper.class) {
			try {
				PlaceListItem item = mPlaceListItem;
				if (item == null) {
					for (PlaceList placeList : TripPlannerDataHelper.getAllPlaceLists(mPoi.getGuideId(), mPlaceList.getUserId())) {
						item = TripPlannerDataHelper.findPoiItem(DBHelperFactory.getHelper()
								.getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(placeList), mPoi);
						if (item != null) {
							break;
						}
					}
					if (item == null) {
						item = new PlaceListItem(mPoi);
						DBHelperFactory.getHelper().getDao(PlaceListItem.class).create(item);
					}
				} else {
					mPoi = TripPlannerDataHelper.loadPoi(item, mPlaceList.getLanguage());
				}
				TripPlannerDataHelper.addToPlaceList(item, mPlaceList);
				return item;
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not add to the trip", e);
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(PlaceListItem item) {
		if (item != null) {
			EventBus.getDefault().post(new ItemAddedToPlaceListEvent(item, mPlaceList, mPoi));
		}
	}
}
