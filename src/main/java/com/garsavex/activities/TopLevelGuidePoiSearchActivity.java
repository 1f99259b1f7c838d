package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.fragments.TopLevelGuidePoiSearchFragment;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * The POI search of a guide (TopLevelGuidePoiSearchFragment); its extras are the search grid's
 * arguments. The search field (R.id.search_view) sits in the toolbar.
 */
public class TopLevelGuidePoiSearchActivity extends SscActivity {

	/**
	 * @param sscPath the path of the grid the search starts from
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath,
			PlaceFilterOptions defaultOptions, PlaceFilterOptions options, PlaceFilterOptions whitelist, Activity activity) {
		return new Intent(activity, TopLevelGuidePoiSearchActivity.class)
				.putExtras(SscFragment.newArguments(guide, parentChapter, sscPath))
				.putExtra(FilteringSscGridFragment.STATE_DEFAULT_PLACE_FILTER_OPTIONS, defaultOptions)
				.putExtra(FilteringSscGridFragment.STATE_PLACE_FILTER_OPTIONS, options)
				.putExtra(FilteringSscGridFragment.KEY_PLACE_FILTER_OPTIONS_WHITELIST, whitelist);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_top_level_guide_poi_search;
	}

	@Override
	protected SscFragment newFragment() {
		return new TopLevelGuidePoiSearchFragment();
	}
}
