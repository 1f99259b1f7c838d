package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsavex.map.provider.MapProvider;
import com.garsavex.models.Language;

import java.util.Arrays;
import java.util.Locale;

/**
 * The user's settings, kept in the app's shared preferences.
 */
public class UserSharedPreferences {

	private static final String PREFERENCES_NAME = "user_preferences";

	private static final String KEY_CURRENT_GUIDE_ID = "current_guide_id";

	private static final String KEY_CURRENT_GUIDE_LANGUAGE = "current_guide_language";

	private static final String KEY_PREFIX_AB_TESTING_VARIANT = "ab_testing_variant_";

	private static final String KEY_API_SERVER_URL = "api_server_url";

	private static final String KEY_PREFIX_MIGRATION_PERFORMED = "migration_performed_";

	private static final String KEY_DEVELOPER_OPTIONS_ENABLED = "developer_options_enabled";

	private static final String KEY_APP_START_COUNT = "app_start_count";

	private static final String KEY_PREFERRED_CURRENCY_CODE = "preferred_currency_code";

	private static final String KEY_SHOW_NETWORK_SETTINGS_OVERLAY = "show_network_settings_overlay";

	private static final String KEY_SHOW_TEST_ADS = "show_test_ads";

	private static final String KEY_SHOW_AD_REQUEST_TOAST = "show_ad_request_toast";

	private static final String KEY_SYNC_GUIDE_NAVIGATION = "sync_guide_navigation";

	private static final String KEY_SHOW_CHAPTER_ID_ON_TAP = "show_chapter_id_on_tap";

	private static final String KEY_PREFERRED_TRANSPORT_TYPE = "preferred_transport_type";

	private final SharedPreferences mPreferences;

	public UserSharedPreferences(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The id of the guide the app shows, 0 when none is chosen.
	 */
	public int getCurrentGuideId() {
		return mPreferences.getInt(KEY_CURRENT_GUIDE_ID, 0);
	}

	public Language getCurrentGuideLanguage() {
		return Language.fromLocale(new Locale(mPreferences.getString(KEY_CURRENT_GUIDE_LANGUAGE, "")));
	}

	public void setCurrentGuide(int guideId, Language language) {
		mPreferences.edit().putInt(KEY_CURRENT_GUIDE_ID, guideId).putString(KEY_CURRENT_GUIDE_LANGUAGE, language.getKey()).apply();
	}

	/**
	 * Whether distances are in meters: everywhere but in the countries that use miles and feet.
	 */
	public boolean shouldUseMetricSystem() {
		return !Arrays.asList("US", "LR", "MM").contains(Locale.getDefault().getCountry());
	}

	/**
	 * The variant of the A/B experiment this installation is in, "A" unless set.
	 */
	public String getAbTestingVariant(String experimentKey) {
		return mPreferences.getString(KEY_PREFIX_AB_TESTING_VARIANT + experimentKey, "A");
	}

	/**
	 * The address of the API and media server, the default one unless set.
	 */
	public String getApiServerUrl(String defaultUrl) {
		return mPreferences.getString(KEY_API_SERVER_URL, defaultUrl);
	}

	public void setApiServerUrl(String url) {
		mPreferences.edit().putString(KEY_API_SERVER_URL, url).apply();
	}

	/**
	 * Whether the database migration of the id ran to its end (MigrationManager).
	 */
	public boolean isMigrationPerformed(int migrationId) {
		return mPreferences.getBoolean(KEY_PREFIX_MIGRATION_PERFORMED + migrationId, false);
	}

	public void setMigrationPerformed(int migrationId) {
		mPreferences.edit().putBoolean(KEY_PREFIX_MIGRATION_PERFORMED + migrationId, true).apply();
	}

	/**
	 * Whether the developer options are offered (DeveloperOptionsTriggerHelper enables them).
	 */
	public boolean areDeveloperOptionsEnabled() {
		return mPreferences.getBoolean(KEY_DEVELOPER_OPTIONS_ENABLED, false);
	}

	public void setDeveloperOptionsEnabled(boolean enabled) {
		mPreferences.edit().putBoolean(KEY_DEVELOPER_OPTIONS_ENABLED, enabled).apply();
	}

	/**
	 * How many times the app started.
	 */
	public int getAppStartCount() {
		return mPreferences.getInt(KEY_APP_START_COUNT, 0);
	}

	public void increaseAppStartCount() {
		mPreferences.edit().putInt(KEY_APP_START_COUNT, getAppStartCount() + 1).apply();
	}

	/**
	 * The ISO code of the currency prices show in, "" when none is chosen.
	 */
	public String getPreferredCurrencyCode() {
		return mPreferences.getString(KEY_PREFERRED_CURRENCY_CODE, "");
	}

	/*
	 * The developer options' toggles.
	 */

	public boolean showNetworkSettingsOverlay() {
		return mPreferences.getBoolean(KEY_SHOW_NETWORK_SETTINGS_OVERLAY, false);
	}

	public void setShowNetworkSettingsOverlay(boolean show) {
		mPreferences.edit().putBoolean(KEY_SHOW_NETWORK_SETTINGS_OVERLAY, show).apply();
	}

	public boolean shouldShowTestAds() {
		return mPreferences.getBoolean(KEY_SHOW_TEST_ADS, false);
	}

	public void setShowTestAds(boolean show) {
		mPreferences.edit().putBoolean(KEY_SHOW_TEST_ADS, show).apply();
	}

	public boolean shouldShowAdRequestToast() {
		return mPreferences.getBoolean(KEY_SHOW_AD_REQUEST_TOAST, false);
	}

	public void setShowAdRequestToast(boolean show) {
		mPreferences.edit().putBoolean(KEY_SHOW_AD_REQUEST_TOAST, show).apply();
	}

	public boolean shouldSyncGuideNavigation() {
		return mPreferences.getBoolean(KEY_SYNC_GUIDE_NAVIGATION, false);
	}

	public void setSyncGuideNavigation(boolean sync) {
		mPreferences.edit().putBoolean(KEY_SYNC_GUIDE_NAVIGATION, sync).apply();
	}

	public boolean shouldShowChapterIdOnTap() {
		return mPreferences.getBoolean(KEY_SHOW_CHAPTER_ID_ON_TAP, false);
	}

	public void setShowChapterIdOnTap(boolean show) {
		mPreferences.edit().putBoolean(KEY_SHOW_CHAPTER_ID_ON_TAP, show).apply();
	}

	/**
	 * How the user last chose to travel a route on the map, walking unless chosen.
	 */
	public MapProvider.TransportType getPreferredTransportType() {
		return MapProvider.TransportType.valueOf(mPreferences.getString(KEY_PREFERRED_TRANSPORT_TYPE,
				MapProvider.TransportType.PEDESTRIAN.name()));
	}

	public void setPreferredTransportType(MapProvider.TransportType transportType) {
		mPreferences.edit().putString(KEY_PREFERRED_TRANSPORT_TYPE, transportType.name()).apply();
	}
}
