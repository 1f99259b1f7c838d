/*
 * Fills the rows of a ListView from a list of map area entries. The adapter holds that list by
 * reference: setDataSource stores the caller's list without copying and redraws, and getDataSet
 * hands the same list back. getView reuses a recycled row when given one. It picks the subtitle
 * and the check mark from whether the entry has a last-update time.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of a guide's map areas: name, the last update when downloaded (with a check mark),
 * else the download's size.
 */
public class MapDownloadListAdapter extends BaseAdapter {

	private final Context mContext;
	private List<LocationMapEntry> mDataSet = new ArrayList<>();

	public MapDownloadListAdapter(Context context) {
		mContext = context;
	}

	public List<LocationMapEntry> getDataSet() {
		return mDataSet;
	}

	public void setDataSource(List<LocationMapEntry> entries) {
		mDataSet = entries;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataSet.size();
	}

	@Override
	public LocationMapEntry getItem(int position) {
		return mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the entries' location ids, not their positions.
		return getItem(position).getLocationId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All rows share one layout, so any recycled row can be refilled as is.
		View view = convertView != null ? convertView
			: LayoutInflater.from(mContext).inflate(R.layout.item_map_download, parent, false);
		LocationMapEntry entry = getItem(position);
		// Only a positive last-update time counts as downloaded; 0 or less shows the file size
		// instead.
		boolean downloaded = entry.getLastUpdated() > 0;
		((TextView) view.findViewById(R.id.MapDownloadItem_Title)).setText(entry.getName());
		((TextView) view.findViewById(R.id.MapDownloadItem_Subtitle)).setText(downloaded
			? mContext.getString(R.string.data_mgmt_download_last_update,
				DateHelper.getFormattedDate(mContext, new Date(entry.getLastUpdated())))
			: StringUtils.getReadableFileSize(entry.getFileSize(), "#"));
		// INVISIBLE keeps the check mark's space, so the row lays out the same whether or not the
		// area is downloaded.
		view.findViewById(R.id.MapDownloadItem_CheckDownloaded).setVisibility(downloaded ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
