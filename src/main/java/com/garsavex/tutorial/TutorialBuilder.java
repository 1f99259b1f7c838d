/*
 * Fluent builder: with(id) starts it, the setters return the builder for chaining, and build hands
 * every value to Tutorial. Any value not set stays 0 or false.
 */
package com.garsavex.tutorial;

import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Tutorial, keyed by an id under which its display counts are kept.
 */
public class TutorialBuilder {

	private final String mId;
	private int mMessageResId;
	private int mDismissButtonLabelResId;
	private boolean mDismissOnTapAnywhere;
	private int mTotalMaxDisplayCount;
	/**
	 * build passes this same list rather than a copy, so conditions added after build also apply
	 * to the tutorial already built.
	 */
	private final List<TutorialDisplayCondition> mDisplayConditions = new ArrayList<>();

	private TutorialBuilder(String id) {
		mId = id;
	}

	public static TutorialBuilder with(String id) {
		return new TutorialBuilder(id);
	}

	public TutorialBuilder setMessageResId(@StringRes int messageResId) {
		mMessageResId = messageResId;
		return this;
	}

	public TutorialBuilder setDismissButtonLabelResId(@StringRes int labelResId) {
		mDismissButtonLabelResId = labelResId;
		return this;
	}

	public TutorialBuilder setDismissOnTapAnywhere(boolean dismissOnTapAnywhere) {
		mDismissOnTapAnywhere = dismissOnTapAnywhere;
		return this;
	}

	/** At most this many showings in all; 0 means no limit. */
	public TutorialBuilder setTotalMaxDisplayCount(int count) {
		// Tutorial only enforces the limit when it is above 0, so a negative count also means no
		// limit.
		mTotalMaxDisplayCount = count;
		return this;
	}

	public TutorialBuilder addDisplayCondition(TutorialDisplayCondition condition) {
		mDisplayConditions.add(condition);
		return this;
	}

	public Tutorial build() {
		// Each call makes a new Tutorial with the same id, so all of them share one set of display
		// counts.
		return new Tutorial(mId, mMessageResId, mDismissButtonLabelResId, mDismissOnTapAnywhere,
			mTotalMaxDisplayCount, mDisplayConditions);
	}
}
