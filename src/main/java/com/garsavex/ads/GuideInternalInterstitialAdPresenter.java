package com.garsavex.ads;

import android.app.Activity;

import com.garsavex.models.Guide;

/**
 * Interstitial ads between the user's actions in a guide: one is due at every
 * ACTION_COUNT_TRIGGER-th action. No ad service is to be had, so no ad shows; the actions are
 * counted all the same, for the app's own prompts that go by them.
 */
public class GuideInternalInterstitialAdPresenter {

	private static final int ACTION_COUNT_TRIGGER = 3;

	private static int sActionCount;

	public GuideInternalInterstitialAdPresenter(Guide guide, Activity activity) {
	}

	/**
	 * Counts an action; true when an interstitial is due now (none is filled).
	 */
	public boolean showAd() {
		sActionCount++;
		return sActionCount % ACTION_COUNT_TRIGGER == 0;
	}

	/** The actions counted since the app started. */
	public static int getActionCount() {
		return sActionCount;
	}

	public static int getActionCountTrigger() {
		return ACTION_COUNT_TRIGGER;
	}
}
