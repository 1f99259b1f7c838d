/*
 * Shows the user's trips for one guide and lets a single POI or place-list item be added to or
 * removed from each one. Work runs through AsyncTasks whose results come back as EventBus events:
 * onCreate starts the list load, PlaceListsLoadedEvent strips My Pins and starts model creation,
 * and the models-created event sorts and shows the rows. Taps start add or remove tasks and flip
 * the row at once. The editor action starts a create task, and mCreatingPlaceList decides whether
 * the matching PlaceListCreatedEvent is acted on. mPlaceLists and the adapter's data source must
 * stay index-aligned, because rows are mapped to lists by position.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.BooleanPropertyExtractor;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * <p>Displays the user's existing PlaceLists, lets the current item be added to or removed from
 * them, and lets a new trip be created by name.</p>
 */
public class ManageTripsFragment extends AbstractFragment
    implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
            BaseRecyclerViewAdapter.OnItemSecondaryActionListener,
            TextView.OnEditorActionListener {
  /**
   * These keys are shared by newInstance, onSaveInstanceState and parseArguments, so the saved
   * state and the arguments bundle can be read the same way.
   */
  static final String KEY_GUIDE = "KEY_GUIDE";
  static final String KEY_USER_ID = "KEY_USER_ID";
  static final String KEY_PLACE_LIST_ITEM = "KEY_PLACE_LIST_ITEM";
  static final String KEY_POI = "KEY_POI";
  /**
   * Index i here must be the list shown at adapter row i; every handler that adds or reorders
   * updates both in step.
   */
  private List<PlaceList> mPlaceLists;
  private PlaceListLinearEntryModelAdapter mAdapter;
  private Toolbar mFakeAppBar;
  private View mContentDivider;
  private EditText mTripNameInput;
  private RecyclerView mRecyclerView;
  private View mLoadingProgress;
  /**
   * Orders paired entries only by their model's selection flag, as read by
   * EntrySelectionExtractor.
   */
  private Comparator<Entry<PlaceList, PlaceListLinearEntryModel>> mComparator;
  /**
   * Set once a create task is started and cleared when a PlaceListCreatedEvent is handled or the
   * fragment is destroyed; created events that arrive while it is false are ignored.
   */
  private boolean mCreatingPlaceList;
  private String mMyPinsName;
  private Interpolator mInterpolator;
  private Guide mGuide;
  private long mUserId;
  private PlaceListItem mPlaceListItem;
  private ServerSideChapter mPoi;
  private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

  /**
   * Held so that a newer run can cancel the previous one and onDestroy can cancel whatever is
   * still running.
   */
  private LoadPlaceListsTask mLoadPlaceListsTask;
  private CreatePlaceListLinearEntryModelsTask mCreatePlaceListLinearEntryModelsTask;

  @Override
  protected int getContentViewResourceId() {
    return R.layout.fragment_manage_trips;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Compared case-insensitively in onEditorAction so that the reserved list name cannot be
    // reused for a new trip.
    mMyPinsName = getString(R.string.trip_planner_my_pins_name);
    mInterpolator = new AccelerateDecelerateInterpolator();
    mComparator = ComparatorFactory.newBooleanComparator(new EntrySelectionExtractor(), false);
    mAdapter = new PlaceListLinearEntryModelAdapter(getActivity());
    mAdapter.setOnItemPrimaryActionListener(this);
    mAdapter.setOnItemSecondaryActionListener(this);

    // Must run before loadPlaceListsAsync and the ad presenter, both of which read mGuide; it
    // throws if a required value is absent.
    parseArguments(savedInstanceState);

    // Register for place list load and creation events
    EventBus.getDefault().register(this);

    // Started after registering so the resulting PlaceListsLoadedEvent cannot arrive before this
    // fragment is subscribed.
    loadPlaceListsAsync();

    mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, getActivity());
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContentView = super.onCreateView(inflater, container, savedInstanceState);

    mRecyclerView = (RecyclerView) findViewById(R.id.ManageTripsFragment_RecyclerView);
    mLoadingProgress = findViewById(R.id.ManageTripsFragment_LoadingProgress);
    mFakeAppBar = (Toolbar) findViewById(R.id.ManageTripsFragment_FakeAppBar);
    final AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.setSupportActionBar(mFakeAppBar);
    ActionBar actionbar = activity.getSupportActionBar();
    if (actionbar != null) {
      actionbar.setHomeButtonEnabled(true);
      actionbar.setDisplayHomeAsUpEnabled(true);
    }

    mContentDivider = findViewById(R.id.ManageTripsFragment_ContentDivider);
    mTripNameInput = (EditText) findViewById(R.id.ManageTripsFragment_TripNameInput);
    mTripNameInput.setOnEditorActionListener(this);

    configureRecyclerView();

    // The adapter is still empty on first creation, so the spinner shows until models arrive; when
    // only the view is rebuilt after the data arrived, the lists are shown straight away.
    if (mAdapter.isEmpty()) {
      showLoading(false);
    } else {
      showPlaceLists(true);
    }

    return mContentView;
  }

  private void configureRecyclerView() {
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
  }

  @Override
  public void onDestroyView() {
    // Views are dropped here, so the event handlers and posted runnables check isViewDestroyed
    // before touching them.
    mFakeAppBar = null;
    mContentDivider = null;
    mTripNameInput = null;
    mRecyclerView = null;
    mLoadingProgress = null;
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Mirrors every argument key so parseArguments can read the saved bundle in place of the
    // arguments after recreation.
    outState.putSerializable(KEY_GUIDE, mGuide);
    outState.putLong(KEY_USER_ID, mUserId);
    outState.putSerializable(KEY_PLACE_LIST_ITEM, mPlaceListItem);
    outState.putSerializable(KEY_POI, mPoi);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    // Clearing the flag and cancelling both tasks stops any late results from being applied to a
    // fragment that is going away.
    mCreatingPlaceList = false;
    if (mLoadPlaceListsTask != null) {
      mLoadPlaceListsTask.cancel(true);
      mLoadPlaceListsTask = null;
    }
    if (mCreatePlaceListLinearEntryModelsTask != null) {
      mCreatePlaceListLinearEntryModelsTask.cancel(true);
      mCreatePlaceListLinearEntryModelsTask = null;
    }
    mAdapter.onDestroy();
    mInterstitialAdPresenter = null;
    super.onDestroy();
  }

  private void parseArguments(Bundle savedInstanceState) {
    // The saved state takes precedence; arguments are only read on first creation.
    Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

    mGuide = (Guide) args.getSerializable(KEY_GUIDE);
    if (mGuide == null) {
      throw new IllegalArgumentException("Must pass guide!");
    }

    // -1 is the "absent" default, so a real user id of -1 would also be rejected.
    mUserId = args.getLong(KEY_USER_ID, -1);
    if (mUserId == -1) {
      throw new IllegalArgumentException("Must pass user ID!");
    }

    mPlaceListItem = (PlaceListItem) args.getSerializable(KEY_PLACE_LIST_ITEM);
    mPoi = (ServerSideChapter) args.getSerializable(KEY_POI);
    // At least one is required. When both are present, the item is used for loading, adding and
    // removing, but the POI is used when adding to a newly created list.
    if (mPlaceListItem == null && mPoi == null) {
      throw new IllegalArgumentException(
          "Must pass either a PlaceListItem or ServerSideChapter for which to manage trips!");
    }
  }

  private void loadPlaceListsAsync() {
    if (mLoadPlaceListsTask != null) {
      mLoadPlaceListsTask.cancel(true);
    }

    mLoadPlaceListsTask = new LoadPlaceListsTask(mGuide.getGuideId(), mUserId);
    mLoadPlaceListsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void createPlaceListLinearEntryModelsAsync() {
    if (mCreatePlaceListLinearEntryModelsTask != null) {
      mCreatePlaceListLinearEntryModelsTask.cancel(true);
    }

    // The models are built against the item when one exists, otherwise against the POI.
    mCreatePlaceListLinearEntryModelsTask = mPlaceListItem != null
        ? new CreatePlaceListLinearEntryModelsTask(mPlaceLists, mPlaceListItem)
        : new CreatePlaceListLinearEntryModelsTask(mPlaceLists, mPoi);
    mCreatePlaceListLinearEntryModelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void onEventMainThread(PlaceListsLoadedEvent event) {
    // Work on a private copy of the loaded lists
    mPlaceLists = event.newPlaceListsCopy();
    // Don't show the My Pins list here
    Iterator<PlaceList> it = mPlaceLists.iterator();
    while (it.hasNext()) {
      if (it.next().isMyPinsList()) {
        it.remove();
        // Only the first My Pins list found is removed.
        break;
      }
    }
    // The models are created off the main thread in the same order as mPlaceLists, which the
    // models-created handler relies on to pair them by index.
    createPlaceListLinearEntryModelsAsync();
  }

  public void onEventMainThread(final PlaceListCreatedEvent event) {
    // Ignores creations this fragment did not request, including ones started elsewhere while this
    // screen is open.
    if (!mCreatingPlaceList) {
      TwLog.i(getClass(),
          "Received PlaceListCreatedEvent with no pending PlaceList creation. Skipping...");
      return;
    }
    mCreatingPlaceList = false;

    final PlaceList list = event.getPlaceList();
    // Appending to both lists keeps them aligned; with 4 rows the new one becomes row 4, which is
    // itemCount - 1 after the add.
    mPlaceLists.add(list);
    mAdapter.getDataSource().add(new PlaceListLinearEntryModel(list.getName(), list.getColor(),
        false));
    mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - 1, 1);
    AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance()
        .getCachedServerListedGuide(mGuide.getGuideId(), mGuide.getLanguage()));

    // The newly created list starts out unselected; it is marked selected when the
    // ItemAddedToPlaceListEvent for it arrives.
    if (mPoi != null) {
      new AddItemToPlaceListTask(mPoi, list)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      new AddItemToPlaceListTask(mPlaceListItem, list)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  public void onEventMainThread(ItemAddedToPlaceListEvent event) {
    // Other screens may add other items; only events for this fragment's POI or item are handled.
    if (!event.isFor(mPoi) && !event.isFor(mPlaceListItem)) {
      TwLog.i(getClass(), "Received ItemAddedToPlaceListEvent for another item. Skipping...");
    } else {
      final PlaceList list = event.getPlaceList();
      // Finds the row by list id rather than by reference; it yields -1 for lists not shown here,
      // such as My Pins.
      final int changePosition = CollectionUtils.indexOfFirst(mPlaceLists,
          new Predicate<PlaceList>() {
            @Override
            public boolean apply(PlaceList candidate) {
              return candidate.getPlaceListId().equals(list.getPlaceListId());
            }
          });

      // When the view is gone, the selection flag is not updated either, because this returns
      // before that step.
      if (isViewDestroyed() || changePosition == -1) {
        // Early out
        return;
      }

      mAdapter.getDataSource().get(changePosition).setIsSelected(true);
      // Update the item's appearance after a short delay
      mRecyclerView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed()) {
            mAdapter.notifyItemChanged(changePosition);
          }
        }
      }, 500);

      PlaceListItem item = event.getPlaceListItem();
      // Locations are logged by their location type and custom pins by the item itself; other item
      // kinds are not logged.
      if (item.isLocation()) {
        AnalyticsManager.getInstance().logAddedToTrip(LocationTypeLabel.fromId(
            item.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
      } else if (item.isCustomPin()) {
        AnalyticsManager.getInstance().logAddedToTrip(item);
      }
    }
  }

  /**
   * Pairs list i with model i, sorts the pairs by selection, then writes both back in the new
   * order. Collections.sort is stable, so for A(selected), B, C(selected) the selected rows keep A
   * before C.
   */
  public void onEventMainThread(PlaceListLinearEntryModelsCreatedEvent event) {
    List<PlaceListLinearEntryModel> models = event.getModels();
    int count = mPlaceLists.size();
    List<Entry<PlaceList, PlaceListLinearEntryModel>> entries = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      entries.add(new SimpleEntry<PlaceList, PlaceListLinearEntryModel>(
          mPlaceLists.get(i), models.get(i)));
    }
    Collections.sort(entries, mComparator);
    // Both lists are refilled from the same sorted pairs, which restores the index alignment after
    // reordering.
    mPlaceLists.clear();
    models.clear();
    for (Entry<PlaceList, PlaceListLinearEntryModel> entry : entries) {
      mPlaceLists.add(entry.getKey());
      models.add(entry.getValue());
    }
    mAdapter.setDataSource(models);
    showPlaceLists(true);
  }

  /**
   * When animating, each view is made visible at alpha 0 and then fades to 1 over 300 ms after a
   * 300 ms delay, so it is fully shown about 600 ms later.
   */
  private void showPlaceLists(final boolean shouldAnimate) {
    if (isViewDestroyed()) {
      return;
    }

    // The adapter is attached only once; later calls only notify it of the changed data.
    if (mRecyclerView.getAdapter() != mAdapter) {
      mRecyclerView.setAdapter(mAdapter);
    }
    mAdapter.notifyDataSetChanged();

    final View[] viewsToShow = new View[] { mFakeAppBar, mContentDivider, mRecyclerView };
    for (final View view : viewsToShow) {
      if (shouldAnimate) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        view.postDelayed(new Runnable() {
          @Override
          public void run() {
            view.animate().alpha(1).setInterpolator(mInterpolator).setDuration(300).start();
          }
        }, 300);
      } else {
        view.setAlpha(1);
      }
    }

    // Posted so it runs after layout. With no trips the keyboard opens to prompt for a first name;
    // otherwise the field is only focused.
    mTripNameInput.post(new Runnable() {
      @Override
      public void run() {
        if (mAdapter.isEmpty()) {
          showSoftTouchKeyboard(mTripNameInput);
        } else {
          mTripNameInput.requestFocus();
        }
      }
    });

    mLoadingProgress.setVisibility(View.GONE);
  }

  @Override
  public void onItemPrimaryAction(int position) {
    // The position indexes both the adapter and mPlaceLists, which works only while the two stay
    // aligned.
    PlaceListLinearEntryModel model = mAdapter.getItem(position);
    PlaceList list = mPlaceLists.get(position);
    boolean shouldAdd = !model.isSelected();
    if (shouldAdd) {
      (mPlaceListItem != null
          ? new AddItemToPlaceListTask(mPlaceListItem, list)
          : new AddItemToPlaceListTask(mPoi, list))
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // The last two terms pass only when the action count is a multiple of the trigger and the
      // quotient is a multiple of 3. With a trigger of 5, counts 0, 15 and 30 pass, but 5 and 10
      // do not.
      PreviewRestrictionManager restrictionMgr = PreviewRestrictionManager.getInstance();
      // Show the preview restriction dialog only when all ad and restriction conditions hold
      if ( mInterstitialAdPresenter != null
              && mInterstitialAdPresenter.showAd()
              && AbTestingConfig.get().isRealFreemiumGuideContent()
              && !isRecreatedAfterConfigChange()
              && restrictionMgr.areGuideRestrictionsLoaded()
              && restrictionMgr.isCurrentGuide(mGuide)
              && !GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId()
                ,UserAccountManager.getInstance().getSignedInUserId())
              && restrictionMgr.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED
              && GuideInternalInterstitialAdPresenter.getActionCount() %
               GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0
              && (GuideInternalInterstitialAdPresenter.getActionCount()
                / GuideInternalInterstitialAdPresenter.getActionCountTrigger() % 3) == 0){
        showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
      }
    } else {
      (mPlaceListItem != null ? new RemoveItemFromPlaceListTask(mPlaceListItem, list,getLanguage())
          : new RemoveItemFromPlaceListTask(mPoi, list))
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // The row is flipped at once, before the task finishes; for additions, the later
    // ItemAddedToPlaceListEvent sets the same flag again.
    model.setIsSelected(shouldAdd);
    mAdapter.notifyItemChanged(position);
  }

  @Override
  public void onSecondaryAction(int position) {
    // Secondary taps toggle the row exactly as primary ones do.
    onItemPrimaryAction(position);
  }

  /**
   * Hides the app bar and divider while the spinner shows; showPlaceLists brings them back and
   * hides the spinner.
   */
  private void showLoading(boolean animated) {
    if (isViewDestroyed()) {
      return;
    }

    mLoadingProgress.setVisibility(View.VISIBLE);
    if (animated) {
      mLoadingProgress.setAlpha(0);
      mLoadingProgress.animate().alpha(1).setInterpolator(mInterpolator).setDuration(300).start();
    } else {
      mLoadingProgress.setAlpha(1);
    }

    mFakeAppBar.setAlpha(0);
    mFakeAppBar.setVisibility(View.GONE);
    mContentDivider.setAlpha(0);
    mContentDivider.setVisibility(View.GONE);
  }

  /**
   * Only the POI key is filled, so a fragment built here manages trips for that POI.
   */
  public static ManageTripsFragment newInstance(Guide guide, long userId, ServerSideChapter poi) {
    ManageTripsFragment fragment = new ManageTripsFragment();
    Bundle args = new Bundle();
    args.putSerializable(KEY_GUIDE, guide);
    args.putLong(KEY_USER_ID, userId);
    args.putSerializable(KEY_POI, poi);
    fragment.setArguments(args);
    return fragment;
  }

  private static final class EntrySelectionExtractor implements
      BooleanPropertyExtractor<Entry<PlaceList, PlaceListLinearEntryModel>> {
    @Override
    public boolean extract(Entry<PlaceList, PlaceListLinearEntryModel> object) {
      // Supplies the selection flag that mComparator sorts on.
      return object.getValue().isSelected();
    }
  }

  @Override
  public boolean onEditorAction(TextView v,
                                int actionId,
                                KeyEvent event) {
    // For IME actions the event can be null, so Done is checked on actionId alone; a key event
    // passes on either key-up or the Enter keycode.
    if (actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null &&
            (event.getAction() == KeyEvent.ACTION_UP ||
             event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
      String trimmedNewName = mTripNameInput.getText().toString().trim();
      if (trimmedNewName.isEmpty()) {
        // A blank name is replaced by a fallback name that the helper derives from the existing
        // lists.
        trimmedNewName = TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists,
            getApplicationContext());
      } else if (trimmedNewName.equalsIgnoreCase(mMyPinsName)) {
        Toast.makeText(getActivity(), R.string.trip_planner_invalid_name_my_pins,
            Toast.LENGTH_LONG).show();
        // Rejected names stay in the field so the user can edit them, and no task is started.
        return false;
      }

      // Posted so the field is cleared after this callback returns, not while the editor is still
      // dispatching the action.
      mTripNameInput.post(new Runnable() {
        @Override
        public void run() {
          mTripNameInput.setText("");
          mTripNameInput.clearFocus();
        }
      });

      // The new list gets the colour least used among the current lists; the result comes back as
      // a PlaceListCreatedEvent.
      CreatePlaceListTask createPlaceListTask = new CreatePlaceListTask(
              PlaceListType.STANDARD_LIST,
              trimmedNewName,
              TripPlannerDecorationHelper.getLeastUsedColor(mPlaceLists),
              mGuide.getGuideId(),
              mUserId,
              getLanguage(),
              null,
              null);
      createPlaceListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // Set only after the task is started, so that its PlaceListCreatedEvent is accepted by the
      // handler.
      mCreatingPlaceList = true;
    }
    // False in every path, so the editor action is never reported as consumed.
    return false;
  }
}
