package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the place screen at a place, paging through the given places: loads them and their texts
 * from the guide in the background, then starts PlaceDetailActivity.
 */
public class OpenPoiAsync extends AsyncTask<Void, Void, List<PlaceDetailItem>> {

	private final Activity mActivity;
	private final Location mPoi;
	private final int mIntentFlags;
	private final String mSscPath;
	private final Guide mGuide;
	private final ServerSideChapter mParentChapter;
	private final List<Location> mPois;
	@ColorInt
	private final int mColor;
	private int mStartIndex;

	/**
	 * @param intentFlags   added to the place screen's intent
	 * @param sscPath       the path the places are shown at, handed on to the place screen
	 * @param parentChapter the chapter the places are shown in, handed on to the place screen
	 * @param pois          the places to page through; the place is added when it is not among them
	 * @param color         the screen's colour; 0 for the app's
	 */
	public OpenPoiAsync(Activity activity, Location poi, int intentFlags, String sscPath, Guide guide,
			ServerSideChapter parentChapter, List<? extends Location> pois, @ColorInt int color) {
		mActivity = activity;
		mPoi = poi;
		mIntentFlags = intentFlags;
		mSscPath = sscPath;
		mGuide = guide;
		mParentChapter = parentChapter;
		mPois = new ArrayList<>(pois);
		mColor = color != 0 ? color : ContextCompat.getColor(activity, R.color.color_primary);
	}

	@Override
	protected List<PlaceDetailItem> doInBackground(Void... params) {
		List<PlaceDetailItem> items = new ArrayList<>();
		try {
			GuideLocationDao dao = DBHelperFactory.getHelper().getGuideLocationDao();
			if (indexOf(mPoi.getLocationId()) < 0) {
				mPois.add(0, mPoi);
			}
			for (Location location : mPois) {
				GuideLocation place = dao.getGuideLocationWithId(mGuide, location.getLocationId());
				if (place != null) {
					if (place.getLocationId() == mPoi.getLocationId()) {
						mStartIndex = items.size();
					}
					PlaceDetailItem item = PlaceDetailItem.newItem(new ServerSideChapter(place));
					item.loadText();
					items.add(item);
				}
			}
			return items;
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not load the places of " + mGuide, e);
			return null;
		}
	}

	private int indexOf(int locationId) {
		for (int i = 0; i < mPois.size(); i++) {
			if (mPois.get(i).getLocationId() == locationId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onPostExecute(List<PlaceDetailItem> items) {
		if (items == null || items.isEmpty() || mActivity.isFinishing()) {
			return;
		}
		Intent intent = PlaceDetailActivity.newPlaceDetailIntent(mActivity, mGuide, null, items, mStartIndex, mColor)
				.putExtra(PlaceDetailActivity.EXTRA_PARENT_CHAPTER, mParentChapter)
				.putExtra(PlaceDetailActivity.EXTRA_SSC_PATH, mSscPath)
				.addFlags(mIntentFlags);
		mActivity.startActivity(intent);
	}
}
