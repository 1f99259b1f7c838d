package com.garsavex.api;

import com.garsavex.DataController;

/**
 * The app's settings for the guide API and media server.
 */
public class ApiManager {

	private static final ApiManager sInstance = new ApiManager();

	/** The server unless the user's settings name another: one on this machine (see the README). */
	private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8090";

	/** The API partner whose guides this app lists besides the guides of every partner; none. */
	private String mApiPartnerId = "";

	/** The partner credited for up-sells in this app; none. */
	private String mApiUpSellPartnerId = "";

	/** Whether the server logs this client's requests in detail (developer options). */
	private boolean mApiNetworkDebuggingEnabled;

	public static ApiManager getInstance() {
		return sInstance;
	}

	public String getApiPartnerId() {
		return mApiPartnerId;
	}

	/** The address of the API and media server, without a trailing slash. */
	public String getServerUrl() {
		return DataController.getInstance().getUserSharedPreferences().getApiServerUrl(DEFAULT_SERVER_URL);
	}

	/** The server the API requests go to: the server setting. */
	public String getApiRequestServerUrl() {
		return getServerUrl();
	}

	public String getApiUpSellPartnerId() {
		return mApiUpSellPartnerId;
	}

	public boolean isApiNetworkDebuggingEnabled() {
		return mApiNetworkDebuggingEnabled;
	}

	public void setApiNetworkDebuggingEnabled(boolean enabled) {
		mApiNetworkDebuggingEnabled = enabled;
	}
}
