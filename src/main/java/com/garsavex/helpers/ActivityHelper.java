package com.garsavex.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.annotation.ColorInt;

import com.garsavex.R;

/**
 * Screen transitions, orientation lock and the primary colour handed on to a started screen.
 */
public final class ActivityHelper {

	private static final String KEY_PRIMARY_COLOR = "ActivityHelper_PrimaryColor";

	private ActivityHelper() {
	}

	/** The started screen slides in from the bottom. */
	public static void transitionSlideUp(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_bottom, 0);
	}

	/** The closing screen slides out to the bottom. */
	public static void transitionSlideDown(Activity activity) {
		activity.overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void addPrimaryColorToIntent(@ColorInt int color, Intent intent) {
		intent.putExtra(KEY_PRIMARY_COLOR, color);
	}

	@ColorInt
	public static int getPrimaryColor(Intent intent, @ColorInt int fallback) {
		return intent == null ? fallback : intent.getIntExtra(KEY_PRIMARY_COLOR, fallback);
	}
}
