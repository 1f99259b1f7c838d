/*
 * Binds every row type of a filter tab to one of two layouts, a divider or a general option row.
 * bind shows or hides the check, radio, colour, seek bar and action buttons depending on the row's
 * class. Clicks and seek bar moves are reported by adapter position through notifyPrimaryAction,
 * notifySecondaryAction and notifySeekBarChanged, and the tab then updates its rows.
 */
package com.garsavex.helpers.filtering;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

/**
 * Shows the rows of a filter tab. A tap on a row that can be chosen is its primary action; the
 * order row's two buttons and a group's show/hide button are the primary and secondary actions.
 * Collapsed child rows stay in the list with no height.
 */
final class PlaceFilterOptionsListAdapter
		extends BaseRecyclerViewAdapter<PlaceFilterOptionListItem, PlaceFilterOptionsListAdapter.ViewHolder> {

	private static final int VIEW_TYPE_OPTION = 0;
	private static final int VIEW_TYPE_DIVIDER = 1;

	PlaceFilterOptionsListAdapter(Context context) {
		super(context);
	}

	/** Lets go of the listeners when the tab's view is gone. */
	void onDestroy() {
		setOnItemPrimaryActionListener(null);
		setOnItemSecondaryActionListener(null);
		setOnItemSeekBarChangeListener(null);
	}

	@Override
	public long getItemId(int position) {
		// Each row's own id stays the same across list changes, so ids follow rows and not
		// positions.
		return getItem(position).getId();
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof DividerListItem ? VIEW_TYPE_DIVIDER : VIEW_TYPE_OPTION;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(viewType == VIEW_TYPE_DIVIDER
				? R.layout.list_item_place_filter_divider : R.layout.list_item_place_filter_option, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (holder.getItemViewType() == VIEW_TYPE_OPTION) {
			// Divider rows have nothing to bind.
			holder.bind(getItem(position));
		}
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

		private final TextView mTitle;
		private final View mColor;
		private final SeekBar mSeekBar;
		private final TextView mActionPrimary;
		private final TextView mActionSecondary;
		private final CompoundButton mCheck;
		private final CompoundButton mRadio;

		ViewHolder(View itemView) {
			super(itemView);
			mTitle = (TextView) itemView.findViewById(R.id.FilterOption_Title);
			mColor = itemView.findViewById(R.id.FilterOption_Color);
			mSeekBar = (SeekBar) itemView.findViewById(R.id.FilterOption_SeekBar);
			mActionPrimary = (TextView) itemView.findViewById(R.id.FilterOption_ActionPrimary);
			mActionSecondary = (TextView) itemView.findViewById(R.id.FilterOption_ActionSecondary);
			mCheck = (CompoundButton) itemView.findViewById(R.id.FilterOption_Check);
			mRadio = (CompoundButton) itemView.findViewById(R.id.FilterOption_Radio);
			// Only the option layout has a title, so this check keeps the divider layout, whose
			// other views are null, from getting listeners.
			if (mTitle != null) {
				mActionPrimary.setOnClickListener(this);
				mActionSecondary.setOnClickListener(this);
				mSeekBar.setOnSeekBarChangeListener(this);
			}
		}

		/**
		 * Every view is set on every bind, shown or hidden, because holders are reused for rows of
		 * other classes.
		 */
		void bind(PlaceFilterOptionListItem item) {
			final boolean shown = !(item instanceof PlaceFilterOptionSubcategoryListItem)
					|| ((PlaceFilterOptionSubcategoryListItem) item).isExpanded();
			itemView.setVisibility(shown ? View.VISIBLE : View.GONE);
			// Setting the height as well as GONE makes a collapsed child take no space;
			// WRAP_CONTENT restores it when expanded.
			itemView.getLayoutParams().height = shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;

			mTitle.setText(item.getTitle());
			final int indent = item instanceof PlaceFilterOptionSubcategoryListItem
					? mContext.getResources().getDimensionPixelSize(R.dimen.place_filter_child_indent) : 0;
			mTitle.setPadding(indent, 0, 0, 0);

			// null stays for rows without a check; with checkShown false, the check is hidden
			// anyway.
			Boolean checked = null;
			boolean checkShown = true;
			if (item instanceof SyntheticCategoryListItem) {
				checked = ((SyntheticCategoryListItem) item).isEnabled();
			} else if (item instanceof PlaceFilterOptionCategoryListItem) {
				checked = ((PlaceFilterOptionCategoryListItem) item).isEnabled();
			} else if (item instanceof PlaceFilterOptionSubcategoryListItem) {
				checked = ((PlaceFilterOptionSubcategoryListItem) item).isEnabled();
			} else {
				checkShown = false;
			}
			// A mixed (null) state shows as a faded tick.
			show(mCheck, checkShown);
			// TRUE and the mixed null state both tick the box; only FALSE leaves it unticked.
			mCheck.setChecked(!Boolean.FALSE.equals(checked));
			mCheck.setAlpha(checked == null ? 0.4f : 1f);

			show(mRadio, item instanceof SortOptionListItem);
			mRadio.setChecked(item instanceof SortOptionListItem && ((SortOptionListItem) item).isEnabled());

			final int color = item instanceof PlaceFilterOptionCategoryListItem ? ((PlaceFilterOptionCategoryListItem) item).getColor() : 0;
			// A colour of 0 means the row shows no colour swatch.
			show(mColor, color != 0);
			mColor.setBackgroundColor(color);

			show(mSeekBar, item instanceof DistanceListItem);
			if (item instanceof DistanceListItem) {
				// The max is set before the progress, so a progress above the old max is not
				// clamped. setProgress also reaches onProgressChanged with fromUser false.
				mSeekBar.setMax(((DistanceListItem) item).maxProgress);
				mSeekBar.setProgress(((DistanceListItem) item).getProgress());
			}

			final boolean isOrder = item instanceof SortOrderListItem;
			// A category counts as a group only when it has children, since only then can it be
			// expanded.
			final boolean isGroup = item instanceof PlaceFilterOptionCategoryListItem
					&& !((PlaceFilterOptionCategoryListItem) item).getChildren().isEmpty();
			show(mActionPrimary, isOrder);
			show(mActionSecondary, isOrder || isGroup);
			if (isOrder) {
				final boolean ascending = ((SortOrderListItem) item).isAscending();
				// The primary button is marked selected for ascending order and the secondary for
				// descending order.
				mActionPrimary.setSelected(ascending);
				mActionSecondary.setSelected(!ascending);
				mActionSecondary.setText(R.string.place_filter_order_descending);
			} else if (isGroup) {
				mActionSecondary.setSelected(false);
				// The label shows what a tap will do: hide the types when expanded, show them when
				// collapsed.
				mActionSecondary.setText(((PlaceFilterOptionCategoryListItem) item).isExpanded()
						? R.string.place_filter_hide_types : R.string.place_filter_show_types);
			}

			// Only rows with a check or a radio can be tapped. Other rows get no listener.
			itemView.setOnClickListener(checkShown || item instanceof SortOptionListItem ? this : null);
			// Clickable must be cleared explicitly, because setOnClickListener(null) leaves a
			// previously clickable view clickable.
			itemView.setClickable(checkShown || item instanceof SortOptionListItem);
		}

		private void show(View view, boolean shown) {
			view.setVisibility(shown ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View view) {
			// A tap on the secondary button is the secondary action; a tap on the primary button
			// or the whole row is the primary action.
			if (view == mActionSecondary) {
				notifySecondaryAction(getAdapterPosition());
			} else {
				notifyPrimaryAction(getAdapterPosition());
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Forwards programmatic changes too, with fromUser false, so a listener can tell them
			// from user moves.
			notifySeekBarChanged(getAdapterPosition(), progress, fromUser);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
