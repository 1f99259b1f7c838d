package com.garsavex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.models.Guide;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows banner ads in a container while rotating: a new ad every interval, none for a purchased
 * guide. Subclasses may animate the container in and out.
 */
public abstract class BannerAdRotationPresenter {

	private final Activity mActivity;
	private final Guide mGuide;
	private final ViewGroup mAdContainer;
	private final boolean mAnimate;
	private final boolean mTestAds;
	private final long mReshowIntervalMillis;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mNextAd = new Runnable() {
		@Override
		public void run() {
			loadAd();
		}
	};
	private AdView mAdView;
	private boolean mRotating;
	private boolean mAdShown;

	/**
	 * @param animate whether to animate the container in and out (animateAdShown, animateAdHidden)
	 * @param testAds whether to show only test ads
	 */
	public BannerAdRotationPresenter(Activity activity, Guide guide, ViewGroup adContainer, boolean animate, boolean testAds,
			long reshowIntervalMillis) {
		mActivity = activity;
		mGuide = guide;
		mAdContainer = adContainer;
		mAnimate = animate;
		mTestAds = testAds;
		mReshowIntervalMillis = reshowIntervalMillis;
	}

	public void startAdRotation() {
		if (mRotating || GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(),
				UserAccountManager.getInstance().getSignedInUserId())) {
			return;
		}
		mRotating = true;
		loadAd();
	}

	public void stopAdRotation() {
		mRotating = false;
		mHandler.removeCallbacks(mNextAd);
		if (mAdShown) {
			mAdShown = false;
			if (!mAnimate || !animateAdHidden(mAdContainer)) {
				mAdContainer.setVisibility(View.GONE);
			}
			resetViewChanges();
		}
	}

	private void loadAd() {
		if (mAdView == null) {
			mAdView = new AdView(mActivity);
			mAdView.setAdUnitId(AdsHelper.getAdUnit(mActivity.getApplicationContext(), Placement.GUIDE, AdType.BANNER, mTestAds));
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (mRotating && !mAdShown) {
						mAdShown = true;
						mAdContainer.setVisibility(View.VISIBLE);
						if (mAnimate) {
							animateAdShown(mAdContainer);
						}
					}
				}
			});
			mAdContainer.addView(mAdView);
		}
		mAdView.loadAd(new AdRequest.Builder().build());
		mHandler.postDelayed(mNextAd, mReshowIntervalMillis);
	}

	/** Animates the container in; false when it does not, and it just shows. */
	protected boolean animateAdShown(ViewGroup container) {
		return false;
	}

	/** Animates the container out; false when it does not, and it just hides. */
	protected boolean animateAdHidden(ViewGroup container) {
		return false;
	}

	/** Undoes what the animations changed on other views once the ad is hidden. */
	protected void resetViewChanges() {
	}

	protected int getHideAdAnimationDuration() {
		return 300;
	}

	protected int getShowAdAnimationDuration() {
		return 300;
	}
}
