package com.garsavex.helpers.search;

import java.util.List;

/**
 * Finds places for a search text; called off the main thread.
 */
public interface PlaceSearchProvider {

	List<PlaceSearchResult> search(String query) throws Exception;
}
