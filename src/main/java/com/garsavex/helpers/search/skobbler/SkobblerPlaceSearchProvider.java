/*
 * Turns a text query into address results through the Skobbler SDK's search manager, limited to
 * one country code and biased toward a reference location read at each call. Each SDK hit becomes
 * a SkobblerPlaceSearchResult with its name, city and coordinates, in the order the SDK returns
 * them, so the provider adds no sorting or limit of its own.
 */
package com.garsavex.helpers.search.skobbler;

import android.location.Location;

import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds addresses in the guide's country with the Skobbler map SDK's search, nearest first.
 */
public class SkobblerPlaceSearchProvider implements PlaceSearchProvider {

	private final String mCountryCode;
	private final UserGuideReferenceLocationProvider mReferenceLocationProvider;
	private final boolean mAllowOnlineSearch;

	/**
	 * @param allowOnlineSearch whether the search may go online; else it searches the downloaded maps
	 */
	public SkobblerPlaceSearchProvider(String countryCode, UserGuideReferenceLocationProvider referenceLocationProvider,
			boolean allowOnlineSearch) {
		mCountryCode = countryCode;
		mReferenceLocationProvider = referenceLocationProvider;
		mAllowOnlineSearch = allowOnlineSearch;
	}

	@Override
	public List<PlaceSearchResult> search(String query) {
		// Read anew on each search, so the bias follows the user; a null reference location would
		// throw when its latitude is read below.
		Location near = mReferenceLocationProvider.getReferenceLocation();
		List<PlaceSearchResult> results = new ArrayList<>();
		for (SKSearchResult address : SKSearchManager.getInstance().search(query, mCountryCode,
				new SKCoordinate(near.getLatitude(), near.getLongitude()), mAllowOnlineSearch)) {
			// The city is passed once but serves twice, as the result's description and as its
			// address boundary.
			results.add(new SkobblerPlaceSearchResult(address.getName(), address.getCity(), address.getLocation().getLatitude(),
					address.getLocation().getLongitude()));
		}
		return results;
	}
}
