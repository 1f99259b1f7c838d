package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

/**
 * The trips list rows: the trip's colour, name and a check box telling whether it holds the item.
 * A tap on the row is the primary action, a tap on the check box the secondary one.
 */
public class PlaceListLinearEntryModelAdapter
		extends BaseRecyclerViewAdapter<PlaceListLinearEntryModel, PlaceListLinearEntryModelAdapter.ViewHolder> {

	public PlaceListLinearEntryModelAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_place_list, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		PlaceListLinearEntryModel model = getItem(position);
		holder.mColor.setBackgroundColor(model.getColor());
		holder.mName.setText(model.getName());
		holder.mSelected.setChecked(model.isSelected());
	}

	/** Drops the listeners, so the adapter no longer calls into its screen. */
	public void onDestroy() {
		setOnItemPrimaryActionListener(null);
		setOnItemSecondaryActionListener(null);
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		final View mColor;
		final TextView mName;
		final CheckBox mSelected;

		ViewHolder(View view) {
			super(view);
			mColor = view.findViewById(R.id.PlaceListItem_Color);
			mName = (TextView) view.findViewById(R.id.PlaceListItem_Name);
			mSelected = (CheckBox) view.findViewById(R.id.PlaceListItem_Selected);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyPrimaryAction(getAdapterPosition());
				}
			});
			mSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifySecondaryAction(getAdapterPosition());
				}
			});
		}
	}
}
