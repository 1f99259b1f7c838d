package com.garsavex.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.StringRes;

import java.util.List;

/**
 * A hint shown over a screen next to an anchor view, counted so that it shows only as often as
 * its limits allow. Made by TutorialBuilder.
 */
public class Tutorial {

	private static final String PREFERENCES_NAME = "tutorials";

	private final String mId;
	private final int mMessageResId;
	private final int mDismissButtonLabelResId;
	private final boolean mDismissOnTapAnywhere;
	private final int mTotalMaxDisplayCount;
	private final List<TutorialDisplayCondition> mDisplayConditions;

	Tutorial(String id, int messageResId, int dismissButtonLabelResId, boolean dismissOnTapAnywhere,
			int totalMaxDisplayCount, List<TutorialDisplayCondition> displayConditions) {
		mId = id;
		mMessageResId = messageResId;
		mDismissButtonLabelResId = dismissButtonLabelResId;
		mDismissOnTapAnywhere = dismissOnTapAnywhere;
		mTotalMaxDisplayCount = totalMaxDisplayCount;
		mDisplayConditions = displayConditions;
	}

	@StringRes
	public int getMessageResId() {
		return mMessageResId;
	}

	@StringRes
	public int getDismissButtonLabelResId() {
		return mDismissButtonLabelResId;
	}

	public boolean isDismissOnTapAnywhere() {
		return mDismissOnTapAnywhere;
	}

	private static SharedPreferences getCounts(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Forgets how often every tutorial showed, so that each shows again. */
	public static void resetAll(Context context) {
		getCounts(context).edit().clear().apply();
	}

	/** Whether the total limit (0 = none) and every display condition still allow showing it. */
	public boolean shouldDisplay(Context context) {
		SharedPreferences counts = getCounts(context);
		if (mTotalMaxDisplayCount > 0 && counts.getInt(mId, 0) >= mTotalMaxDisplayCount) {
			return false;
		}
		for (TutorialDisplayCondition condition : mDisplayConditions) {
			if (!condition.isMet(counts, mId)) {
				return false;
			}
		}
		return true;
	}

	public void onDisplayed(Context context) {
		SharedPreferences counts = getCounts(context);
		counts.edit().putInt(mId, counts.getInt(mId, 0) + 1).apply();
		for (TutorialDisplayCondition condition : mDisplayConditions) {
			condition.onDisplayed(counts, mId);
		}
	}
}
