package com.garsavex.activities.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.GalleryActivity;
import com.garsavex.activities.SscActivity;
import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.view.RecyclerViewScrollDetector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of a chapter's child chapters and places, loaded a page at a time on a background thread as
 * the list scrolls. Headers added with addFixedHeader stay above the list. A tap opens the chapter as
 * what it is (openChapter). Subclasses load, filter and show the chapters through the hooks below.
 */
public abstract class SscFragment extends AbstractFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener {

	public static final String KEY_GUIDE = "SscFragment_Guide";
	public static final String KEY_PARENT_CHAPTER = "SscFragment_ParentChapter";
	/** The path the parent chapter sits at: "/" for a guide, "/2001/" for a top chapter of guide 2001. */
	public static final String KEY_SSC_PATH = "SscFragment_SscPath";
	private static final String STATE_SSC_PATH = "SscFragment_State_SscPath";
	private static final int PAGE_SIZE = 30;
	/** The location ids of an album's images start here (see ServerSideChapterGalleryFragment). */
	private static final int ALBUM_IMAGE_IDS = 1600000000;
	/** The next page loads when the last shown cell is this close to the end. */
	private static final int PAGING_THRESHOLD = 6;
	/** The facts a cell shows. */
	private static final List<Integer> SHOWN_FACT_TYPES = Collections.singletonList(FactType.ADDRESS.id);

	private Guide mGuide;
	private ServerSideChapter mParentChapter;
	private volatile String mSscPath;
	/** The facts of the page being loaded; one page loads at a time (mLoadingLock). */
	private volatile SafeMap<Integer, List<Fact>> mLocationFacts;
	private final Object mLoadingLock = new Object();

	private RecyclerView mRecyclerView;
	private ViewGroup mFixedHeaders;
	private TextView mEmptyView;
	private SscGridAdapter mAdapter;
	private AsyncTask<Void, Void, List<SscDisplayItem>> mLoadingTask;
	private long mLoadedCount;
	private boolean mHasMore;

