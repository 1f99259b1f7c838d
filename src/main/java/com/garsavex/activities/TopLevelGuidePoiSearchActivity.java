package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * The POI search of a guide (TopLevelGuidePoiSearchFragment); its extras are the search grid's
 * arguments.
 */
public class TopLevelGuidePoiSearchActivity extends AbstractFragmentActivity {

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
}
