/*
 * Reads the guide, the pages, an optional trip, an optional chapter and a start index from the
 * extras that newPlaceDetailIntent and its callers put, then shows the pages in a ViewPager fed by
 * PagesAdapter, one inflated view per page. The screen title follows the selected page through a
 * page change listener. The menu actions look up the shown page by the pager's current position in
 * mPages and let that PlaceDetailItem build the trips, photos or map intent. mGuide, mPages and
 * mPager are filled in onCreate and then read by the menu handler and the adapter.
 */
package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The place screen: pages through places, each with its name, type and text from the guide; the
 * Trips action manages the trips of the shown place. The subtitle names the trip or chapter the
 * places come from. The Photos action opens the gallery of the shown place's photos.
 */
public class PlaceDetailActivity extends AbstractFragmentActivity {

	/** The chapter the places are shown in (ServerSideChapter), if any. */
	public static final String EXTRA_PARENT_CHAPTER = "PlaceDetail_ParentChapter";
	/** The path the places are shown at, if any. */
	public static final String EXTRA_SSC_PATH = "PlaceDetail_SscPath";
	/**
	 * Private keys, written only by newPlaceDetailIntent and read back in onCreate, so the two
	 * must use the same names.
	 */
	private static final String EXTRA_GUIDE = "PlaceDetail_Guide";
	private static final String EXTRA_PLACE_LIST = "PlaceDetail_PlaceList";
	private static final String EXTRA_PAGES = "PlaceDetail_Pages";
	private static final String EXTRA_START_INDEX = "PlaceDetail_StartIndex";

	private Guide mGuide;
	/**
	 * Page positions in the pager are indexes into this list, both in the adapter and in the menu
	 * actions.
	 */
	private List<PlaceDetailItem> mPages;
	private ViewPager mPager;

	/**
	 * @param placeList the trip the pages come from; null for places of the guide
	 */
	public static Intent newPlaceDetailIntent(Activity activity, Guide guide, PlaceList placeList, List<PlaceDetailItem> pages,
			int startIndex, @ColorInt int color) {
		// The pages are copied into an ArrayList, which is Serializable, so any List passed in can
		// go into the intent as one extra; a null placeList is read back as null in onCreate.
		Intent intent = new Intent(activity, PlaceDetailActivity.class).putExtra(EXTRA_GUIDE, guide)
				.putExtra(EXTRA_PLACE_LIST, placeList).putExtra(EXTRA_PAGES, new ArrayList<>(pages))
				.putExtra(EXTRA_START_INDEX, startIndex);
		ActivityHelper.addPrimaryColorToIntent(color, intent);
		return intent;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getPrimaryColor());
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mGuide = (Guide) intent.getSerializableExtra(EXTRA_GUIDE);
		mPages = (List<PlaceDetailItem>) intent.getSerializableExtra(EXTRA_PAGES);
		PlaceList placeList = (PlaceList) intent.getSerializableExtra(EXTRA_PLACE_LIST);
		ServerSideChapter parentChapter = (ServerSideChapter) intent.getSerializableExtra(EXTRA_PARENT_CHAPTER);
		// Subtitle precedence: the trip's name first, then the chapter's title, else none;
		// OpenPoiAsync passes no trip and a chapter, so its screens show the chapter title.
		getSupportActionBar().setSubtitle(placeList != null ? placeList.getName() : parentChapter != null ? parentChapter.getTitle() : null);

		mPager = (ViewPager) findViewById(R.id.place_detail_pager);
		// The adapter is set before setCurrentItem below, because the pager needs its pages to
		// move to the start index.
		mPager.setAdapter(new PagesAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle(mPages.get(position).getTitle());
			}
		});
		// Defaults to 0 when the extra is absent; the index must lie within mPages and mPages must
		// not be empty, or the get below throws.
		int startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0);
		mPager.setCurrentItem(startIndex);
		// The listener fires only when the selection changes, so with a start index of 0 it would
		// never run for the first page and the title is set here.
		setTitle(mPages.get(startIndex).getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_place_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_trips:
				// The pager's current position is the index of the shown page in mPages.
				startActivity(mPages.get(mPager.getCurrentItem()).newManageTripsIntent(this, mGuide));
				return true;
			case R.id.action_photos:
				// Null means a trip item or a place without photos, so an info dialog is shown in
				// place of the gallery.
				Intent photos = mPages.get(mPager.getCurrentItem()).newPhotosIntent(this);
				if (photos != null) {
					startActivity(photos);
				} else {
					getDialogManager().showInfo(getString(R.string.place_detail_no_photos));
				}
				return true;
			case R.id.action_map:
				startActivity(mPages.get(mPager.getCurrentItem()).newMapIntent(this, mGuide));
				return true;
			// Up acts as Back and returns to the screen that opened this one.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each page's object is the view itself, so isViewFromObject compares identity and destroyItem
	 * removes that same view.
	 */
	private class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PlaceDetailItem page = mPages.get(position);
			// Inflated without attaching so it can be added to the container below; a trip item's
			// null type name sets empty text.
			View view = LayoutInflater.from(PlaceDetailActivity.this).inflate(R.layout.place_detail_page, container, false);
			((TextView) view.findViewById(R.id.place_detail_name)).setText(page.getTitle());
			((TextView) view.findViewById(R.id.place_detail_type)).setText(page.getTypeName());
			((TextView) view.findViewById(R.id.place_detail_text)).setText(page.getText());
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