	/**
	 * The arguments of a grid of the parent chapter's children.
	 *
	 * @param sscPath the path the parent chapter sits at
	 */
	public static Bundle newArguments(Guide guide, ServerSideChapter parentChapter, String sscPath) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_GUIDE, guide);
		args.putSerializable(KEY_PARENT_CHAPTER, parentChapter);
		args.putString(KEY_SSC_PATH, sscPath);
		return args;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_ssc_grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseArguments(savedInstanceState);
	}

	/**
	 * Reads the guide and parent chapter from the arguments. The grid's path is the parent's path,
	 * with the parent added when includeInPath(); a saved state keeps the path it had.
	 */
	protected void parseArguments(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mGuide = (Guide) args.getSerializable(KEY_GUIDE);
		mParentChapter = (ServerSideChapter) args.getSerializable(KEY_PARENT_CHAPTER);
		mSscPath = savedInstanceState != null ? savedInstanceState.getString(STATE_SSC_PATH)
				: args.getString(KEY_SSC_PATH) + (includeInPath() ? mParentChapter.getLocationId() + "/" : "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setTitle(mParentChapter.getTitle());
		mFixedHeaders = (ViewGroup) findViewById(R.id.ssc_grid_fixed_headers);
		mEmptyView = (TextView) findViewById(R.id.ssc_grid_empty);
		mRecyclerView = (RecyclerView) findViewById(R.id.ssc_grid);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		mAdapter = new SscGridAdapter(getActivity());
		mAdapter.setOnItemPrimaryActionListener(new BaseRecyclerViewAdapter.OnItemPrimaryActionListener() {
			@Override
			public void onItemPrimaryAction(int position) {
				openChapter(mAdapter.getItem(position).getChapter());
			}
		});
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setOnScrollListener(new RecyclerViewScrollDetector(this));
		return mContentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		startChapterLoading(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_SSC_PATH, mSscPath);
	}

	@Override
	public void onDestroyView() {
		if (mLoadingTask != null) {
			mLoadingTask.cancel(false);
			mLoadingTask = null;
		}
		mRecyclerView = null;
		mFixedHeaders = null;
		mEmptyView = null;
		super.onDestroyView();
	}

	/*******************************************************
	 *
	 * Loading
	 *
	 ******************************************************/

	/**
	 * Loads the first page again (initial) or the next page, in the background; a load still running
	 * is dropped.
	 */
	public void startChapterLoading(final boolean isInitialLoading) {
		if (mLoadingTask != null) {
			mLoadingTask.cancel(false);
		}
		onLoadingStarted(isInitialLoading);
		final long offset = isInitialLoading ? 0 : mLoadedCount;
		final int primaryColor = getPrimaryColor();
		mLoadingTask = new AsyncTask<Void, Void, List<SscDisplayItem>>() {
			private int mPageCount;

			@Override
			protected List<SscDisplayItem> doInBackground(Void... params) {
				synchronized (mLoadingLock) {
					List<ServerSideChapter> children = onLoadChildChapters(isInitialLoading, PAGE_SIZE, offset);
					mPageCount = children.size();
					onPostProcessChildChapters(mParentChapter, children);
					mLocationFacts = onLoadLocationFacts(children, mParentChapter, isInitialLoading);
					return onCreateDisplayItems(mParentChapter, children, primaryColor);
				}
			}

			@Override
			protected void onPostExecute(List<SscDisplayItem> items) {
				mLoadingTask = null;
				if (isViewDestroyed()) {
					return;
				}
				mLoadedCount = offset + mPageCount;
				mHasMore = mPageCount == PAGE_SIZE;
				if (isInitialLoading) {
					mAdapter.setDataSource(items);
				} else {
					mAdapter.getDataSource().addAll(items);
					mAdapter.notifyDataSetChanged();
				}
				mEmptyView.setText(mAdapter.isEmpty() ? onGetEmptyMessage() : null);
				mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				// A page that leaves the end in sight gives no scroll to wait for.
				mRecyclerView.post(new Runnable() {
					@Override
					public void run() {
						if (!isViewDestroyed()) {
							loadMoreIfNearEnd();
						}
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Called on the UI thread as a load starts. */
	protected void onLoadingStarted(boolean isInitialLoading) {
	}

	/** Runs on the loader thread: a page of the chapters to show. */
	protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset) {
		try {
			return getParentChapter().getChildChapters(limit, offset);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not load the chapters of " + getParentChapter(), e);
			return new ArrayList<>();
		}
	}

	/** Runs on the loader thread; may remove chapters of the loaded page before they show. */
	protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> contentChapters) {
	}

	/** Runs on the loader thread: the facts the cells show, by location id. */
	protected SafeMap<Integer, List<Fact>> onLoadLocationFacts(List<ServerSideChapter> childChapters,
			ServerSideChapter parentChapter, boolean isInitialLoading) {
		return loadLocationFacts(childChapters, parentChapter);
	}

	protected SafeMap<Integer, List<Fact>> loadLocationFacts(List<ServerSideChapter> childChapters, ServerSideChapter parentChapter) {
		SafeMap<Integer, List<Fact>> facts = new SafeMap<>(Collections.<Fact>emptyList());
		try {
			if (!childChapters.isEmpty()) {
				facts.putAll(DBHelperFactory.getHelper().getFactDao().findFacts(childChapters, parentChapter.getGuideId(),
						parentChapter.getLanguage(), SHOWN_FACT_TYPES));
			}
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not load the facts of the chapters of " + parentChapter, e);
		}
		return facts;
	}

	/** Runs on the loader thread: the cells of the loaded chapters; the parent may be null. */
	protected List<SscDisplayItem> onCreateDisplayItems(ServerSideChapter parentChapter, List<ServerSideChapter> contentChapters,
			int primaryColor) {
		List<SscDisplayItem> items = new ArrayList<>(contentChapters.size());
		for (ServerSideChapter chapter : contentChapters) {
			items.add(SscDisplayItem.newItem(chapter, mLocationFacts.get(chapter.getLocationId()), primaryColor));
		}
		return items;
	}

	/** The text shown when the grid has nothing to show. */
	protected String onGetEmptyMessage() {
		return getString(R.string.ssc_grid_empty);
	}

	@Override
	public void onScroll(RecyclerView recyclerView, float deltaY, float totalY) {
		if (deltaY > 0) {
			loadMoreIfNearEnd();
		}
	}

	/** Loads the next page when the last shown cell is near the end of the loaded ones. */
	private void loadMoreIfNearEnd() {
		int lastShown = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
		if (mLoadingTask == null && mHasMore && lastShown >= mAdapter.getItemCount() - PAGING_THRESHOLD) {
			startChapterLoading(false);
		}
	}

	/*******************************************************
	 *
	 * Navigation
	 *
	 ******************************************************/

	/**
	 * Opens a chapter as what it is: a place its detail (paging through the grid's places), a virtual
	 * chapter its grid of whitelisted places, an album its gallery, a chapter of tours its tours grid,
	 * any other chapter its grid. This is the one place that tells the kinds of chapters apart.
	 */
	protected void openChapter(ServerSideChapter chapter) {
		Activity activity = getActivity();
		Bundle args = newArguments(mGuide, chapter, getIntentSscPath());
		if (chapter.isPoi()) {
			new OpenPoiAsync(activity, chapter, 0, getIntentSscPath(), mGuide, mParentChapter, getShownPlaces(), getPrimaryColor())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (chapter.hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS)) {
			startActivity(VirtualChapterGridActivity.newIntent(activity, args));
		} else {
			ServerSideChapter first = getFirstChild(chapter);
			if (first != null && first.getLocationId() >= ALBUM_IMAGE_IDS) {
				startActivity(GalleryActivity.newAlbumIntent(activity, chapter));
			} else {
				// A chapter of tours: its first child is a tour.
				startActivity(SscActivity.newIntent(activity, args, first != null && first.getLocationTypeLabel() == LocationTypeLabel.TOUR));
			}
		}
	}

	/** The chapter's first child, null when it has none or it cannot be read. */
	private ServerSideChapter getFirstChild(ServerSideChapter chapter) {
		try {
			List<ServerSideChapter> children = chapter.getChildChapters(1, 0);
			return children.isEmpty() ? null : children.get(0);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not load the chapters of " + chapter, e);
			return null;
		}
	}

	/** The places among the shown cells. */
	protected List<ServerSideChapter> getShownPlaces() {
		List<ServerSideChapter> places = new ArrayList<>();
		for (SscDisplayItem item : mAdapter.getDataSource()) {
			if (item.getChapter().isPoi()) {
				places.add(item.getChapter());
			}
		}
		return places;
	}

	/*******************************************************
	 *
	 * Getters / Setters and subclass hooks
	 *
	 ******************************************************/

	public Guide getGuide() {
		return mGuide;
	}

	public ServerSideChapter getParentChapter() {
		return mParentChapter;
	}

	/** The path of the grid's chapters, e.g. "/2001/1000000101/" for the chapter 1000000101. */
	public String getSscPath() {
		return mSscPath;
	}

	public void setSscPath(String sscPath) {
		mSscPath = sscPath;
	}

	/** The path handed on to the screens this grid opens. */
	protected String getIntentSscPath() {
		return getSscPath();
	}

	/** Whether the parent chapter is a step of the grid's path, below the path it sits at. */
	protected boolean includeInPath() {
		return true;
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	/** Adds a header that stays above the list; call updateFixedHeaderMargin when its size changes. */
	public void addFixedHeader(View header) {
		mFixedHeaders.addView(header);
	}

	/** Starts the list below the shown fixed headers. */
	public void updateFixedHeaderMargin() {
		mRecyclerView.setPadding(0, mFixedHeaders.getHeight(), 0, 0);
	}

	/*
	 * Rows that the grids of this app do not have; subclasses tell whether they would show them.
	 */

	protected boolean showIntroduction() {
		return true;
	}

	protected boolean showBestSellerTours() {
		return true;
	}

	protected boolean showAccommodationBookingForm() {
		return true;
	}

	protected boolean showPreviewInfoAdUpsellOnCreate() {
		return true;
	}

	/**
	 * The cells: a chapter on its colour, a place on a light cell; both with title and details.
	 */
	private static class SscGridAdapter extends BaseCollectionViewAdapter<SscDisplayItem, SscGridAdapter.CellViewHolder> {

		SscGridAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public CellViewHolder onCreateViewHolder(SscDisplayItem item, View view) {
			return new CellViewHolder(view);
		}

		@Override
		public void onBindViewHolder(int position, SscDisplayItem item, CellViewHolder viewHolder) {
			viewHolder.mTitle.setText(item.getTitle());
			viewHolder.mDetails.setText(item.getDetails());
			viewHolder.mDetails.setVisibility(item.getDetails().isEmpty() ? View.GONE : View.VISIBLE);
			if (!item.getChapter().isPoi()) {
				viewHolder.itemView.setBackgroundColor(item.getColor());
			}
		}

		@Override
		public int getLayoutResId(SscDisplayItem item) {
			return item.getChapter().isPoi() ? R.layout.ssc_grid_place : R.layout.ssc_grid_chapter;
		}

		static class CellViewHolder extends BaseCollectionViewAdapter.ViewHolder {

			private final TextView mTitle;
			private final TextView mDetails;

			CellViewHolder(View view) {
				super(view);
				mTitle = (TextView) view.findViewById(R.id.ssc_grid_cell_title);
				mDetails = (TextView) view.findViewById(R.id.ssc_grid_cell_details);
			}
		}
	}
}
