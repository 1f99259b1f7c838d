/*
 * Runs one install or deletion of a guide's map area off the main thread and reports it through
 * sticky GuideTaskEvents. start() posts the start event and hands run() to the shared AsyncTask
 * pool. During a download the progress handler turns each message into a progress event on the
 * main thread. run() then posts the finish event, and its isSuccess tells whether the package and
 * the database records were changed. The database steps come after the package work, so a failed
 * download or install leaves the guide's mapping and the entry's update time as they were.
 */
package com.garsavex.background.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.api.ApiManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import de.greenrobot.event.EventBus;

/**
 * Downloads a guide's map area package from the API server and installs it in the map SDK,
 * recording the entry's update time and its mapping to the guide (what LocationMapEntryDao
 * .getDownloaded reads); or deletes the installed package and both records.
 */
public class MapDownloadTask implements IGuideTask, Runnable, Handler.Callback {

	private final Guide mGuide;
	private final LocationMapEntry mEntry;
	private final TaskType mTaskType;
	/**
	 * Bound to the main looper with this task as callback, so handleMessage runs on the main
	 * thread even though the download runs on a pool thread.
	 */
	private final Handler mProgressHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Volatile because progress is written on the main thread and success on the pool thread,
	 * while event receivers may read either from another thread.
	 */
	private volatile int mProgress;
	private volatile boolean mSuccess;

	public MapDownloadTask(Guide guide, LocationMapEntry entry, TaskType taskType) {
		mGuide = guide;
		mEntry = entry;
		mTaskType = taskType;
	}

	/** Posts the start at once, then works in the background. */
	public void start() {
		EventBus.getDefault().postSticky(new GuideTaskEvent.TaskStartEvent(this));
		AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
	}

	@Override
	public void run() {
		try {
			// The location id as text is both the SDK package name and the file's base name:
			// location 42 gives package "42" and file "42.skm".
			String packageName = String.valueOf(mEntry.getLocationId());
			Dao<LocationMapGuideMapping, Void> mappingDao = DBHelperFactory.getHelper().getLocationMapGuideMappingDao();
			// The delete is only built here and runs after the package work, so an IOException
			// from install leaves the existing mapping in place.
			DeleteBuilder<LocationMapGuideMapping, Void> mappingDelete = mappingDao.deleteBuilder();
			mappingDelete.where().eq("guideId", new SelectArg(mGuide.getGuideId()))
				.and().eq("locationId", new SelectArg(mEntry.getLocationId()));
			boolean install = mTaskType == TaskType.MAP_DOWNLOAD_INSTALL;
			if (install) {
				install(packageName);
			} else {
				SKPackageManager.getInstance().deleteOfflinePackage(packageName);
			}
			// Removing before creating keeps at most one mapping for this guide and location, even
			// when an installed area is installed again.
			mappingDelete.delete();
			if (install) {
				mappingDao.create(new LocationMapGuideMapping(mGuide.getGuideId(), mEntry.getLocationId()));
			}
			LocationMapEntryDao entryDao = DBHelperFactory.getHelper().getLocationMapEntryDao();
			// Re-reads the stored row so the update starts from its stored columns; lastUpdated
			// becomes the current time after an install and 0 after a deletion.
			LocationMapEntry entry = entryDao.queryForSameId(mEntry);
			entry.setLastUpdated(install ? System.currentTimeMillis() : 0);
			entryDao.update(entry);
			mSuccess = true;
		} catch (IOException | SQLException e) {
			// mSuccess stays false, so the finish event below reports the failure.
			TwLog.e(getClass(), mTaskType + " failed for the map " + mEntry.getName(), e);
		}
		// Posted after success and after a caught IOException or SQLException alike, so receivers
		// learn the outcome through isSuccess.
		EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(this));
	}

	private void install(String packageName) throws IOException {
		File folder = new File(StorageManager.getInstance().getFilesDir(), "MapDownloads");
		folder.mkdirs();
		File file = new File(folder, packageName + ".skm");
		URL url = new URL(ApiManager.getInstance().getServerUrl() + "/maps/" + file.getName());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Any answer other than 200, such as 404, becomes an IOException before anything is
			// written, and run() then skips every database step.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			StorageHelper.writeInputStreamToFile(connection.getInputStream(), file, connection.getContentLength(),
				mProgressHandler, 0, null, null);
		} finally {
			// In finally, so the connection is released even when writing the file throws.
			connection.disconnect();
		}
		// The SDK reads the package from the folder by name; the downloaded file is deleted
		// whether or not this succeeds, and a failure is then thrown as an IOException.
		boolean installed = SKPackageManager.getInstance().addOfflinePackage(folder.getPath(), packageName);
		file.delete();
		if (!installed) {
			throw new IOException("Could not install the map package " + packageName);
		}
	}

	/** Hears the download's percentage on the main thread. */
	@Override
	public boolean handleMessage(Message message) {
		mProgress = message.arg1;
		// Sticky, so a screen that registers later still gets the latest percentage.
		EventBus.getDefault().postSticky(new GuideTaskEvent.TaskProgressEvent(this));
		return true;
	}

	@Override
	public int getGuideId() {
		return mGuide.getGuideId();
	}

	@Override
	public TaskType getTaskType() {
		return mTaskType;
	}

	@Override
	public LocationMapEntry getMapEntry() {
		return mEntry;
	}

	@Override
	public boolean isSuccess() {
		return mSuccess;
	}

	@Override
	public int getProgress() {
		return mProgress;
	}
}
