/*
 * Searches the guide's places in the local database through the DAO from DBHelperFactory, passing
 * the guide, the current reference location, the query and a result cap. Each GuideLocation found
 * becomes a TwPoiPlaceSearchResult in the DAO's order. A SQLException from the query is not caught
 * here; it reaches the caller.
 */
package com.garsavex.helpers.search.twpoi;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the guide's places whose name, other names, native name or address hold the search text,
 * the best ranked and nearest first.
 */
public class TwPoiPlaceSearchProvider implements PlaceSearchProvider {

	/**
	 * Passed to the DAO as the limit on places it returns.
	 */
	private static final int MAX_RESULT_COUNT = 10;

	private final UserGuideReferenceLocationProvider mReferenceLocationProvider;
	private final Guide mGuide;

	public TwPoiPlaceSearchProvider(UserGuideReferenceLocationProvider referenceLocationProvider, Guide guide) {
		mReferenceLocationProvider = referenceLocationProvider;
		mGuide = guide;
	}

	@Override
	public List<PlaceSearchResult> search(String query) throws SQLException {
		List<PlaceSearchResult> results = new ArrayList<>();
		// The reference location is fetched per call, so the distance order reflects where the
		// user is at search time.
		for (GuideLocation location : DBHelperFactory.getHelper().getGuideLocationDao().getFilteredRankedGuideLocationsByDistance(
				mGuide, mReferenceLocationProvider.getReferenceLocation(), query, MAX_RESULT_COUNT)) {
			results.add(new TwPoiPlaceSearchResult(location));
		}
		return results;
	}
}
