package com.garsavex.helpers.search;

import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Searches with several providers at once: the results of all, guide places first, then addresses,
 * then what3words addresses. A provider that fails adds nothing.
 */
public class PlaceSearchAggregator {

	private final List<PlaceSearchProvider> mProviders;

	public PlaceSearchAggregator(PlaceSearchProvider... providers) {
		mProviders = Arrays.asList(providers);
	}

	public List<PlaceSearchResult> search(String query) {
		List<PlaceSearchResult> results = new ArrayList<>();
		for (PlaceSearchProvider provider : mProviders) {
			try {
				results.addAll(provider.search(query));
			} catch (Exception e) {
				TwLog.w(getClass(), "Search failed in " + provider, e);
			}
		}
		Collections.sort(results, new Comparator<PlaceSearchResult>() {
			@Override
			public int compare(PlaceSearchResult first, PlaceSearchResult second) {
				return first.getType().compareTo(second.getType());
			}
		});
		return results;
	}
}
