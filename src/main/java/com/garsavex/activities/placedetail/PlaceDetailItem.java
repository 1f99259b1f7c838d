package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GalleryActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.activities.tripplanner.ManageTripsActivity;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A page of the place screen: a place of the guide, or an item of a trip (a custom pin or a place).
 */
public class PlaceDetailItem implements Serializable {

	/** The facts that are the text of a place. */
	private static final List<FactType> TEXT_FACT_TYPES = Arrays.asList(FactType.OTHER_NAMES, FactType.NATIVE_NAME,
			FactType.ADDRESS);

	private final ServerSideChapter mPoi;
	private final PlaceListItem mPlaceListItem;
	private String mText;

	private PlaceDetailItem(ServerSideChapter poi, PlaceListItem placeListItem, String text) {
		mPoi = poi;
		mPlaceListItem = placeListItem;
		mText = text;
	}

	/**
	 * A place of the guide; its text comes with loadText.
	 */
	public static PlaceDetailItem newItem(ServerSideChapter poi) {
		return new PlaceDetailItem(poi, null, "");
	}

	/**
	 * A trip item, with its address and notes as its text.
	 */
	public static PlaceDetailItem newItem(PlaceListItem item) {
		List<String> lines = new ArrayList<>();
		for (PlaceListItemDataType type : new PlaceListItemDataType[] {PlaceListItemDataType.ADDRESS, PlaceListItemDataType.NOTES}) {
			if (item.getStringData(type) != null) {
				lines.add(item.getStringData(type));
			}
		}
		return new PlaceDetailItem(null, item, StringUtils.join(lines, "\n"));
	}

	/**
	 * Reads a place's text from the guide: its other names, native name and address, a line each.
	 */
	void loadText() throws SQLException {
		List<String> lines = new ArrayList<>();
		for (Fact fact : mPoi.getFacts(mPoi.getLanguage())) {
			if (TEXT_FACT_TYPES.contains(fact.getTypeEnum())) {
				lines.add(fact.getValue());
			}
		}
		mText = StringUtils.join(lines, "\n");
	}

	public String getTitle() {
		return mPoi != null ? mPoi.getTitle() : mPlaceListItem.getStringData(PlaceListItemDataType.NAME);
	}

	/** The name of the place's type; null for a trip item. */
	public CharSequence getTypeName() {
		return mPoi != null ? mPoi.getCategorySubName() : null;
	}

	public String getText() {
		return mText;
	}

	/** The screen that manages the trips holding this page's place or item. */
	Intent newManageTripsIntent(Activity activity, Guide guide) {
		long userId = UserAccountManager.getInstance().getSignedInUserId();
		return mPoi != null ? ManageTripsActivity.newIntent(activity, guide, userId, mPoi)
				: ManageTripsActivity.newIntent(activity, guide, userId, mPlaceListItem);
	}

	/** The gallery of the page's place photos; null for a trip item or a place without photos. */
	Intent newPhotosIntent(Activity activity) {
		try {
			return mPoi != null && !mPoi.getLocationImagesGrouped().isEmpty() ? GalleryActivity.newPlacePhotosIntent(activity, mPoi) : null;
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the photos of " + mPoi, e);
			return null;
		}
	}

	/** The map opened from this page, with the page's place or trip item selected. */
	Intent newMapIntent(Activity activity, Guide guide) {
		Intent intent = new Intent(activity, MapActivity.class).putExtra(MapFragment.KEY_CURRENT_GUIDE, guide)
				.putExtra(MapFragment.KEY_OPENED_FROM_DETAIL, true);
		return mPoi != null ? intent.putExtra(MapFragment.KEY_SERVER_SIDE_CHAPTER, mPoi)
				.putExtra(MapFragment.KEY_PRESELECTED_LOCATION_ID, mPoi.getLocationId())
				: intent.putExtra(MapFragment.KEY_PRESELECTED_PLACE_LIST_ITEM, mPlaceListItem);
	}
}
