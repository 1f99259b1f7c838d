/*
 * Shows each DeveloperOption as a row of a list. A tap runs onOptionSelected for that option and
 * then redraws the row. Toggles flip a value held by TwLog, ApiManager or the user's preferences.
 * Actions clear the image caches, reset the tutorials or empty the location path table, then
 * confirm with a toast.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.tutorial.Tutorial;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Lists every DeveloperOption (DeveloperOptionListAdapter). A tap flips a toggle's setting or runs
 * the option's action on this device; the options that need the API server or the store do nothing.
 */
public class DeveloperOptionsActivity extends AbstractFragmentActivity {

	private DeveloperOptionListAdapter mAdapter;

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, DeveloperOptionsActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer_options);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		RecyclerView list = (RecyclerView) findViewById(R.id.developer_options_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new DeveloperOptionListAdapter(this);
		// All enum values are listed, including the ones the switch below ignores.
		mAdapter.setDataSource(Arrays.asList(DeveloperOption.values()));
		mAdapter.setOnItemPrimaryActionListener(new BaseRecyclerViewAdapter.OnItemPrimaryActionListener() {
			@Override
			public void onItemPrimaryAction(int position) {
				onOptionSelected(mAdapter.getItem(position));
				// The row is redrawn so that a toggle shows its new state.
				mAdapter.notifyItemChanged(position);
			}
		});
		list.setAdapter(mAdapter);
	}

	private void onOptionSelected(DeveloperOption option) {
		UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
		switch (option) {
			case LOGGING:
				// The value is held by TwLog, not by the preferences.
				TwLog.setLoggingEnabled(!TwLog.isLoggingEnabled());
				break;
			case SHOW_NETWORK_SETTINGS_OVERLAY:
				preferences.setShowNetworkSettingsOverlay(!preferences.showNetworkSettingsOverlay());
				break;
			case TEST_ADS:
				preferences.setShowTestAds(!preferences.shouldShowTestAds());
				break;
			case AD_REQUEST_TOAST:
				preferences.setShowAdRequestToast(!preferences.shouldShowAdRequestToast());
				break;
			case API_NETWORK_DEBUGGING:
				ApiManager.getInstance().setApiNetworkDebuggingEnabled(!ApiManager.getInstance().isApiNetworkDebuggingEnabled());
				break;
			case GUIDE_NAVIGATION_SYNC:
				preferences.setSyncGuideNavigation(!preferences.shouldSyncGuideNavigation());
				break;
			case SHOW_SSC_ID_ON_TAP:
				preferences.setShowChapterIdOnTap(!preferences.shouldShowChapterIdOnTap());
				break;
			case CLEAR_IMAGE_CACHES:
				// Glide clears the memory cache on the main thread and the disk cache on a
				// background thread.
				Glide.get(this).clearMemory();
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						Glide.get(getApplicationContext()).clearDiskCache();
					}
				});
				// The toast shows at once, before the disk cache clear has finished.
				showDone();
				break;
			case RESET_TUTORIALS:
				Tutorial.resetAll(this);
				showDone();
				break;
			case CLEAR_LOCATION_PATH:
				try {
					// Deletes every row of the table. The toast shows only when this succeeds; a
					// failure is only logged.
					DBHelperFactory.getHelper().getLocationPathDao().deleteBuilder().delete();
					showDone();
				} catch (SQLException e) {
					TwLog.e(getClass(), "Could not clear the LocationPath table", e);
				}
				break;
			// A tap on these options changes nothing, though its row is still redrawn.
			default:
				// The other options need the API server or the store.
				break;
		}
	}

	private void showDone() {
		Toast.makeText(this, R.string.developer_options_done, Toast.LENGTH_SHORT).show();
	}

	/** Up closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
