/*
 * Enumerates the entries of a developer settings list, each carrying the human-readable label that
 * toString returns, so a list adapter can show an option by calling toString without a separate
 * lookup table.
 */
package com.garsavex.activities.developer;

public enum DeveloperOption {
	LOGGING("Logging"),
	API_REQUEST_SERVER("API request server"),
	SERVER_INFO("API request server info"),
	SHOW_NETWORK_SETTINGS_OVERLAY("Show network settings overlay"),
	AB_TESTING("A/B testing"),
	API_PARTNER_ID("API partner ID"),
	API_UP_SELL_PARTNER_ID("API up-sell partner ID"),
	SEND_PUSH_NOTIFICATION("Send push notification"),
	SEND_UA_HASH_VIA_EMAIL("Send ua_hash via email"),
	RESET_DEVICE("Reset device"),
	APP_START_COUNT("App start count"),
	UNLINK_MOBILE_SALES("Unlink mobile sales"),
	RESET_STORE_IAPS("Reset store IAPs"),
	TEST_ADS("Test ads"),
	AD_REQUEST_TOAST("Ad request toast"),
	CLEAR_IMAGE_CACHES("Clear image cache"), 
	RESET_TUTORIALS("Reset tutorials"),
	PREFERRED_CURRENCY("Preferred currency"),
	API_NETWORK_DEBUGGING("API network debugging"),
	GUIDE_NAVIGATION_SYNC("Guide navigation sync"),
	SHOW_SSC_ID_ON_TAP("Show SSC ID on tap"),
	CLEAR_LOCATION_PATH("Clear LocationPath");

	private String mTitle;

	private DeveloperOption(String title) {
		mTitle = title;
	}

	/**
	 * Returns the display label rather than the constant name; code that needs the constant
	 * identifier must use name().
	 */
	@Override
	public String toString() {
		return mTitle;
	}

}
