/*
 * Runs a screen that shows the requested place filter sections as tabs in a ViewPager and returns
 * the chosen options to its caller. Each page is a fragment that must implement
 * FilterOptionsPresenter; every page is given the same starting options, whitelist and config.
 * When the user confirms, every presenter adds its enabled choices to one
 * PlaceFilterOptions.Builder; the built result is optionally written to a per-guide file and then
 * returned in the result intent. Reset uses default options: they are loaded in the background and
 * delivered through the EventBus, then cached in the saved state. Static helpers start the screen,
 * read its result, save and load options per guide, and build default options from the database.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LoadPlaceFilterOptionsTask;
import com.garsavex.activities.fragments.PlaceFilterOptionsLoadedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroupLabel;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.PlaceList;
import com.garsavex.view.SlidingTabLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen responsible for showing lists of place filter options from
 * which users can select one or more.
 */
public class PlaceFilterActivity extends AbstractFragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Saved options go to a directory under internal files, one file per guide; for guide 42 the
     * file is SAVED_PLACE_FILTER_OPTIONS_42 inside SAVED_PLACE_FILTER_OPTIONS.
     */
    private static final String SAVED_OPTIONS_DIR_NAME = "SAVED_PLACE_FILTER_OPTIONS";
    private static final String SAVED_OPTIONS_FILE_NAME = "SAVED_PLACE_FILTER_OPTIONS_";

    /**
     * These keys are used for launch intent extras, saved instance state and the result intent
     * alike, so parseArguments can read from either bundle. KEY_RESULT_PLACE_FILTER_OPTIONS holds
     * the unconfirmed selections in saved state and the applied options in the result intent.
     */
    private static final String KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS";
    private static final String KEY_PLACE_FILTER_OPTIONS_WHITELISTED = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    private static final String KEY_RESULT_PLACE_FILTER_OPTIONS = "KEY_RESULT_FILTER_OPTIONS";
    private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "KEY_DEFAULT_PLACE_FILTER_OPTIONS";
    private static final String KEY_PLACE_FILTER_SCREEN_CONFIG = "KEY_PLACE_FILTER_SCREEN_CONFIG";

    /**
     * Set to null in onDestroy, which is why onResumeFragments checks it before use.
     */
    private ViewPager pager;

    /**
     * The options the screen was opened with; onBackPressed compares them with the current
     * selections to decide whether to ask before discarding.
     */
    private PlaceFilterOptions originalOptions;
    /**
     * Passed unchanged to every presenter and may be null.
     */
    private PlaceFilterOptions optionsWhitelist;
    /**
     * Note: The defaultOptions is non-null only once the default options were
     * loaded or restored from the saved instance state.
     */
    @Nullable
    private PlaceFilterOptions defaultOptions;
    /**
     * Note: The currentOptions is non-null only if it was restored from the saved
     * instance state, reset to the defaults or applied by the user.
     */
    @Nullable
    private PlaceFilterOptions currentOptions;
    /**
     * Set when reset is pressed before the defaults are cached; onEventMainThread clears it and
     * finishes the reset once the defaults arrive.
     */
    private boolean resetOptions;

    /**
     * One presenter per page, in the same order as the pages; the pager adapter, the result
     * builder and the loaded check all iterate this list.
     */
    private List<FilterOptionsPresenter> mFilterOptionsPresenters;
    private PlaceFilterConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getFilterOptionsPresenters below, which reads config, currentOptions,
        // originalOptions and optionsWhitelist.
        parseArguments(savedInstanceState);

        setContentView(R.layout.activity_place_filter_groups);

        final ViewGroup navigationContainer = (ViewGroup) findViewById(R.id.navigation_container);
        // The navigation container is registered as auto-hiding and the shadow view as not;
        // onPageSelected later attaches the auto-hide behaviour to the selected page's scroll
        // view.
        registerHeaderView(navigationContainer, true);
        registerHeaderView(findViewById(R.id.FilterGroupsActivity_ShadowCompat), false);
        if (navigationContainer != null) {
            // This is the same container that setPrimaryColor recolours later, so the header
            // follows the primary colour passed through the intent.
            navigationContainer.setBackgroundColor(getPrimaryColor());
        } else {
            // The toolbar and the tab strip are looked up inside this container, so the screen
            // cannot be built without it.
            throw new IllegalStateException("Navigation container must not be null!");
        }

        // Setup toolbar
        final Toolbar appBar = (Toolbar) navigationContainer.findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);
        setTitle(R.string.action_filter);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home arrow is replaced with a close icon, and onOptionsItemSelected routes it
            // through onBackPressed.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.pager);

        mFilterOptionsPresenters = getFilterOptionsPresenters();
        // An offscreen limit equal to the page count keeps the views of every page alive, so no
        // tab's view is torn down when the user switches tabs.
        pager.setOffscreenPageLimit(mFilterOptionsPresenters.size());
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        // initialize the SlidingTabLayout, which is then wired to the ViewPager.
        final SlidingTabLayout tabBar = (SlidingTabLayout) navigationContainer.findViewById(R.id.garsavex_TabStrip);
        if (tabBar != null) {
            tabBar.setCustomTabView(R.layout.tab, R.id.Tab_Title);
            tabBar.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.tab_bar_tab_selection_indicator));
            tabBar.setDistributeEvenly(true);
            // Page changes reach onPageSelected through the tab strip's listener, not a listener
            // set directly on the pager.
            tabBar.setOnPageChangeListener(this);
            tabBar.setViewPager(pager);
        }

        final FloatingActionButton fabDone = (FloatingActionButton) findViewById(R.id.done);
        if (fabDone != null) {
            // The button starts hidden and is revealed with an animation about one second after
            // creation.
            fabDone.setVisibility(View.GONE);
            fabDone.setOnClickListener(this);

            fabDone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Check if the activity is living and user did not navigate away from this screen.
                    if (getSupportFragmentManager().isDestroyed() == false) {
                        animateShowFab(fabDone);
                    }
                }
            }, 1000);
        }

        // Subscribes to PlaceFilterOptionsLoadedEvent; the matching unregister call is in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setPrimaryColor(int color) {
        // Keeps the header background in step with the colour the base class tracks.
        final ViewGroup navigationContainer = (ViewGroup) findViewById(R.id.navigation_container);
        if (navigationContainer != null) {
            navigationContainer.setBackgroundColor(color);
        }

        super.setPrimaryColor(color);
    }

    private void animateShowFab(final FloatingActionButton fab) {
        // The reveal needs the button's measured size, so it starts in the first pre-draw pass
        // after the button is made visible.
        fab.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself straight away, so the reveal runs only once.
                    fab.getViewTreeObserver().removeOnPreDrawListener(this);

                    final Rect fabRect = new Rect();
                    fab.getGlobalVisibleRect(fabRect);

                    // The reveal is centred on the button and uses the larger side as radius; a 56
                    // by 56 rect gives centre (28, 28) and radius 56, with 300 as the duration
                    // argument.
                    ViewHelper
                            .createCircularRevealWithFadeFallback(
                                    fab,
                                    true,
                                    fabRect.width() / 2,
                                    fabRect.height() / 2,
                                    Math.max(fabRect.width(), fabRect.height()),
                                    300)
                            .start();

                    // Returning false cancels this one draw, so the button's first visible frame
                    // is the start of the animation and not its finished state.
                    return false;
                }
            }
        );

        // Making the button visible triggers the layout and draw that fires the listener
        // registered above.
        fab.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_reset, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing through the toolbar goes through the same discard check as the back key.
                onBackPressed();
                return true;
            case R.id.action_reset:
                // Reset is ignored until every page reports its options as loaded.
                if (areAllOptionsLoaded()) {
                    if (defaultOptions == null) {
                        // With no cached defaults, the request is remembered and a background load
                        // is started; the event handler finishes the reset when the defaults
                        // arrive.
                        resetOptions = true;
                        showWaitingDialog();
                        new LoadPlaceFilterOptionsTask(this, getLanguage(), config, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // Defaults that are already cached are applied synchronously.
                        resetOptionsToDefault();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down transition pairs with the slide-up used in show.
        ActivityHelper.transitionSlideDown(this);
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when every page is loaded and the built result differs from the
        // original; while any page is still loading, back leaves with no prompt and no result.
        if (areAllOptionsLoaded() && !originalOptions.equals(newResultFilterOptions())) {
            showWarningDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showWarningDialog() {
        // Orientation stays locked while the prompt is up and is unlocked in the dismiss listener.
        ActivityHelper.lockOrientation(getActivity());

        getDialogManager()
                .showPromptUser(
                        null,
                        getString(R.string.dialog_confirm_discard_message),
                        null,
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null)
                .setOnClickListener(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User pressed the YES button.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Only the positive button finishes the screen, without
                                    // setting a result, so the caller gets no options back; the
                                    // negative button simply dismisses.
                                    finish();
                                }
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                    }
                });

        ActivityHelper.transitionSlideDown(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // The applied options are taken from all presenters at this moment, not from any
                // earlier cached value.
                currentOptions = newResultFilterOptions();

                if (config.persistChanges) {
                    // Writes to the per-guide file that loadSavedOptions reads, and only when the
                    // config asks for changes to be persisted.
                    saveOptions(config.guideId, currentOptions);
                }

                TwLog.i(getClass(), "Applied PlaceFilterOptions: " + currentOptions);

                // Callers read this back with getResult, which uses the same extra key.
                setResult(RESULT_OK, newResultIntent(currentOptions));
                finish();
                break;
        }
    }

    /**
     * @return always returns a non-null List of {@link FilterOptionsPresenter}
     * instances. The List instance itself is a newly created instance, but the
     * individual page fragments are already set up in the order as they are requested.
     * @throws RuntimeException thrown in case a required page fragment cant be instantiated.
     *                          This can happen only if it was not properly mapped in
     *                          the {@link #getFragmentClass(PlaceFilterSection)} method,
     *                          OR if the fragment is not able to create instance of itself.
     */
    private List<FilterOptionsPresenter> getFilterOptionsPresenters() {
        // Every page is seeded with the same options: currentOptions after a restore, reset or
        // apply, otherwise the launch options.
        final PlaceFilterOptions options; // the options that will be set to all fragments
        if (currentOptions != null) {
            options = currentOptions;
        } else {
            // no current options yet, start from the options the screen was opened with
            options = originalOptions;
        }

        // The LinkedHashSet removes duplicate fragment classes and keeps the requested order;
        // requested LOCATION_TYPES, FACILITY_TYPES, DISTANCE gives two pages,
        // CategoryFilterTabFragment then DistanceFilterTabFragment.
        final Set<Class<? extends AbstractFragment>> configuredTypes = new LinkedHashSet<>();
        for (PlaceFilterSection placeFilterSection : config.requestedSections) {
            configuredTypes.add(getFragmentClass(placeFilterSection));
        }
        final List<Class<? extends AbstractFragment>> configuredTypesList = new ArrayList<>(configuredTypes);

        final List<Fragment> restored = getSupportFragmentManager().getFragments();
        // On first creation the fragment manager may return null here, which is treated as no
        // restored fragments.
        final List<Fragment> restoredFragments = (restored == null) ? Collections.<Fragment>emptyList() : restored;

        // Prefilled with nulls so each page can be stored at its own index with set.
        final List<AbstractFragment> pageFragments = new ArrayList<>(Collections.nCopies(configuredTypes.size(), (AbstractFragment) null));
        final List<Integer> unRestoredIndices = new ArrayList<>();

        // Try to reuse the Fragments that may have been saved e.g. when the Activity had to be destroyed due to config changes
        for (int i = 0, n = configuredTypes.size(); i < n; i++) {
            boolean wasRestored = false;
            for (Fragment restoredFragment : restoredFragments) {
                if (restoredFragment != null
                        && restoredFragment.getClass().equals(configuredTypesList.get(i))) {
                    pageFragments.set(i, (AbstractFragment) restoredFragment);
                    wasRestored = true;
                    break;
                }
            }
            if (!wasRestored) {
                unRestoredIndices.add(i);
            }
        }

        for (Integer unRestoredIndex : unRestoredIndices) {
            try {
                // newInstance needs a public no-argument constructor on the page class; any
                // failure ends in the RuntimeException below.
                pageFragments.set(unRestoredIndex, configuredTypesList.get(unRestoredIndex).newInstance());

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Unable to instantiate page fragment of class: "
                        + configuredTypesList.get(unRestoredIndex).getSimpleName()
                        + "\nAborting runtime",
                        e);
            }
        }

        final List<FilterOptionsPresenter> presenters = new ArrayList<>();
        // Make sure the fragments implement the FilterOptionsPresenter interface and set up the options to each of them:
        for (AbstractFragment pageFragment : pageFragments) {
            if (pageFragment instanceof FilterOptionsPresenter) {
                final FilterOptionsPresenter presenter = (FilterOptionsPresenter) pageFragment;
                // Page fragments do not need to load options again.
                // We have the options saved in options instance.
                // And we also inject the whitelist here (it may be null)
                presenter.setOptions(options);
                presenter.setOptionsWhitelist(optionsWhitelist);
                presenter.setFilterScreenConfig(config);

                presenters.add(presenter);

            } else {
                // Every page class returned by getFragmentClass must implement
                // FilterOptionsPresenter; any that does not stops the screen here.
                throw new IllegalStateException("The page fragment does not implement the "
                        + "FilterOptionsPresenter interface: " + pageFragment.getClass());
            }
        }

        return presenters;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELISTED, optionsWhitelist);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, originalOptions);
        // The in-progress selections are saved under the result key, so parseArguments restores
        // them as currentOptions and the rebuilt pages start from the user's unconfirmed edits.
        outState.putSerializable(KEY_RESULT_PLACE_FILTER_OPTIONS, newResultFilterOptions());
        // Cached defaults, possibly null, are kept so a reset after recreation does not need to
        // load them again.
        outState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, defaultOptions);
        outState.putSerializable(KEY_PLACE_FILTER_SCREEN_CONFIG, config);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        pager = null;

        super.onDestroy();
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over intent extras. On first launch the intent holds only
        // config, whitelist and options, so currentOptions and defaultOptions read as null.
        final Bundle args = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();

        optionsWhitelist = (PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELISTED);

        originalOptions = (PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS);
        currentOptions = (PlaceFilterOptions) args.getSerializable(KEY_RESULT_PLACE_FILTER_OPTIONS);
        defaultOptions = (PlaceFilterOptions) args.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
        config = (PlaceFilterConfig) args.getSerializable(KEY_PLACE_FILTER_SCREEN_CONFIG);

    }

    @NonNull
    private static Class<? extends AbstractFragment> getFragmentClass(PlaceFilterSection section) {
        final Class<? extends AbstractFragment> fragmentClass;
        switch (section) {
            // LOCATION_TYPES and FACILITY_TYPES map to the same class and therefore share one
            // page; the set in getFilterOptionsPresenters collapses them.
            case LOCATION_TYPES:
            case FACILITY_TYPES:
                fragmentClass = CategoryFilterTabFragment.class;
                break;
            case TRIPS:
                fragmentClass = TripFilterTabFragment.class;
                break;
            case DISTANCE:
                fragmentClass = DistanceFilterTabFragment.class;
                break;
            case SORTING:
                fragmentClass = SortFilterTabFragment.class;
                break;
            default:
                // Any section without a case here makes screen setup fail at once.
                throw new IllegalArgumentException("No fragment class defined for PlaceFilterSection: " + section);
        }
        return fragmentClass;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Calls onPageSelected(0) directly so the first page gets the same header and auto-hide
        // setup as a page reached through a tab change.
        if (pager != null && pager.getCurrentItem() == 0 && mFilterOptionsPresenters != null) {
            onPageSelected(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showHeaders(true);
        // The cast holds because every presenter in the list was built from an AbstractFragment
        // page.
        final View newMainScrollableView = ((AbstractFragment) mFilterOptionsPresenters.get(position)).getMainScrollableView();
        // Auto-hide is detached from the previous page's view before it is attached to the new
        // one; a page with no scrollable view is left without auto-hide.
        disableNavigationAutoHide();
        if (newMainScrollableView != null) {
            enableNavigationAutoHide(newMainScrollableView);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private final class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AbstractFragment getItem(final int i) {
            // Returns the first presenter whose class matches the fragment class for the first
            // section handled by presenter i. Each class appears only once in the list, so this is
            // presenter i itself. Each presenter must report at least one handled section.
            return (AbstractFragment) CollectionUtils.find(mFilterOptionsPresenters, new Predicate<FilterOptionsPresenter>() {
                @Override
                public boolean apply(FilterOptionsPresenter presenter) {
                    return presenter.getClass().equals(getFragmentClass(
                            mFilterOptionsPresenters.get(i).getHandledFilterSections().get(0)));
                }
            });
        }

        @Override
        public int getCount() {
            // The page count is fixed at creation, because the presenter list is built only once,
            // in onCreate.
            return mFilterOptionsPresenters.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title comes from the page fragment itself.
            return getItem(position).getTitle(getResources());
        }
    }

    private Intent newResultIntent(@NonNull PlaceFilterOptions placeFilterOptions) {
        final Intent result = new Intent();
        // Uses the same key that getResult reads.
        result.putExtra(KEY_RESULT_PLACE_FILTER_OPTIONS, placeFilterOptions);
        return result;
    }

    /**
     * Go through all {@link #mFilterOptionsPresenters} and let them contribute
     * their internal PlaceFilterOptions choices into the {@link PlaceFilterOptions.Builder}
     * builder instance and then return the built new {@link PlaceFilterOptions} instance
     */
    private PlaceFilterOptions newResultFilterOptions() {
        // Called on back, on save state and on done; presenters add to the builder in page order.
        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        for (FilterOptionsPresenter filterOptionsPresenter : mFilterOptionsPresenters) {
            filterOptionsPresenter.addEnabledOptions(builder);
        }

        return builder.build();
    }

    private boolean areAllOptionsLoaded() {
        // Also returns true when the list is empty.
        for (FilterOptionsPresenter filterOptionsPresenter : mFilterOptionsPresenters) {
            if (!filterOptionsPresenter.areOptionsLoaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The EventBus delivers this handler on the main thread. isFor(this) filters out loads that
     * other screens started. The loaded defaults are always cached, and a reset pending from the
     * menu is completed here.
     */
    public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
        if (event.isFor(this)) {
            defaultOptions = event.defaultOptions;

            if (resetOptions) {
                resetOptions = false;
                dismissWaitingDialog();
                resetOptionsToDefault();
            }
        }
    }

    /**
     * Reset the options to their default value
     * (this is only possible if all options are already loaded)
     */
    private void resetOptionsToDefault() {
        // Every presenter gets the same defaults instance, and currentOptions is set so it also
        // holds the reset options.
        currentOptions = defaultOptions;
        for (FilterOptionsPresenter presenter : mFilterOptionsPresenters) {
            presenter.setOptions(defaultOptions);
        }
    }

    private static Intent newIntent(PlaceFilterConfig config,
                                    PlaceFilterOptions options,
                                    PlaceFilterOptions whitelistedOptions,
                                    @ColorInt int primaryColor,
                                    Activity activity) {
        // The intent carries only config, whitelist, launch options and primary colour; current
        // and default options are never passed in.
        final Intent intent = new Intent(activity.getApplicationContext(), PlaceFilterActivity.class);
        intent.putExtra(KEY_PLACE_FILTER_SCREEN_CONFIG, config);
        intent.putExtra(KEY_PLACE_FILTER_OPTIONS_WHITELISTED, whitelistedOptions);
        intent.putExtra(KEY_PLACE_FILTER_OPTIONS, options);

        ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);

        return intent;
    }

    public static void show(PlaceFilterConfig config,
                            PlaceFilterOptions options,
                            PlaceFilterOptions whitelistedOptions,
                            Activity activity, int requestCode) {
        // Uses the app's color_primary as header colour.
        show(config, options, whitelistedOptions,
                ContextCompat.getColor(activity, R.color.color_primary),
                activity, requestCode);
    }


    public static void show(PlaceFilterConfig config,
                            PlaceFilterOptions options,
                            PlaceFilterOptions whitelistedOptions,
                            Fragment fragment, int requestCode) {
        // Same as the activity overload, with the default colour resolved from the fragment's
        // activity.
        show(config, options, whitelistedOptions,
                ContextCompat.getColor(fragment.getActivity(), R.color.color_primary),
                fragment, requestCode);
    }

    public static void show(PlaceFilterConfig config,
                            PlaceFilterOptions options,
                            PlaceFilterOptions whitelistedOptions,
                            @ColorInt int primaryColor,
                            Activity activity, int requestCode) {
        final Intent intent = newIntent(config, options, whitelistedOptions, primaryColor, activity);
        // Started for result, so the caller receives the options through its activity result
        // callback.
        activity.startActivityForResult(intent, requestCode);
        ActivityHelper.transitionSlideUp(activity);
    }

    public static void show(PlaceFilterConfig config,
                            PlaceFilterOptions options,
                            PlaceFilterOptions whitelistedOptions,
                            @ColorInt int primaryColor,
                            Fragment fragment, int requestCode) {
        final Intent intent = newIntent(config, options,
                whitelistedOptions, primaryColor, fragment.getActivity());
        // Started through the fragment, so the result is delivered to that fragment.
        fragment.startActivityForResult(intent, requestCode);
        ActivityHelper.transitionSlideUp(fragment.getActivity());
    }

    @Nullable
    public static PlaceFilterOptions getResult(Intent resultIntent) {
        // Returns null when the extra is missing from the result intent.
        return (PlaceFilterOptions) resultIntent.getSerializableExtra(KEY_RESULT_PLACE_FILTER_OPTIONS);
    }

    public static PlaceFilterOptions loadSavedOptions(int guideId) {
        // Reads the same per-guide file that saveOptions writes.
        return (PlaceFilterOptions) FileHelper.loadObject(
                new File(
                        new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_DIR_NAME),
                        SAVED_OPTIONS_FILE_NAME + guideId
                )
        );
    }

    public static void saveOptions(int guideId, PlaceFilterOptions options) {
        final File dir = new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_DIR_NAME);

        // The directory is created on first save; if that fails, a warning is logged and nothing
        // is written.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                TwLog.w(PlaceFilterActivity.class, "Could not create directory for saved filter options!");
                return;
            }
        }

        FileHelper.writeObject(options, new File(dir, SAVED_OPTIONS_FILE_NAME + guideId));
    }

    /**
     * Load the default PlaceFilterOptions from the database.
     *
     * @return the default options, or null if they could not be loaded
     */
    public static PlaceFilterOptions loadDefaultOptions(final PlaceFilterConfig config,
                                                        final Language language) {
        // Elapsed time is measured in nanoseconds and logged after a successful build.
        final long t1 = System.nanoTime();
        final DatabaseHelper helper = DBHelperFactory.getHelper();

        PlaceFilterOptions defaultOptions = null;
        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        try {
            // Each section is queried only when the config requests it; any other section gets an
            // empty set.
            defaultOptions = builder
                    .setTripFilterOptions(
                            (config.requestedSections.contains(PlaceFilterSection.TRIPS))
                                    ? CollectionUtils.mapUniqueNotNull(
                                    helper.getPlaceListDao().getAllOrdered(config.guideId, UserAccountManager.getInstance().getSignedInUserId()),
                                    new Mapper<PlaceList, TripFilterOption>() {
                                        @Override
                                        public TripFilterOption apply(PlaceList from) {
                                            return new TripFilterOption(from.getPlaceListId());
                                        }
                                    })
                                    : Collections.<TripFilterOption>emptySet())

                    .setLocationTypeFilterOptions(
                            (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES))
                                    ? CollectionUtils.mapUniqueNotNull(
                                    helper.getLocationTypeDao().getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language),
                                    new Mapper<LocationType, LocationTypeFilterOption>() {
                                        @Override
                                        public LocationTypeFilterOption apply(LocationType from) {
                                            return new LocationTypeFilterOption(from.getLocationTypeId());
                                        }
                                    })
                                    : Collections.<LocationTypeFilterOption>emptySet())

                    .setFacilityTypeFilterOptions(
                            (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES))
                                    ? CollectionUtils.mapUniqueNotNull(
                                    helper.getFacilityTypeDao().getNonEmptyTypesForGuide(config.guideId, language),
                                    new Mapper<FacilityType, FacilityTypeFilterOption>() {
                                        @Override
                                        @Nullable
                                        public FacilityTypeFilterOption apply(FacilityType from) {
                                            // Only public transport facility types are kept
                                            return (from.getFacilityGroupId() == FacilityTypeGroupLabel.PUBLIC_TRANSPORT.id)
                                                    ? new FacilityTypeFilterOption(from.getTypeId())
                                                    : null;
                                        }
                                    })
                                    : Collections.<FacilityTypeFilterOption>emptySet())
                    .build();

            TwLog.i(PlaceFilterActivity.class, "Built default filter options in: " + (System.nanoTime() - t1));

        } catch (SQLException e) {
            // A database failure is logged and null is returned; anything already added to the
            // builder is discarded.
            TwLog.e(PlaceFilterActivity.class, "Failed to load default place filter options!", e);
        }

        return defaultOptions;
    }
}
