package com.garsavex.helpers.filtering;

/**
 * A row with a seek bar from 0 to maxProgress and a label for its value.
 */
final class DistanceListItem extends PlaceFilterOptionListItem {

	final int maxProgress;
	private int mProgress;
	private String mLabel;

	DistanceListItem(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	int getProgress() {
		return mProgress;
	}

	void setProgress(int progress) {
		mProgress = progress;
	}

	void setLabel(String label) {
		mLabel = label;
	}

	@Override
	public String getTitle() {
		return mLabel;
	}
}
