/*
 * Field initializers launch the app and commit a probe fragment into the launcher activity's
 * container before each test. The probe records what the activity forwards to it, so the tests can
 * assert on back handling, new-intent extras and the sequence of network statuses.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.garsavex.AppDriver;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.network.NetworkManagerInterface.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host hands back presses, new intents and network changes on to its fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractFragmentActivityTest {

	public static class ProbeFragment extends AbstractFragment {
		/**
		 * Whether the probe consumes Back; true keeps the activity from finishing.
		 */
		boolean mConsumeBack = true;
		Bundle mNewIntentExtras;
		final List<Status> mNetworkChanges = new ArrayList<>();

		@Override
		protected int getContentViewResourceId() {
			// A framework layout, so the probe needs no layout of its own.
			return android.R.layout.simple_list_item_1;
		}

		@Override
		public boolean onBackPressed() {
			return mConsumeBack;
		}

		@Override
		public void onNewIntent(Bundle extras) {
			mNewIntentExtras = extras;
		}

		@Override
		public void onNetworkStatusChanged(Status previousStatus, Status currentStatus) {
			// Stores each change as a previous, current pair, in arrival order.
			mNetworkChanges.addAll(Arrays.asList(previousStatus, currentStatus));
		}
	}

	/**
	 * Runs once per test instance, in textual order: the launch first, then the unchecked cast,
	 * which throws ClassCastException if the launcher activity is not an AbstractFragmentActivity.
	 */
	private final AppDriver mApp = AppDriver.launch();
	private final AbstractFragmentActivity mActivity = mApp.current(AbstractFragmentActivity.class);
	private final ProbeFragment mFragment = new ProbeFragment();

	{
		// commitNow attaches the fragment synchronously, so it is in place before any test method
		// runs.
		mActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commitNow();
	}

	@Test
	public void backPressesAndNewIntentsReachTheFragment() {
		// The probe consumes this first press, so the activity stays; after the probe stops
		// consuming, the next press finishes the activity.
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		mFragment.mConsumeBack = false;
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());

		mActivity.onNewIntent(new Intent().putExtra("guide_id", 7));
		assertEquals(7, mFragment.mNewIntentExtras.getInt("guide_id"));
	}

	@Test
	public void networkChangesReachTheStartedFragment() {
		Context context = mActivity.getApplicationContext();
		// A null active network counts as disconnected. settle() delivers the broadcast, so the
		// list holds one change, from the initial CONNECTED status to DISCONNECTED.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		mApp.settle();
		assertEquals(Arrays.asList(Status.CONNECTED, Status.DISCONNECTED), mFragment.mNetworkChanges);
		assertEquals(Status.DISCONNECTED, mFragment.getNetworkManager().getStatus());
	}
}
