/*
 * Keeps the shown items in a list the adapter owns, which setDataSource replaces with a copy and
 * which getItem, getItemCount and isEmpty read. Subclass view holders call the protected notify
 * methods with a row position. Each notify method forwards to its single listener when one is set;
 * otherwise the action is dropped. Setting a listener replaces the previous one, and null clears
 * it.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, which tells its listeners of the actions taken on a row.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public interface OnItemPrimaryActionListener {
		void onItemPrimaryAction(int position);
	}

	public interface OnItemSecondaryActionListener {
		void onSecondaryAction(int position);
	}

	public interface OnItemSeekBarChangeListener {
		void onSeekBarChanged(int position, int progress, boolean fromUser);
	}

	protected final Context mContext;
	/**
	 * Starts empty rather than null, so the count is 0 until the first setDataSource.
	 */
	private List<T> mDataSource = new ArrayList<>();
	private OnItemPrimaryActionListener mOnItemPrimaryActionListener;
	private OnItemSecondaryActionListener mOnItemSecondaryActionListener;
	private OnItemSeekBarChangeListener mOnItemSeekBarChangeListener;

	public BaseRecyclerViewAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Shows a copy of the items.
	 */
	public void setDataSource(List<? extends T> items) {
		// Because of the copy, later changes to the caller's list do not show until it is passed
		// in again.
		mDataSource = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	/**
	 * The shown items, which may be changed in place followed by a notify call.
	 */
	public List<T> getDataSource() {
		return mDataSource;
	}

	public T getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
		return mDataSource.get(position);
	}

	@Override
	public int getItemCount() {
		return mDataSource.size();
	}

	public boolean isEmpty() {
		return mDataSource.isEmpty();
	}

	public void setOnItemPrimaryActionListener(OnItemPrimaryActionListener listener) {
		mOnItemPrimaryActionListener = listener;
	}

	public void setOnItemSecondaryActionListener(OnItemSecondaryActionListener listener) {
		mOnItemSecondaryActionListener = listener;
	}

	public void setOnItemSeekBarChangeListener(OnItemSeekBarChangeListener listener) {
		mOnItemSeekBarChangeListener = listener;
	}

	/**
	 * The position is passed on unchecked; from getAdapterPosition it can be
	 * RecyclerView.NO_POSITION (-1) while a row is being removed.
	 */
	protected void notifyPrimaryAction(int position) {
		if (mOnItemPrimaryActionListener != null) {
			mOnItemPrimaryActionListener.onItemPrimaryAction(position);
		}
	}

	protected void notifySecondaryAction(int position) {
		if (mOnItemSecondaryActionListener != null) {
			mOnItemSecondaryActionListener.onSecondaryAction(position);
		}
	}

	protected void notifySeekBarChanged(int position, int progress, boolean fromUser) {
		if (mOnItemSeekBarChangeListener != null) {
			mOnItemSeekBarChangeListener.onSeekBarChanged(position, progress, fromUser);
		}
	}
}
