package com.garsavex.guide;

import com.garsavex.billing.BillingStore;

/**
 * The user's guide list as it stands: which guides are bought, as the store tells.
 */
public class GuideList {

	public boolean isPurchased(int guideId, long userId) {
		return BillingStore.isPurchased(guideId, userId);
	}
}
