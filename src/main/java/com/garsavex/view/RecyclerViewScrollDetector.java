package com.garsavex.view;

import android.support.v7.widget.RecyclerView;

/**
 * Tells its listener of each vertical scroll of a RecyclerView, with the distance scrolled so far.
 */
public class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

	public interface RecyclerViewScrollListener {
		/**
		 * @param deltaY positive when the content moves up (scrolling down)
		 * @param totalY the sum of all deltas since the detector was set
		 */
		void onScroll(RecyclerView recyclerView, float deltaY, float totalY);
	}

	private final RecyclerViewScrollListener mListener;
	private float mTotalY;

	public RecyclerViewScrollDetector(RecyclerViewScrollListener listener) {
		mListener = listener;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		mTotalY += dy;
		mListener.onScroll(recyclerView, dy, mTotalY);
	}
}
