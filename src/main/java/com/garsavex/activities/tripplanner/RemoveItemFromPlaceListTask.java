/*
 * Runs the removal off the main thread and then tells the rest of the app on the main thread.
 * doInBackground holds the lock on TripPlannerDataHelper.class, so it does not overlap other trip
 * writes. Under that lock it finds the item, deletes this trip's link to it, deletes the item once
 * nothing links to it, and loads its guide place. onPostExecute posts the event only when
 * doInBackground returned an item. mPoi is shared by the two steps: doInBackground fills it and
 * onPostExecute reads it.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Collections;

/**
 * Removes a trip item, or a guide place, from a trip and posts ItemRemovedFromPlaceListsEvent. An
 * item that no trip holds any more is deleted. For an item, the guide place it stands for is read
 * in the given language.
 */
public class RemoveItemFromPlaceListTask extends AsyncTask<Void, Void, PlaceListItem> {

	private final PlaceList mPlaceList;
	private final Language mLanguage;
	private final PlaceListItem mPlaceListItem;
	/**
	 * Not final: the guide-place constructor sets it, and for the item constructor doInBackground
	 * fills it in before onPostExecute reads it.
	 */
	private ServerSideChapter mPoi;

	public RemoveItemFromPlaceListTask(PlaceListItem placeListItem, PlaceList placeList, Language language) {
		mPlaceListItem = placeListItem;
		mPlaceList = placeList;
		mLanguage = language;
	}

	/**
	 * mLanguage stays null here, which is fine because loadPoi is only reached when mPlaceListItem
	 * is set.
	 */
	public RemoveItemFromPlaceListTask(ServerSideChapter poi, PlaceList placeList) {
		mPoi = poi;
		mPlaceList = placeList;
		mPlaceListItem = null;
		mLanguage = null;
	}

	@Override
	protected PlaceListItem doInBackground(Void... params) {
		// Trip writes run one at a time (see AddItemToPlaceListTask).
		synchronized (TripPlannerDataHelper.class) {
			try {
				PlaceListToPlaceListItemDao linkDao = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao();
				// For a guide place, the item is the trip's item whose location id matches; if the
				// trip does not hold the place, the task returns null and posts nothing.
				PlaceListItem item = mPlaceListItem != null ? mPlaceListItem
						: TripPlannerDataHelper.findPoiItem(linkDao.getPlaceListItemsOrdered(mPlaceList), mPoi);
				if (item == null) {
					return null;
				}
				DeleteBuilder<PlaceListToPlaceListItem, Void> delete = linkDao.deleteBuilder();
				// Only the link between this trip and this item goes; the item's links to other
				// trips stay.
				delete.where().eq("placeListId", mPlaceList.getPlaceListId()).and().eq("placeListItemId", item.getPlaceListItemId());
				delete.delete();
				// An item in trips A and B that is removed from A keeps one link and survives;
				// removing it from B as well leaves no links, and the item row is deleted.
				if (linkDao.queryForEq("placeListItemId", item.getPlaceListItemId()).isEmpty()) {
					DBHelperFactory.getHelper().getDao(PlaceListItem.class).delete(item);
				}
				// For a pin, or a place the guide no longer has, loadPoi gives null, so the event
				// carries a null place.
				if (mPlaceListItem != null) {
					mPoi = TripPlannerDataHelper.loadPoi(item, mLanguage);
				}
				return item;
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not remove from the trip", e);
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(PlaceListItem item) {
		// A null result means the trip did not hold the place, or the database failed; either way
		// no event goes out.
		if (item != null) {
			EventBus.getDefault().post(new ItemRemovedFromPlaceListsEvent(item, Collections.singletonList(mPlaceList), mPoi));
		}
	}
}
