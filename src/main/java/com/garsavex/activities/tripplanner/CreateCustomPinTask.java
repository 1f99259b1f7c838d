/*
 * Builds the pin item in the constructor from the given fields and the guide's id. In the
 * background it takes the first My Pins trip among the user's trips of the guide, or creates one
 * named from resources with the least used colour of those trips, then stores the pin and links it
 * to that trip while holding the TripPlannerDataHelper class lock. onPostExecute reads mMyPins and
 * mMyPinsCreated, which only doInBackground sets.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

/**
 * Saves a pin (a dropped one, or a searched address) into the user's My Pins trip, making that
 * trip when missing. Posts PlaceListCreatedEvent for a new My Pins trip, then
 * ItemAddedToPlaceListEvent.
 */
public class CreateCustomPinTask extends AsyncTask<Void, Void, PlaceListItem> {

	private final PlaceListItem mPin;
	private final Guide mGuide;
	private final long mUserId;
	private final Context mContext;
	private PlaceList mMyPins;
	private boolean mMyPinsCreated;

	public CreateCustomPinTask(PlaceItemPinType pinType, String name, double latitude, double longitude, String address,
			String subTitle, Guide guide, long userId, Context context) {
		mPin = new PlaceListItem(pinType, name, latitude, longitude, address, subTitle, guide.getGuideId());
		mGuide = guide;
		mUserId = userId;
		// Only the application context is kept, so the running task does not hold on to the
		// calling screen; it is used only for the trip name.
		mContext = context.getApplicationContext();
	}

	@Override
	protected PlaceListItem doInBackground(Void... params) {
		// Trip writes run one at a time (see AddItemToPlaceListTask).
		synchronized (TripPlannerDataHelper.class) {
			try {
				List<PlaceList> placeLists = TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(), mUserId);
				for (PlaceList placeList : placeLists) {
					if (placeList.isMyPinsList()) {
						mMyPins = placeList;
						break;
					}
				}
				if (mMyPins == null) {
					// The colour is picked from the trips loaded above, so a new My Pins trip
					// avoids colours already in heavy use.
					mMyPins = new PlaceList(PlaceListType.MY_PINS, mContext.getString(R.string.trip_planner_my_pins_name),
							TripPlannerDecorationHelper.getLeastUsedColor(placeLists), mGuide.getGuideId(), mUserId,
							mGuide.getLanguage());
					DBHelperFactory.getHelper().getPlaceListDao().create(mMyPins);
					// Set only after the trip was stored; if storing the pin then fails, the
					// created event is still posted but no item event.
					mMyPinsCreated = true;
				}
				DBHelperFactory.getHelper().getDao(PlaceListItem.class).create(mPin);
				TripPlannerDataHelper.addToPlaceList(mPin, mMyPins);
				return mPin;
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not save the pin", e);
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(PlaceListItem pin) {
		// The created event goes first so that listeners know the trip before an item is added to
		// it.
		if (mMyPinsCreated) {
			EventBus.getDefault().post(new PlaceListCreatedEvent(mMyPins));
		}
		if (pin != null) {
			EventBus.getDefault().post(new ItemAddedToPlaceListEvent(pin, mMyPins, null));
		}
	}
}
