package com.garsavex.api;

/**
 * The app's settings for the guide API.
 */
public class ApiManager {

	private static final ApiManager sInstance = new ApiManager();

	/** The API partner whose guides this app lists besides the guides of every partner; none. */
	private String mApiPartnerId = "";

	public static ApiManager getInstance() {
		return sInstance;
	}

	public String getApiPartnerId() {
		return mApiPartnerId;
	}
}
