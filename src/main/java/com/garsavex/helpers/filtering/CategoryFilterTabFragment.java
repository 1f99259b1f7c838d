/*
 * Shows a tab that lists location-type groups and facility-type groups, each with its types, as a
 * checkable tree. The groups are loaded off the main thread, and the checked types are reported
 * back as filter options. loadFilterOptionsAsync clears the list and starts LoadCategoriesTask,
 * which queries the database, applies the whitelist, groups the types by group id and posts a
 * CategoriesLoadedEvent through EventBus. onEventMainThread turns those maps into a flat item list
 * in which each group is followed by its types. Group and "all categories" items are tri-state:
 * TRUE when every child is enabled, FALSE when none are or there are no children, null when mixed.
 * addEnabledOptions reads the checked leaf items back, and setOptions reloads only when the
 * incoming options differ from what the list currently shows.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroup;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter,
		BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

	private RecyclerView recyclerView;
	private ProgressBar loadingIndicator;

	/**
	 * Current filter options; onEventMainThread reads this field when it builds items, so it must
	 * be set before a load's event is handled, and a type starts checked only when its filter
	 * option is contained here.
	 */
	private PlaceFilterOptions options;
	/**
	 * Restricts which types the task keeps; null means no restriction.
	 */
	private PlaceFilterOptions whitelistedOptions;
	/**
	 * Supplies the requested sections, path, descend flag and guide id that the task queries with.
	 */
	private PlaceFilterConfig config;
	/**
	 * True only from the moment a load's items are applied until the next reload starts;
	 * setOptions and areOptionsLoaded depend on it.
	 */
	private boolean optionsLoaded;

	private LoadCategoriesTask loadCategoriesTask;

	/**
	 * Its data source holds all check and expansion state; addEnabledOptions and the tap handlers
	 * read and change those items in place.
	 */
	private PlaceFilterOptionsListAdapter adapter;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_place_filter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		loadingIndicator = (ProgressBar)findViewById(R.id.loading_indicator);

		adapter = new PlaceFilterOptionsListAdapter(getActivity());
		adapter.setHasStableIds(true);
		adapter.setOnItemPrimaryActionListener(this);
		adapter.setOnItemSecondaryActionListener(this);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.setClipToPadding(false);
		// The top padding is applied in a posted runnable so it runs after the current pass, and
		// the destroyed-view check covers the runnable running after the view is gone;
		// setClipToPadding(false) lets rows scroll through that padded area.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (!isViewDestroyed()) {
					recyclerView.setPadding(recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(),
							recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
				}
			}
		});

		// Registering before the load starts means the subscriber is in place when the background
		// task posts its event.
		EventBus.getDefault().register(this);

		loadFilterOptionsAsync();

		return mContentView;
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops the database work; the subscriber is unregistered before the views are
		// nulled so no event handler touches them afterwards.
		loadCategoriesTask.cancel(true);
		loadCategoriesTask = null;

		EventBus.getDefault().unregister(this);

		recyclerView = null;
		loadingIndicator = null;

		adapter.onDestroy();

		super.onDestroyView();
	}

	/**
	 * EventBus delivers this on the main thread although the task posts it from a background
	 * thread, so views and the adapter can be changed here.
	 */
	public void onEventMainThread(CategoriesLoadedEvent event) {
		loadingIndicator.setVisibility(View.GONE);

		TwLog.i(getClass(), "Loaded categories:\n" + event.locationGroupsToTypes + "\n" + event.facilityGroupsToTypes);

		List<PlaceFilterOptionListItem> items = new ArrayList<PlaceFilterOptionListItem>();

		int locationCategoryCount = event.locationGroupsToTypes.size();
		int facilityCategoryCount = event.facilityGroupsToTypes.size();

		// If there are two or more categories, allow to select all categories at once
		if (locationCategoryCount + facilityCategoryCount >= 2) {
			// For example, one location group plus one facility group gives a count of 2, so the
			// synthetic item and a divider take positions 0 and 1; with a single group neither is
			// added, and updateAllCategoriesItem then finds no synthetic item at index 0.
			items.add(new SyntheticCategoryListItem(getString(R.string.filter_all_categories),
					SyntheticCategoryOption.ALL_CATEGORIES));
			items.add(new DividerListItem());
		}

		for (Map.Entry<LocationTypeGroup, List<LocationType>> entry : event.locationGroupsToTypes.entrySet()) {
			LocationTypeGroupListItem locationTypeGroupListItem = new LocationTypeGroupListItem(entry.getKey());
			// Groups and their types start expanded only when this kind has exactly one group;
			// with three location groups all of them start collapsed.
			locationTypeGroupListItem.setExpanded(locationCategoryCount == 1);

			List<LocationTypeListItem> locationTypeListItems = new ArrayList<LocationTypeListItem>();
			for (LocationType locationType : entry.getValue()) {
				LocationTypeListItem locationTypeListItem = new LocationTypeListItem(locationType,
						locationTypeGroupListItem);
				locationTypeListItem.setExpanded(locationCategoryCount == 1);
				// Membership is tested with a new option built from the type id, so it relies on
				// the filter option's equality matching on that id.
				locationTypeListItem.setEnabled(options.locationTypeFilterOptions.contains(new LocationTypeFilterOption(
						locationType.getLocationTypeId())));
				locationTypeListItems.add(locationTypeListItem);
			}
			locationTypeGroupListItem.setChildren(locationTypeListItems);
			// Derives the group's tri-state from the children whose enabled flags were just set.
			updateParent(locationTypeGroupListItem);

			// The list is flat: each group item is directly followed by its type items, and the
			// adapter positions index into this order.
			items.add(locationTypeGroupListItem);
			items.addAll(locationTypeListItems);
		}

		for (Map.Entry<FacilityTypeGroup, List<FacilityType>> entry : event.facilityGroupsToTypes.entrySet()) {
			FacilityTypeGroupListItem facilityTypeGroupListItem = new FacilityTypeGroupListItem(entry.getKey());
			facilityTypeGroupListItem.setExpanded(facilityCategoryCount == 1);

			List<FacilityTypeListItem> facilityTypeListItems = new ArrayList<FacilityTypeListItem>();
			for (FacilityType facilityType : entry.getValue()) {
				FacilityTypeListItem facilityTypeListItem = new FacilityTypeListItem(facilityType,
						facilityTypeGroupListItem);
				facilityTypeListItem.setExpanded(facilityCategoryCount == 1);
				facilityTypeListItem.setEnabled(options.facilityTypeFilterOptions.contains(new FacilityTypeFilterOption(
						facilityType.getTypeId())));
				facilityTypeListItems.add(facilityTypeListItem);
			}
			facilityTypeGroupListItem.setChildren(facilityTypeListItems);
			updateParent(facilityTypeGroupListItem);

			items.add(facilityTypeGroupListItem);
			items.addAll(facilityTypeListItems);
		}

		// Runs after every group is built so the synthetic item reflects all leaf items of both
		// kinds.
		updateAllCategoriesItem(items);

		adapter.setDataSource(items);
		adapter.notifyDataSetChanged();

		optionsLoaded = true;
	}

	/**
	 * Only leaf type items are read; group and "all" states are derived from the leaves, so
	 * skipping them loses nothing, and the sets drop duplicate ids.
	 */
	@Override
	public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {
		Set<LocationTypeFilterOption> locationTypeFilterOptions = new HashSet<LocationTypeFilterOption>();
		Set<FacilityTypeFilterOption> facilityTypeFilterOptions = new HashSet<FacilityTypeFilterOption>();

		List<PlaceFilterOptionListItem> items = adapter.getDataSource();
		for (PlaceFilterOptionListItem item : items) {
			if (item instanceof LocationTypeListItem) {
				LocationTypeListItem locationTypeListItem = (LocationTypeListItem)item;
				if (locationTypeListItem.isEnabled()) {
					locationTypeFilterOptions.add(new LocationTypeFilterOption(
							locationTypeListItem.type.getLocationTypeId()));
				}
			} else if (item instanceof FacilityTypeListItem) {
				FacilityTypeListItem facilityTypeListItem = (FacilityTypeListItem)item;
				if (facilityTypeListItem.isEnabled()) {
					facilityTypeFilterOptions.add(new FacilityTypeFilterOption(facilityTypeListItem.type.getTypeId()));
				}
			}
		}

		builder.setLocationTypeFilterOptions(locationTypeFilterOptions);
		builder.setFacilityTypeFilterOptions(facilityTypeFilterOptions);
	}

	@Override
	public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
		this.config = config;
	}

	@Override
	public void setOptionsWhitelist(@NonNull PlaceFilterOptions options) {
		whitelistedOptions = options;
	}

	@Override
	public @NonNull
	List<PlaceFilterSection> getHandledFilterSections() {
		return Arrays.asList(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES);
	}

	@Override
	public void setOptions(@NonNull PlaceFilterOptions options) {
		this.options = options;

		// Until a load finishes, the options are only stored; because onEventMainThread reads the
		// field when the event arrives, a value set during a running load still decides which
		// items start checked.
		if (isViewDestroyed() || !optionsLoaded) {
			return;
		}

		PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
		addEnabledOptions(builder);
		PlaceFilterOptions unsaved = builder.build();

		// Example: the list shows location types {3, 5} with unchanged facility types; incoming
		// {3, 5} causes no reload, while incoming {3} reloads so the list is rebuilt from the new
		// options.
		boolean needsUpdate = !(options.locationTypeFilterOptions.equals(unsaved.locationTypeFilterOptions) &&
				options.facilityTypeFilterOptions.equals(unsaved.facilityTypeFilterOptions));
		if (needsUpdate) {
			loadFilterOptionsAsync();
		}
	}

	private void loadFilterOptionsAsync() {
		// Emptying the list and clearing optionsLoaded keeps addEnabledOptions and
		// areOptionsLoaded from reporting the previous selection while the load runs.
		adapter.setDataSource(Collections.<PlaceFilterOptionListItem>emptyList());
		adapter.notifyDataSetChanged();
		loadingIndicator.setVisibility(View.VISIBLE);
		optionsLoaded = false;
		// The task captures config, whitelist and options now, so later setters do not affect a
		// load already running, which is cancelled here so that it posts no stale event.
		if (loadCategoriesTask != null) {
			loadCategoriesTask.cancel(true);
		}
		loadCategoriesTask = new LoadCategoriesTask(config, whitelistedOptions, options, getLanguage());
		loadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean areOptionsLoaded() {
		// A destroyed view counts as not loaded even if the flag is still set.
		return !isViewDestroyed() && optionsLoaded;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.filter_group_categories);
	}

	@Override
	public void onItemPrimaryAction(int position) {
		// Handle category selection
		PlaceFilterOptionListItem item = adapter.getItem(position);

		// The "all categories" toggle is handled separately and returns early, because it sets
		// every group and type directly instead of deriving the states from children.
		if (item instanceof SyntheticCategoryListItem) {
			SyntheticCategoryListItem syntheticCategoryListItem = (SyntheticCategoryListItem)item;
			if (syntheticCategoryListItem.getOption() == SyntheticCategoryOption.ALL_CATEGORIES) {
				Boolean enabled = syntheticCategoryListItem.isEnabled();
				// Mixed (null) or FALSE becomes TRUE, and TRUE becomes FALSE.
				enabled = enabled == null || !enabled;
				syntheticCategoryListItem.setEnabled(enabled);

				List<PlaceFilterOptionListItem> items = adapter.getDataSource();

				// Every group and type item gets the same value, while divider items are left
				// untouched.
				for (PlaceFilterOptionListItem listItem : items) {
					if (listItem instanceof PlaceFilterOptionCategoryListItem) {
						((PlaceFilterOptionCategoryListItem)listItem).setEnabled(enabled);
					} else if (listItem instanceof PlaceFilterOptionSubcategoryListItem) {
						((PlaceFilterOptionSubcategoryListItem)listItem).setEnabled(enabled);
					}
				}

				adapter.notifyDataSetChanged();

				return;
			}
		}

		if (item instanceof PlaceFilterOptionCategoryListItem) {
			PlaceFilterOptionCategoryListItem categoryListItem = (PlaceFilterOptionCategoryListItem)item;
			// A mixed (null) or unchecked group becomes checked and a checked group becomes
			// unchecked; updateChildren then copies that value to every child.
			categoryListItem.setEnabled(!(categoryListItem.isEnabled() != null && categoryListItem.isEnabled()));

			updateChildren(categoryListItem);
		} else if (item instanceof PlaceFilterOptionSubcategoryListItem) {
			PlaceFilterOptionSubcategoryListItem subcategoryListItem = (PlaceFilterOptionSubcategoryListItem)item;
			subcategoryListItem.setEnabled(!subcategoryListItem.isEnabled());

			// A type tap changes only that leaf; its group is then recomputed from all of its
			// siblings.
			updateParent(subcategoryListItem.getParent());
		}

		// The synthetic item is recomputed last, from the leaves as they stand after the changes
		// above.
		updateAllCategoriesItem(adapter.getDataSource());

		adapter.notifyDataSetChanged();
	}

	/**
	 * The item at this position is cast to a group item. updateChildren also re-applies a non-null
	 * group state, but a TRUE or FALSE group already matches all its children, so in effect only
	 * the expansion changes.
	 */
	@Override
	public void onSecondaryAction(int position) {
		PlaceFilterOptionCategoryListItem categoryListItem = (PlaceFilterOptionCategoryListItem)adapter.getItem(position);

		categoryListItem.setExpanded(!categoryListItem.isExpanded());
		updateChildren(categoryListItem);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Pushes the group's expansion to every child, and its enabled state too unless that state is
	 * null (mixed), in which case each child keeps its own value.
	 */
	private void updateChildren(PlaceFilterOptionCategoryListItem categoryListItem) {
		Boolean enabled = categoryListItem.isEnabled();
		boolean isExpanded = categoryListItem.isExpanded();

		for (PlaceFilterOptionSubcategoryListItem child : categoryListItem.getChildren()) {
			if (enabled != null) {
				child.setEnabled(enabled);
			}
			child.setExpanded(isExpanded);
		}
	}

	/**
	 * Example: children enabled, disabled, enabled. After two children the counts are 1 and 1,
	 * which are equal, so the loop goes on; after three they are 2 and 1 and it breaks. The result
	 * is null.
	 */
	private void updateParent(PlaceFilterOptionCategoryListItem categoryListItem) {
		int enabledCount = 0;
		int disabledCount = 0;

		for (PlaceFilterOptionSubcategoryListItem child : categoryListItem.getChildren()) {
			if (child.isEnabled()) {
				enabledCount++;
			} else {
				disabledCount++;
			}

			// Once both counts are nonzero the result is already null, so the rest of the children
			// cannot change it.
			if (enabledCount != disabledCount && enabledCount != 0 && disabledCount != 0) {
				break;
			}
		}

		// No children gives FALSE, only disabled children gives FALSE, only enabled children gives
		// TRUE, and anything else gives null.
		categoryListItem.setEnabled(enabledCount == 0 && disabledCount == 0 ? Boolean.FALSE :
				(enabledCount == 0 ? Boolean.FALSE : (disabledCount == 0 ? Boolean.TRUE : null)));
	}

	/**
	 * Acts only when index 0 holds the synthetic item, and counts the leaf items of every group of
	 * both kinds rather than the group states.
	 */
	private void updateAllCategoriesItem(List<PlaceFilterOptionListItem> items) {
		if (items.isEmpty()) {
			return;
		}

		PlaceFilterOptionListItem listItem = items.get(0);
		if (listItem instanceof SyntheticCategoryListItem) {
			SyntheticCategoryListItem categoryListItem = (SyntheticCategoryListItem)listItem;
			int enabledCount = 0;
			int disabledCount = 0;
			for (PlaceFilterOptionListItem item : items) {
				if (item instanceof PlaceFilterOptionSubcategoryListItem) {
					if (((PlaceFilterOptionSubcategoryListItem)item).isEnabled()) {
						enabledCount++;
					} else {
						disabledCount++;
					}
				}
			}
			categoryListItem.setEnabled(enabledCount == 0 && disabledCount == 0 ? Boolean.FALSE :
					(enabledCount == 0 ? Boolean.FALSE : (disabledCount == 0 ? Boolean.TRUE : null)));
		}
	}

	private static final class CategoriesLoadedEvent {
		private final LinkedHashMap<LocationTypeGroup, List<LocationType>> locationGroupsToTypes;
		private final LinkedHashMap<FacilityTypeGroup, List<FacilityType>> facilityGroupsToTypes;

		private CategoriesLoadedEvent(
				LinkedHashMap<LocationTypeGroup, List<LocationType>> locationGroupsToTypes,
				LinkedHashMap<FacilityTypeGroup, List<FacilityType>> facilityGroupsToTypes) {
			// Null maps are replaced with empty ones so the handler can call size and entrySet
			// without checks.
			this.locationGroupsToTypes = locationGroupsToTypes == null ? new LinkedHashMap<LocationTypeGroup, List<LocationType>>() : locationGroupsToTypes;
			this.facilityGroupsToTypes = facilityGroupsToTypes == null ? new LinkedHashMap<FacilityTypeGroup, List<FacilityType>>() : facilityGroupsToTypes;
		}
	}

	/**
	 * Being static, the task holds no reference to the fragment; it works only from the values
	 * passed to its constructor, and its sole result is the posted event.
	 */
	private static final class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {

		private final PlaceFilterConfig config;
		private final PlaceFilterOptions whitelistedOptions;
		private final PlaceFilterOptions options;
		private final Language language;

		private LoadCategoriesTask(PlaceFilterConfig config, PlaceFilterOptions whitelistedOptions,
								   PlaceFilterOptions options, Language language) {
			this.config = config;
			this.whitelistedOptions = whitelistedOptions;
			this.options = options;
			this.language = language;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper helper = DBHelperFactory.getHelper();

			LinkedHashMap<LocationTypeGroup, List<LocationType>> locationTypeMap = null;
			if (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
				locationTypeMap = loadLocationCategories(helper);
			}
			// A section that was not requested, or a load that failed or was cancelled, becomes an
			// empty map, so the event always carries two maps.
			if (locationTypeMap == null) {
				locationTypeMap = new LinkedHashMap<LocationTypeGroup, List<LocationType>>();
			}

			// Checking for cancellation between the two loads skips the facility query for a task
			// the fragment has already replaced.
			if (isCancelled()) {
				return null;
			}

			LinkedHashMap<FacilityTypeGroup, List<FacilityType>> facilityTypeMap = null;
			if (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)) {
				facilityTypeMap = loadFacilityCategories(helper);
			}
			if (facilityTypeMap == null) {
				facilityTypeMap = new LinkedHashMap<FacilityTypeGroup, List<FacilityType>>();
			}

			// A cancelled task posts nothing, so a replaced load cannot overwrite the list built
			// by a newer one.
			if (!isCancelled()) {
				EventBus.getDefault().post(new CategoriesLoadedEvent(locationTypeMap, facilityTypeMap));
			}

			return null;
		}

		/**
		 * Returns null when either query throws SQLException or the task is cancelled part-way
		 * through; the caller turns null into an empty map.
		 */
		private LinkedHashMap<LocationTypeGroup, List<LocationType>> loadLocationCategories(DatabaseHelper helper) {
			List<LocationType> locationTypes;
			try {
				long time = System.nanoTime();
				locationTypes = helper.getLocationTypeDao().getTypesInPathForFiltering(
						config.path, config.descendPath, config.guideId, language);
				time = System.nanoTime() - time;
				TwLog.i(getClass(), "Loaded location types for path " + config.path + " in: " + time);
			} catch (SQLException e) {
				TwLog.e(getClass(), "Failed to load location types for path: " + config.path, e);
				return null;
			}

			if (whitelistedOptions != null) {
				// The whitelist is reduced to a set of location type ids so the filter is a set
				// lookup per candidate.
				final Set<Integer> locationTypeIds = CollectionUtils.mapUnique(
						whitelistedOptions.locationTypeFilterOptions,
						new Mapper<LocationTypeFilterOption, Integer>() {
							@Override
							public Integer apply(LocationTypeFilterOption locationTypeFilterOption) {
								return locationTypeFilterOption.locationTypeId;
							}
						}
				);

				locationTypes = CollectionUtils.filter(locationTypes, new Predicate<LocationType>() {
					@Override
					public boolean apply(LocationType candidate) {
						return locationTypeIds.contains(candidate.getLocationTypeId());
					}
				});
			}

			if (isCancelled()) {
				return null;
			}

			// Groups the surviving types by group id; this map's keys decide which groups are then
			// queried.
			Map<Integer, List<LocationType>> locationTypesByGroupId =
					CollectionUtils.groupBy(locationTypes, new KeySelector<LocationType, Integer>() {
				@Override
				public Integer apply(LocationType type) {
					return type.getLocationTypeGroupId();
				}
			});

			if (isCancelled()) {
				return null;
			}

			List<LocationTypeGroup> locationTypeGroups;
			try {
				// Only ids of groups that still have types after whitelisting are requested, so a
				// group whose types were all filtered out does not appear.
				locationTypeGroups = helper.getLocationTypeGroupDao().getTypeGroupsForIds(
						new ArrayList<Integer>(locationTypesByGroupId.keySet()), language);
			} catch (SQLException e) {
				TwLog.e(getClass(), "Failed to load location type groups for path: " + config.path, e);
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			// The insertion order follows the list the group query returns, and the event handler
			// builds the items in that same order.
			LinkedHashMap<LocationTypeGroup, List<LocationType>> locationTypeMap =
					new LinkedHashMap<LocationTypeGroup, List<LocationType>>();
			for (LocationTypeGroup locationTypeGroup : locationTypeGroups) {
				locationTypeMap.put(locationTypeGroup,
						locationTypesByGroupId.get(locationTypeGroup.getLocationTypeGroupId()));
			}

			return locationTypeMap;
		}

		/**
		 * Unlike the location query, this one uses only the guide id and language and ignores the
		 * config path; it returns null on failure or cancellation.
		 */
		private LinkedHashMap<FacilityTypeGroup, List<FacilityType>> loadFacilityCategories(DatabaseHelper helper) {
			List<FacilityType> facilityTypes;
			try {
				long time = System.nanoTime();
				facilityTypes = helper.getFacilityTypeDao().getNonEmptyTypesForGuide(config.guideId, language);
				time = System.nanoTime() - time;
				TwLog.i(getClass(), "Loaded facility types in: " + time);
			} catch (SQLException e) {
				TwLog.e(getClass(), "Failed to load facility types for guide!", e);
				return null;
			}

			// A null whitelist means every facility type from the query is kept.
			if (whitelistedOptions != null) {
				facilityTypes = CollectionUtils.filter(facilityTypes, new Predicate<FacilityType>() {
					@Override
					public boolean apply(FacilityType candidate) {
						return whitelistedOptions.facilityTypeFilterOptions.contains(
								new FacilityTypeFilterOption(candidate.getTypeId()));
					}
				});
			}

			if (isCancelled()) {
				return null;
			}

			// Groups the facility types by their group id, in the same way as the location path.
			Map<Integer, List<FacilityType>> facilityTypesByGroupId =
					CollectionUtils.groupBy(facilityTypes, new KeySelector<FacilityType, Integer>() {
				@Override
				public Integer apply(FacilityType facilityType) {
					return facilityType.getFacilityGroupId();
				}
			});

			if (isCancelled()) {
				return null;
			}

			List<FacilityTypeGroup> facilityTypeGroups;
			try {
				// The group query receives only ids that still have at least one type after the
				// whitelist is applied.
				facilityTypeGroups = helper.getFacilityTypeGroupDao().getGroupsForIds(
						new ArrayList<Integer>(facilityTypesByGroupId.keySet()), language);
			} catch (SQLException e) {
				TwLog.e(getClass(), "Failed to load facility type groups for guide!", e);
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			// The order of the groups comes from the DAO's result list, and the LinkedHashMap
			// keeps that order for the item list.
			LinkedHashMap<FacilityTypeGroup, List<FacilityType>> facilityTypeMap =
					new LinkedHashMap<FacilityTypeGroup, List<FacilityType>>();
			for (FacilityTypeGroup facilityTypeGroup : facilityTypeGroups) {
				facilityTypeMap.put(facilityTypeGroup,
						facilityTypesByGroupId.get(facilityTypeGroup.getFacilityGroupId()));
			}

			return facilityTypeMap;
		}
	}
}
