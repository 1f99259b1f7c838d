package com.garsavex.account;

/**
 * The user the app runs for. There is no sign-in service, so nobody signs in and the app runs as
 * its local user.
 */
public class UserAccountManager {

	/** The id of the local user. */
	public static final long LOCAL_USER_ID = 0L;

	private static final UserAccountManager sInstance = new UserAccountManager();

	public static UserAccountManager getInstance() {
		return sInstance;
	}

	public long getSignedInUserId() {
		return LOCAL_USER_ID;
	}
}
