package com.garsavex.helpers.search.twpoi;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.GuideLocation;

/**
 * A place of the guide that a search found, described by its type.
 */
public class TwPoiPlaceSearchResult extends PlaceSearchResult {

	private final GuideLocation mGuideLocation;

	public TwPoiPlaceSearchResult(GuideLocation guideLocation) {
		super(PlaceSearchResultType.POI, guideLocation.getName(), guideLocation.getCategorySubName(),
				guideLocation.getLatitude(), guideLocation.getLongitude());
		mGuideLocation = guideLocation;
	}

	public GuideLocation getGuideLocation() {
		return mGuideLocation;
	}
}
