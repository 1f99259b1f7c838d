/*
 * Lists the downloadable maps of a guide, with the guide's own location map shown apart in a
 * header section and all other maps in a list below. updateExistingEntries merges entries already
 * stored for the guide with mAvailableMapEntries, pulls out the main entry and refills the
 * adapter. onCreate runs it before onCreateView, so initHeader can read mCombinedEntries and
 * mMainEntry. A click on a map that was never downloaded starts its download, and a click on a
 * downloaded one opens the manage dialog. EventBus task events for this guide drive a progress
 * dialog and refresh the entries when a task succeeds.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.MapDownloadListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MultipleMapDownloadFragment extends AbstractDownloadFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private MapDownloadListAdapter mAdapter;
    private List<LocationMapEntry> mCombinedEntries;
    private LocationMapEntry mMainEntry;
    private View mMainEntryDownloadedCheck;
    private TextView mMainEntrySubTitle;
    private LocationMapEntry mPendingEntry;
    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void updateExistingEntries() {
        // Keeps the order in which entries are first added: stored entries first, then available
        // ones not equal to a stored one.
        LinkedHashSet<LocationMapEntry> entrySet = new LinkedHashSet<>();
        try {
            // get map location IDs
            List<LocationMapGuideMapping> mapGuideMappings =
                    DBHelperFactory.getHelper().getLocationMapGuideMappingDao().queryBuilder()
                            .where()
                            .eq("guideId", mGuide.getGuideId())
                            .query();
            // The mapping rows give the location IDs of the maps linked to this guide.
            int mapGuideMappingsCount = mapGuideMappings.size();
            List<Integer> locationIds = new ArrayList<Integer>(mapGuideMappingsCount);
            for (LocationMapGuideMapping mapGuideMapping : mapGuideMappings) {
                locationIds.add(mapGuideMapping.getLocationId());
            }
            // get those entries
            mExistingMapEntries = new ArrayList<LocationMapEntry>(
                    DBHelperFactory.getHelper().getLocationMapEntryDao().queryBuilder()
                            .where()
                            .in("locationId", locationIds)
                            .query());
        } catch (SQLException e) {
            // On failure both lists are empty, and the adapter and mMainEntry keep their earlier
            // values.
            mExistingMapEntries = new ArrayList<>();
            mCombinedEntries = new ArrayList<>();
            TwLog.e(getClass(), "Could not fetch entries!", e);
            return;
        }

        // join with the available ones.
        entrySet.addAll(mExistingMapEntries);
        entrySet.addAll(mAvailableMapEntries);
        mCombinedEntries = new ArrayList<>(entrySet);

        // The iterator's remove avoids a ConcurrentModificationException. Each entry for the
        // guide's own location is removed from the list, and the last one seen becomes mMainEntry.
        Iterator<LocationMapEntry> iterator = mCombinedEntries.iterator();
        while (iterator.hasNext()) {
            LocationMapEntry availableEntry = iterator.next();
            if (availableEntry.getLocationId() == mGuide.getLocationId()) {
                mMainEntry = availableEntry;
                iterator.remove();
            }
        }

        // Refills the adapter's own data set in place rather than handing it the new list.
        mAdapter.getDataSet().clear();
        mAdapter.getDataSet().addAll(mCombinedEntries);
        mAdapter.notifyDataSetChanged();
        if (mListView != null) {
            mListView.invalidateViews();
        }

    }

    //region event handlers
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header occupies the first list positions, so position 1 with one header maps to
        // adapter item 0.
        onMapEntryClick(mAdapter.getItem(position - mListView.getHeaderViewsCount()));
    }

    private void onMapEntryClick(LocationMapEntry entry) {
        ActivityHelper.lockOrientation(getActivity());
        // A lastUpdated of 0 means never downloaded, so the download starts. mPendingEntry keeps
        // the entry until the download ends. Downloaded entries open the manage dialog instead.
        if (entry.getLastUpdated() == 0) {
            // Kept until the download's finish event clears it.
            mPendingEntry = entry;
            AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
            downloadEntry(entry);
        }
        else {
            showMapManageDialog(entry);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header's whole-map section acts on the main entry like a list row.
            case R.id.MultipleMapDownloadFragment_FullContainer:
                onMapEntryClick(mMainEntry);
                break;
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MapDownloadListAdapter(getActivity());
        // Done here so the header built in onCreateView already sees the combined entries and the
        // main entry.
        updateExistingEntries();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView)findViewById(R.id.MultipleMapFragment_ListView);
        initHeader();
        mAdapter.setDataSource(mCombinedEntries);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        return mContentView;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_multiple_map_download;
    }

    //region initialization methods
    private void initHeader() {
        // Inflated against the list for its layout params but not attached; addHeaderView adds it.
        View header = getActivity().getLayoutInflater().inflate(R.layout.mupltiple_map_download_fragment_header, mListView, false);

        TextView individualDescriptionTv = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_IndividualDescriptionText);
        String individualText;
        // hide individual maps description if no maps available.
        if (!mCombinedEntries.isEmpty()) {
            // The text differs depending on whether a whole map exists; the guide name fills the
            // placeholder.
            individualText = getString(mMainEntry != null ?
                            R.string.multiple_map_download_description_download_individual_maps :
                            R.string.multiple_map_download_description_download_no_full_available,
                    mGuide.getName());
            individualDescriptionTv.setText(individualText);
        }
        else {
            individualDescriptionTv.setVisibility(View.GONE);
        }
        // "whole map" section is only shown if there is a whole map.
        if (mMainEntry != null) {
            initFullDownloadSection(header);
        }
        // The false flag makes the header unselectable, so row clicks reach only map entries.
        mListView.addHeaderView(header, null, false);
    }

    private void initFullDownloadSection(View header) {
        View fullContainer = header.findViewById(R.id.MultipleMapDownloadFragment_FullContainer);
        TextView fullDescriptionTv = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_FullDescriptionText);
        TextView mainEntryTitle = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle);
        mMainEntrySubTitle = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);
        mMainEntryDownloadedCheck = header.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded);
        mainEntryTitle.setText(mMainEntry.getName());
        fullContainer.setVisibility(View.VISIBLE);
        fullContainer.setOnClickListener(this);
        String guideName = mGuide.getName();
        // The guide name fills three placeholders in the description.
        String text = getString(R.string.multiple_map_download_description_main_map_not_downloaded, guideName, guideName, guideName);
        fullDescriptionTv.setVisibility(View.VISIBLE);
        fullDescriptionTv.setText(text);
        setMainDownloadSectionTexts();
    }

    /**
     * Called again after each successful task, so the subtitle and check mark follow the download
     * state.
     */
    private void setMainDownloadSectionTexts() {
        if (mMainEntry == null) { return; }

        String subtitle;
        // lastUpdated is a millisecond timestamp, and zero means never downloaded.
        if (mMainEntry.getLastUpdated() > 0) { // downloaded
            long lastUpdatedTime = mMainEntry.getLastUpdated();
            String formattedDate = DateHelper.getFormattedDate(getActivity(), new Date(lastUpdatedTime));
            subtitle = getString(R.string.data_mgmt_download_last_update, formattedDate);
            mMainEntrySubTitle.setText(subtitle);
            mMainEntryDownloadedCheck.setVisibility(View.VISIBLE);
        }
        else { // not downloaded yet
            // Not yet downloaded, so the subtitle shows the download size instead of a date.
            subtitle = StringUtils.getReadableFileSize(mMainEntry.getFileSize(), "#");
            mMainEntrySubTitle.setText(subtitle);
            mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region Event bus
    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        // Events for other guides are ignored. Removing the sticky event keeps it from being
        // delivered again.
        if (event.getTask().getGuideId() == mGuide.getGuideId()) {
            LocationMapEntry mapEntry = event.getTask().getMapEntry();
            EventBus.getDefault().removeStickyEvent(event);
            String title = getString(R.string.dialog_wait_title);
            String message = getString(R.string.dialog_wait_text);
            String cancelTitle = getString(R.string.dialog_cancel);
            // Other task types keep the generic wait title and text.
            switch (event.getTask().getTaskType()) {
                case MAP_DOWNLOAD_INSTALL:
                    title = getString(R.string.guide_download_download_maps);
                    message = getString(R.string.service_download_map, mapEntry.getName());
                    break;
                case MAP_DELETE:
                    title = getString(R.string.guide_download_delete_maps);
                    message = getString(R.string.dialog_delete_map, mapEntry.getName());
                    break;
            }
            IDialogManager dialogManager = getDialogManager();
            // A maximum of 100, against which TaskProgressEvent reports progress.
            mProgressDialog = dialogManager.buildProgress(title, message, 100, cancelTitle);
            dialogManager.show(mProgressDialog, "RedesignAbstractDownloadActivity_Progress");
        }
    }
    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        // Needs an attached activity for the dialogs it shows.
        if (event.getTask().getGuideId() == mGuide.getGuideId() && getActivity() != null) {
            EventBus.getDefault().removeStickyEvent(event);
            // Only dismisses when this fragment opened the progress dialog.
            if (mProgressDialog != null) {
                getDialogManager().dismissDialog();
                mProgressDialog = null;
            }

            if (event.getTask().isSuccess()) {
                if (event.getTask().getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL) {
                    // The task's own entry, also for a download started elsewhere or before this
                    // fragment was recreated.
                    getDialogManager().showInfo(getString(R.string.service_download_map_done, event.getTask().getMapEntry().getName()));
                    mPendingEntry = null;
                }
                // Any successful task, download or delete, reloads the entries and the main
                // section texts.
                updateExistingEntries();
                setMainDownloadSectionTexts();
            }
        }
    }
    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (event.getTask().getGuideId() == mGuide.getGuideId()) {
            EventBus.getDefault().removeStickyEvent(event);
            if (mProgressDialog != null) {
                // Progress events that arrive before a dialog exists are dropped after clearing
                // them.
                mProgressDialog.setProgress(event.getTask().getProgress());
            }
        }
    }
    //endregion
}
