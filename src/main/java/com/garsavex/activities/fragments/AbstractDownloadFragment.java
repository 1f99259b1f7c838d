package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.background.tasks.MapDownloadTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Base of the screens that download a guide's map areas: the guide comes from the argument
 * ARG_GUIDE, its map areas from the database; downloads and deletes run as MapDownloadTasks whose
 * sticky GuideTaskEvents the screen hears while it is started.
 */
public abstract class AbstractDownloadFragment extends AbstractFragment {

	/** The Guide whose maps are shown. */
	public static final String ARG_GUIDE = "AbstractDownloadFragment_Guide";

	protected Guide mGuide;

	/** The guide's downloaded map areas. */
	protected List<LocationMapEntry> mExistingMapEntries = new ArrayList<>();

	/** All map areas the guide offers, as not downloaded. */
	protected Collection<LocationMapEntry> mAvailableMapEntries;

	/** Reads the downloaded entries again and shows them. */
	protected abstract void updateExistingEntries();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGuide = (Guide) getArguments().getSerializable(ARG_GUIDE);
		try {
			List<LocationMapEntry> entries = DBHelperFactory.getHelper().getLocationMapEntryDao().queryBuilder()
				.where().eq("guideId", new SelectArg(mGuide.getGuideId())).query();
			// Offers, not downloads: the downloaded state comes with mExistingMapEntries.
			for (LocationMapEntry entry : entries) {
				entry.setLastUpdated(0);
			}
			mAvailableMapEntries = entries;
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the map areas of " + mGuide, e);
			mAvailableMapEntries = new ArrayList<>();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	protected void downloadEntry(LocationMapEntry entry) {
		startMapTask(entry, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
	}

	private void startMapTask(LocationMapEntry entry, IGuideTask.TaskType taskType) {
		new MapDownloadTask(mGuide, entry, taskType).start();
	}

	/** Offers to update or delete the downloaded entry. */
	protected void showMapManageDialog(final LocationMapEntry entry) {
		getDialogManager().showPromptUser(entry.getName(), getString(R.string.map_manage_message), null,
			getString(R.string.map_manage_update), getString(R.string.map_manage_delete), getString(R.string.dialog_cancel))
			.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						downloadEntry(entry);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						startMapTask(entry, IGuideTask.TaskType.MAP_DELETE);
					}
				}
			});
	}
}
