package com.garsavex.map;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's search results for the text of its search field: the aggregator searches off the main
 * thread, and the field's drop-down opens with the results (the field itself does not have the
 * focus: the action bar's search view has). Each row's take-over button, tagged with its result,
 * copies the result's name into the search.
 */
public class MapSearchAdapter extends BaseAdapter implements Filterable {

	private final PlaceSearchAggregator mAggregator;
	private final AutoCompleteTextView mSearchField;
	private final Activity mActivity;
	private List<MapSearchListResult> mResults = new ArrayList<>();
	private View.OnClickListener mTakeOverButtonClickListener;
	private boolean mDestroyed;

	private final Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<MapSearchListResult> results = new ArrayList<>();
			if (constraint != null) {
				for (PlaceSearchResult result : mAggregator.search(constraint.toString())) {
					results.add(new MapSearchListResult(result));
				}
			}
			FilterResults filterResults = new FilterResults();
			filterResults.values = results;
			filterResults.count = results.size();
			return filterResults;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (mDestroyed) {
				return;
			}
			mResults = (List<MapSearchListResult>) results.values;
			notifyDataSetChanged();
			if (!mResults.isEmpty()) {
				mSearchField.showDropDown();
			}
		}
	};

	public MapSearchAdapter(PlaceSearchAggregator aggregator, AutoCompleteTextView searchField, Activity activity) {
		mAggregator = aggregator;
		mSearchField = searchField;
		mActivity = activity;
	}

	public void setTakeOverButtonClickListener(View.OnClickListener listener) {
		mTakeOverButtonClickListener = listener;
	}

	/** Results that arrive from now on are dropped. */
	public void onDestroy() {
		mDestroyed = true;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public MapSearchListResult getItem(int position) {
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mActivity.getLayoutInflater().inflate(R.layout.map_search_item, parent, false);
		PlaceSearchResult result = getItem(position).getResult();
		((TextView) row.findViewById(R.id.map_search_item_name)).setText(result.getName());
		((TextView) row.findViewById(R.id.map_search_item_description)).setText(result.getDescription());
		View takeOverButton = row.findViewById(R.id.takeover_button);
		takeOverButton.setTag(result);
		takeOverButton.setOnClickListener(mTakeOverButtonClickListener);
		return row;
	}
}
