package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose items each name their row layout; a tap on a row is its primary
 * action.
 */
public abstract class BaseCollectionViewAdapter<T, VH extends BaseCollectionViewAdapter.ViewHolder>
		extends BaseRecyclerViewAdapter<T, VH> {

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View view) {
			super(view);
		}
	}

	public BaseCollectionViewAdapter(Activity activity) {
		super(activity);
	}

	public abstract VH onCreateViewHolder(T item, View view);

	public abstract void onBindViewHolder(int position, T item, VH viewHolder);

	public abstract int getLayoutResId(T item);

	@Override
	public int getItemViewType(int position) {
		return getLayoutResId(getItem(position));
	}

	/**
	 * The view type is the layout, so the holder is made for the first item of that layout.
	 */
	@Override
	public VH onCreateViewHolder(ViewGroup parent, int layoutResId) {
		View view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
		for (T item : getDataSource()) {
			if (getLayoutResId(item) == layoutResId) {
				return onCreateViewHolder(item, view);
			}
		}
		throw new IllegalStateException("No item has the layout " + layoutResId);
	}

	@Override
	public void onBindViewHolder(final VH viewHolder, int position) {
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrimaryAction(viewHolder.getAdapterPosition());
			}
		});
		onBindViewHolder(position, getItem(position), viewHolder);
	}
}
