/*
 * Binds each developer option to a settings row showing its label, an optional subtitle and an
 * optional toggle. onBindViewHolder asks isCheckable whether to show the toggle and only then
 * calls isChecked, which reads the current state from logging, shared preferences or the API
 * manager. getSubtitle supplies fixed descriptions or live values such as the request server URL,
 * partner IDs, start count and currency code. Every option uses the same row layout, and the view
 * holder looks up the three row views once when it is created.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

class DeveloperOptionListAdapter
	extends BaseCollectionViewAdapter<DeveloperOption, DeveloperOptionListAdapter.DeveloperOptionListItemViewHolder> {

	DeveloperOptionListAdapter(Activity context) {
		super(context);
	}

	@Override
	public DeveloperOptionListItemViewHolder onCreateViewHolder(DeveloperOption item, View view) {
		return new DeveloperOptionListItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(int position, DeveloperOption item, DeveloperOptionListItemViewHolder viewHolder) {
		viewHolder.mTitle.setText(item.toString());

		// The toggle is shown and set only for checkable options; isChecked throws
		// IllegalArgumentException for any other option, so the isCheckable test must come first.
		if (isCheckable(item)) {
			viewHolder.mToggle.setVisibility(View.VISIBLE);
			viewHolder.mToggle.setChecked(isChecked(item));
		}
		else {
			viewHolder.mToggle.setVisibility(View.GONE);
		}

		// TextUtils.isEmpty treats both null and an empty string as empty, so the null default
		// case and an empty currency code both hide the subtitle. Both branches set visibility, so
		// a row's state never depends on what it showed before.
		String subtitle = getSubtitle(item);
		if (!TextUtils.isEmpty(subtitle)) {
			viewHolder.mSubtitle.setVisibility(View.VISIBLE);
			viewHolder.mSubtitle.setText(subtitle);
		}
		else {
			viewHolder.mSubtitle.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutResId(DeveloperOption item) {
		return R.layout.setting_list_item;
	}

	/**
	 * Returns fixed descriptions for action options and live values for informational ones, read
	 * at bind time, so a row shows the value current when it is bound.
	 */
	private String getSubtitle(DeveloperOption option) {
		switch (option) {
			case LOGGING: {
				return "Log app events to LogCat";
			}

			case API_REQUEST_SERVER: {
				return ApiManager.getInstance().getApiRequestServerUrl().toString();
			}

			case SERVER_INFO: {
				return "Info about " + ApiManager.getInstance().getApiRequestServerUrl().toString();
			}

			case SHOW_NETWORK_SETTINGS_OVERLAY: {
				return "Show an app bar overlay with the current network settings";
			}

			case AB_TESTING: {
				return "Change your A/B testing variants";
			}

			case API_PARTNER_ID: {
				String partnerId = ApiManager.getInstance().getApiPartnerId();
				// An empty partner ID is shown as N/A instead of an empty string, which would
				// otherwise hide the subtitle.
				return partnerId.isEmpty() ? "N/A" : partnerId;
			}

			case API_UP_SELL_PARTNER_ID: {
				String upSellPartnerId = ApiManager.getInstance().getApiUpSellPartnerId();
				return upSellPartnerId.isEmpty() ? "N/A" : upSellPartnerId;
			}

			case SEND_PUSH_NOTIFICATION: {
				return "Tell the server to send a push of the chosen type to this device";
			}

			case SEND_UA_HASH_VIA_EMAIL: {
				return "Sends the ua_hash of this device via e-mail";
			}

			case RESET_DEVICE: {
				return "Reset any server-side entries related to this device";
			}

			case RESET_STORE_IAPS: {
				return "WARNING: Do this only to reset test purchases - no refund possible!";
			}

			case UNLINK_MOBILE_SALES: {
				return "Reset any guide and package sales links for the current user";
			}

			case APP_START_COUNT: {
				// The start count is converted to text; for example a count of 3 shows the
				// subtitle 3.
				return String.valueOf(DataController.getInstance().getUserSharedPreferences().getAppStartCount());
			}

			case TEST_ADS: {
				return "Display test ads throughout the app";
			}

			case AD_REQUEST_TOAST: {
				return "Show a toast with ad information whenever an ad request is made";
			}

			case CLEAR_IMAGE_CACHES: {
				return "Deletes all the images from the memory and disk caches";
			}

			case RESET_TUTORIALS: {
				return "Resets all the tutorials in the app so they can be viewed again";
			}

			case PREFERRED_CURRENCY: {
				return DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
			}

			case API_NETWORK_DEBUGGING: {
				return "Enable detailed API request logging on the server for this client";
			}

			case GUIDE_NAVIGATION_SYNC: {
				return "If a user is logged in, tell the server when an SSC is opened";
			}

			case SHOW_SSC_ID_ON_TAP: {
				return "Show the ID of an SSC in a Toast when it's tapped";
			}

			case CLEAR_LOCATION_PATH: {
				return "Clear the content of the LocationPath table";
			}
			
			// Returns null for any option without a case, which onBindViewHolder treats as no
			// subtitle.
			default: {
				return null;
			}
		}
	}

	/**
	 * Lists the options that have an on/off state; this set must match the cases in isChecked,
	 * since an option returning true here but missing there throws when bound.
	 */
	private boolean isCheckable(DeveloperOption option) {
		switch (option) {
			case LOGGING:
			case SHOW_NETWORK_SETTINGS_OVERLAY:
			case TEST_ADS:
			case AD_REQUEST_TOAST:
			case API_NETWORK_DEBUGGING:
			case GUIDE_NAVIGATION_SYNC:
			case SHOW_SSC_ID_ON_TAP:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Reads each toggle's current state from its source: TwLog for logging, the API manager for
	 * network debugging, and user shared preferences for the rest.
	 */
	private boolean isChecked(DeveloperOption option) {
		UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();

		switch (option) {
			case LOGGING:
				return TwLog.isLoggingEnabled();

			case SHOW_NETWORK_SETTINGS_OVERLAY:
				return sharedPreferences.showNetworkSettingsOverlay();

			case TEST_ADS:
				return sharedPreferences.shouldShowTestAds();

			case AD_REQUEST_TOAST:
				return sharedPreferences.shouldShowAdRequestToast();

			case API_NETWORK_DEBUGGING:
				return ApiManager.getInstance().isApiNetworkDebuggingEnabled();

			case GUIDE_NAVIGATION_SYNC:
				return sharedPreferences.shouldSyncGuideNavigation();

			case SHOW_SSC_ID_ON_TAP:
				return sharedPreferences.shouldShowChapterIdOnTap();

			default:
				// Reached only if isCheckable and this switch disagree, since onBindViewHolder
				// calls this method only for checkable options.
				throw new IllegalArgumentException("Non-checkable DeveloperOption: " + option.name());
		}
	}

	/**
	 * Caches the title, subtitle and toggle views of one row so binding does not repeat the
	 * findViewById lookups.
	 */
	static class DeveloperOptionListItemViewHolder extends ViewHolder {

		private TextView mTitle;
		private TextView mSubtitle;
		private CompoundButton mToggle;

		DeveloperOptionListItemViewHolder(View view) {
			super(view);

			mTitle = (TextView) view.findViewById(R.id.SettingListItem_Title);
			mSubtitle = (TextView) view.findViewById(R.id.SettingListItem_Subtitle);
			mToggle = (CompoundButton) view.findViewById(R.id.SettingListItem_Toggle);
		}
	}
}
