package com.garsavex.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service (in-app purchases of guides), which cannot be had
 * here. Nothing can be bought through it, so every guide answers "not purchased"; only test code
 * (in this package) may record a purchase.
 */
public final class BillingStore {

	/** The purchases, as "guideId/userId": none in the app; only test code in this package adds any. */
	static final Set<String> sPurchases = new HashSet<>();

	private BillingStore() {
	}

	/** Whether the user bought the guide. */
	public static boolean isPurchased(int guideId, long userId) {
		return sPurchases.contains(guideId + "/" + userId);
	}

	/** Asks the store to sell the guide to the user; whether the purchase went through: never here. */
	public static boolean purchase(int guideId, long userId) {
		return false;
	}
}
