/*
 * Resolves a what3words address to one result, or to an empty list. The query is normalized,
 * converted by the What3Words stub, and kept only when isInArea accepts the square. The guide's
 * bounding box decides when present, else a 40 km distance from the reference location. The result
 * name is rebuilt with "///" so both input forms display alike.
 */
package com.garsavex.helpers.search.what3words;

import android.location.Location;

import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.BoundingBox;
import com.garsavex.stubs.what3words.What3Words;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the square that a what3words address ("///word.word.word" or "word.word.word") names,
 * when it lies in the guide's boundaries, or without them near the search's reference location.
 */
public class What3WordsPlaceSearchProvider implements PlaceSearchProvider {

	/** Without boundaries, squares this far from the reference location are found. */
	private static final float MAX_DISTANCE_METERS = 40000f;

	private final UserGuideReferenceLocationProvider mReferenceLocationProvider;
	/**
	 * May be null; isInArea then falls back to the distance check.
	 */
	private final BoundingBox mBoundingBox;

	public What3WordsPlaceSearchProvider(UserGuideReferenceLocationProvider referenceLocationProvider, BoundingBox boundingBox) {
		mReferenceLocationProvider = referenceLocationProvider;
		mBoundingBox = boundingBox;
	}

	@Override
	public List<PlaceSearchResult> search(String query) {
		List<PlaceSearchResult> results = new ArrayList<>();
		// Example: "  ///Alpha.Beta.Gamma " becomes "alpha.beta.gamma"; the ^ anchor strips only a
		// leading triple slash, and Locale.ROOT keeps lowercasing independent of the device
		// language.
		String words = query.trim().replaceFirst("^///", "").toLowerCase(Locale.ROOT);
		double[] square = What3Words.convertToCoordinates(words);
		// A null array means the words did not resolve; index 0 is latitude, 1 is longitude.
		if (square != null && isInArea(square[0], square[1])) {
			results.add(new PlaceSearchResult(PlaceSearchResultType.WHAT3WORDS, "///" + words, "what3words", square[0], square[1]));
		}
		return results;
	}

	private boolean isInArea(double latitude, double longitude) {
		if (mBoundingBox != null) {
			// Every bound is inclusive, so a square exactly on the edge counts as inside.
			return latitude >= mBoundingBox.getMinimumLatitude() && latitude <= mBoundingBox.getMaximumLatitude()
					&& longitude >= mBoundingBox.getMinimumLongitude() && longitude <= mBoundingBox.getMaximumLongitude();
		}
		// The provider string only labels the Location; distanceTo returns meters, compared with
		// MAX_DISTANCE_METERS.
		Location square = new Location("what3words");
		square.setLatitude(latitude);
		square.setLongitude(longitude);
		return square.distanceTo(mReferenceLocationProvider.getReferenceLocation()) <= MAX_DISTANCE_METERS;
	}
}
