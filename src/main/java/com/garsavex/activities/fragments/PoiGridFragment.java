/*
 * Adds a map action to a filtering grid of places. Selecting it starts MapActivity with the guide,
 * the parent chapter, the location ids of the places shown and the current filter options and
 * whitelist.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;

/**
 * A filtering grid of places, which also offers them on the map (action_map, newMapIntent).
 */
public class PoiGridFragment extends FilteringSscGridFragment {

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The map item is shown unless a subclass overrides showMapAction to return false.
		menu.findItem(R.id.action_map).setVisible(showMapAction());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_map) {
			startActivity(newMapIntent());
			// Returning true marks the selection as handled, so super never sees it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean showMapAction() {
		return true;
	}

	/**
	 * The map of the shown places, under the map screen's argument keys.
	 */
	public Intent newMapIntent() {
		// Ids follow the order getShownPlaces returns.
		ArrayList<Integer> locationIds = new ArrayList<>();
		for (ServerSideChapter place : getShownPlaces()) {
			locationIds.add(place.getLocationId());
		}
		return new Intent(getActivity(), MapActivity.class).putExtra("current_guide", getGuide()).putExtra("server_side_chapter", getParentChapter())
				.putIntegerArrayListExtra("location_ids", locationIds).putExtra("is_virtual_chapter", isVirtualChapter())
				.putExtra("key_place_filter_options", getPlaceFilterOptions())
				.putExtra(KEY_PLACE_FILTER_OPTIONS_WHITELIST, getPlaceFilterOptionsWhitelist());
	}
}
