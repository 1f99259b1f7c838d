/*
 * Builds intents holding the guide, the user id and either the guide place or the trip item, all
 * under ManageTripsFragment's keys. On first creation it places that fragment in a FrameLayout
 * made in code, with the intent's extras as its arguments, so the fragment reads the same keys the
 * intents wrote.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

/**
 * Hosts ManageTripsFragment, which manages the trips of a guide place or of a trip item; its
 * extras are the fragment's arguments.
 */
public class ManageTripsActivity extends AbstractFragmentActivity {

	public static Intent newIntent(Activity activity, Guide guide, long userId, ServerSideChapter poi) {
		return newIntent(activity, guide, userId).putExtra(ManageTripsFragment.KEY_POI, poi);
	}

	public static Intent newIntent(Activity activity, Guide guide, long userId, PlaceListItem placeListItem) {
		return newIntent(activity, guide, userId).putExtra(ManageTripsFragment.KEY_PLACE_LIST_ITEM, placeListItem);
	}

	/**
	 * Shared by both public builders; each adds just one of the place or the item, and the
	 * fragment is left to tell which key is present.
	 */
	private static Intent newIntent(Activity activity, Guide guide, long userId) {
		return new Intent(activity, ManageTripsActivity.class).putExtra(ManageTripsFragment.KEY_GUIDE, guide)
				.putExtra(ManageTripsFragment.KEY_USER_ID, userId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		// The container needs this id so that the fragment transaction below can add into it.
		container.setId(R.id.fragment_container);
		setContentView(container);
		// After recreation the fragment manager restores the fragment itself, so adding here again
		// would show two copies.
		if (savedInstanceState == null) {
			ManageTripsFragment fragment = new ManageTripsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	/** The fragment's app bar has Up, which closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
