/*
 * A place grid that turns the activity's search view into a live search over the guide. Each text
 * change is trimmed and lowercased, and only an empty query or one of at least three characters is
 * passed to the debouncer. The debounced run reloads only if the search view still holds that same
 * query. When the current path is below the guide root, or the chapter is virtual, loading fetches
 * the names of the current and enclosing locations into a pair shared across threads. A fixed
 * header shows that pair as a "results limited" notice, and its close button resets path, filters
 * and names to the guide root and reloads. Scrolling while the search view has focus hides the
 * keyboard once enough scroll distance builds up in one direction.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.LocationPath;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.models.Fact;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.view.RecyclerViewScrollDetector;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TopLevelGuidePoiSearchFragment extends PoiGridFragment implements SearchView.OnQueryTextListener,
        RecyclerViewScrollDetector.RecyclerViewScrollListener {
    /**
     * Non-empty queries shorter than this are ignored. For example, "ro" does nothing, while ""
     * and "rom" both schedule a reload.
     */
    private static final int MIN_QUERY_LENGTH = 3;
    private SearchView mSearchView;
    private HandlerDebouncer mHandlerDebouncer;
    private DeveloperOptionsTriggerHelper mDevoptsTriggerHelper;
    /**
     * Set to "/" + guideId + "/", so guide 42 gives "/42/". It is compared with getSscPath() to
     * tell whether results are limited to a sub-location, and it is the path restored by the
     * header's close button.
     */
    private String mRootPath;
    /**
     * Scroll distance built up in the current direction. It is reset when the direction flips or
     * when the keyboard is hidden.
     */
    private float mAccumulatedScrollY;
    /**
     * Pixel distance taken from the app_bar_height_double dimension. It is read in onCreateView
     * because it needs resources.
     */
    private int mKeyboardHideThreshold;
    private View mLimitedSearchResultsHeader;
    /**
     * First is the current location's name, second the enclosing one's; null means the header is
     * hidden. It is volatile because loadContextNames writes it during chapter loading, while the
     * UI thread reads it.
     */
    private volatile Pair<String, String> mSearchContextNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandlerDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
        mDevoptsTriggerHelper = new DeveloperOptionsTriggerHelper(getActivity());
        // Starts null, so the header stays hidden until a limited load fills in the names.
        mSearchContextNames = null;
        mRootPath = "/" + getGuide().getGuideId() + "/";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mKeyboardHideThreshold = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);
        setTitle("");
        // Inflated with mContentView as the layout parent but not attached; addFixedHeader
        // attaches it.
        mLimitedSearchResultsHeader = inflater.inflate(R.layout.ssc_search_results_limited_header,
                (ViewGroup) mContentView, false);
        // Block touches so that they don't go to the list behind the search
        // results text.
        mLimitedSearchResultsHeader.setOnTouchListener(ViewHelper.newBlockingTouchListener());
        mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_close)
                .setOnClickListener(this);
        addFixedHeader(mLimitedSearchResultsHeader);
        // Applies any names already set before this view existed.
        updateLimitedSearchResultsHeader();
        getRecyclerView().setOnScrollListener(new RecyclerViewScrollDetector(this));
        return mContentView;
    }

    /**
     * Fills the text and shows the header only while the names pair is set, otherwise hides it as
     * GONE. The fixed-header margin is recomputed 100 ms later, and that step is skipped if the
     * view has been destroyed by then.
     */
    private void updateLimitedSearchResultsHeader() {
        final boolean visible = mSearchContextNames != null;
        if (visible) {
            ((TextView) mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_text)).setText(
                    getString(R.string.place_search_results_limited, mSearchContextNames.first,
                            mSearchContextNames.second));
        }
        mLimitedSearchResultsHeader.setVisibility(visible ?View.VISIBLE : View.GONE);
        mLimitedSearchResultsHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    updateFixedHeaderMargin();
                }
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        // Releases view-bound references. While mSearchView is null, getQueryText returns "".
        mSearchView = null;
        mLimitedSearchResultsHeader = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_map).setVisible(true);
        // The separate search action is removed because the search view is driven directly in
        // onPrepareOptionsMenu.
        menu.removeItem(R.id.action_search);
    }

    @Override
    protected boolean showMapAction() {
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The search view is looked up in the activity layout on every menu preparation. It is
        // shown expanded with a search IME action and no extract UI, takes focus, and reports text
        // changes to this fragment.
        mSearchView = (SearchView) getActivity().findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.requestFocus();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    protected PlaceFilterConfig newPlaceFilterConfig() {
        // Filter changes are not persisted. The filter covers the current path and its descendants
        // and offers only location types and sorting.
        return new PlaceFilterConfig.Builder()
                .setPersistChanges(false)
                .setGuideId(getGuide().getGuideId())
                .setPath(getSscPath())
                .setDescendPath(true)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .build();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to default handling; results come from onQueryTextChange
        // alone.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Normalised the same way as getQueryText, so the equality check in the debounced run
        // compares like with like.
        final String query = newText.trim().toLowerCase(getLanguage().getLocale());
        if (query.isEmpty() || query.length() >= MIN_QUERY_LENGTH) {
            // Every accepted query is also checked against the developer-options keyword before
            // the reload is scheduled.
            mDevoptsTriggerHelper.enableOptionsIfKeywordValid(query);
            mHandlerDebouncer.debounce(new Runnable() {
                @Override
                public void run() {
                    // A stale run is skipped. If the user typed on, the current text differs from
                    // this query, and the newer run does the loading.
                    if (!isViewDestroyed() && isAdded() && getQueryText().equals(query)) {
                        startChapterLoading(true);
                    }
                }
            });
        }
        return true;
    }

    @Override
    protected boolean includeInPath() {
        return false;
    }

    @Override
    protected boolean showIntroduction() {
        return false;
    }

    @Override
    protected String getIntentSscPath() {
        return "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_results_limited_overlay_close: {
                // Closing the notice returns the search to the guide root. It clears default,
                // active and whitelisted filter options, the context names and the virtual flag,
                // then waits 250 ms to refresh the header and reload, provided the fragment is
                // still attached with a live view.
                setSscPath(mRootPath);
                setDefaultFilterOptions(null);
                setPlaceFilterOptions(null);
                setPlaceFilterOptionsWhitelist(null);
                setSearchContextNames(null);
                setIsVirtualChapter(false);
                mLimitedSearchResultsHeader.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed() && isAdded()) {
                            updateLimitedSearchResultsHeader();
                            startChapterLoading(true);
                        }
                    }
                }, 250);
                break;
            }
            default: {
                super.onClick(v);
            }
        }
    }

    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset) {
        // Results count as limited when off the root path or in a virtual chapter. Names are
        // fetched once and kept until the close button clears them.
        if (!getSscPath().equals(mRootPath) || isVirtualChapter()) {
            if (mSearchContextNames == null) {
                loadContextNames();
            }
        }
        return super.onLoadChildChapters(isInitialLoading, limit, offset);
    }

    @Override
    protected SafeMap<Integer, List<Fact>> onLoadLocationFacts(List<ServerSideChapter> childChapters,
            ServerSideChapter parentChapter, boolean isInitialLoading) {
        return loadLocationFacts(childChapters, parentChapter);
    }

    @Override
    protected List<SscDisplayItem> onCreateDisplayItems(final ServerSideChapter parentChapter,
            List<ServerSideChapter> contentChapters, int primaryColor) {
        // The parent chapter is deliberately passed as null; only the content chapters are turned
        // into items.
        return super.onCreateDisplayItems(null, contentChapters, primaryColor);
    }

    /**
     * Called during chapter loading, so the header update is posted to the UI thread; a view
     * created later shows the names itself. On SQL failure the names stay null: the header stays
     * hidden and the next load tries again.
     */
    private void loadContextNames() {
        try {
            final Integer currentChapterId = getParentChapter().getLocationId();
            final LocationPath path = LocationPath.ofSingle(getSscPath());
            final int guideId = getGuide().getGuideId();
            final Language language = getLanguage();
            // Example: with path elements [5, 17, 23] and current location 23, the parent is 23
            // and the enclosing id is 17. If the current location were 9, the enclosing id would
            // be 23. An empty path uses the guide id for both.
            final List<Integer> pathElements = path.getDestinationElements();
            final int elementCount = pathElements.size();
            // Fall back to the guide when the path has no destination elements.
            final int parentChapterId = elementCount > 0 ? pathElements.get(elementCount - 1) : guideId;
            // Use the element before the last one if the last one is the current location.
            final int enclosingChapterId = parentChapterId == currentChapterId && elementCount >= 2 ?
                    pathElements.get(elementCount - 2) : parentChapterId;

            final TextsDao textsDao = DBHelperFactory.getHelper().getTextsDao();

            // The names are stored before the UI post so that the posted update reads them.
            setSearchContextNames(Pair.of(
                    textsDao.getName(currentChapterId, guideId, 0, language),
                    textsDao.getName(enclosingChapterId, guideId, 0, language)));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        updateLimitedSearchResultsHeader();
                    }
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Error while attempting to retrieve search context names!", e);
        }
    }

    @Override
    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return false;
    }

    @Override
    protected boolean filterWithDefaultOptions() {
        return true;
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        return false;
    }

    @Override
    protected String onGetEmptyMessage() {
        // With no query, an empty result shows a blank message instead of the base "no results"
        // text.
        return getQueryText().isEmpty() ? "" : super.onGetEmptyMessage();
    }

    @Override
    protected String getQueryText() {
        // Same normalisation as onQueryTextChange; returns "" once the view is destroyed.
        return mSearchView != null ?
                mSearchView.getQuery().toString().trim().toLowerCase(getLanguage().getLocale()) : "";
    }

    /**
     * Also called from loadContextNames during loading. The field is volatile, so the UI thread
     * sees the new value.
     */
    private synchronized void setSearchContextNames(final Pair<String, String> contextNames) {
        mSearchContextNames = contextNames;
    }

    @Override
    public void onScroll(RecyclerView recyclerView, float deltaY, float totalY) {
        super.onScroll(recyclerView, deltaY, totalY);
        if (mSearchView != null && mSearchView.hasFocus()) {
            // A change of direction restarts the count. For example, at +120 a delta of -10 resets
            // to 0 and then adds -10. Because signum of 0 is 0, the first move after a reset also
            // takes this branch, which has no effect.
            if (deltaY != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(deltaY)) {
                mAccumulatedScrollY = 0;
            }
            mAccumulatedScrollY += deltaY;
            // For example, with a threshold of 112 px, deltas of 50, 50 and 20 reach 120 and hide
            // the keyboard, and the count starts over.
            if (Math.abs(mAccumulatedScrollY) > mKeyboardHideThreshold) {
                mAccumulatedScrollY = 0;
                hideSoftTouchKeyboard(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved; the context names and scroll count are not.
        super.onSaveInstanceState(outState);
    }
}
