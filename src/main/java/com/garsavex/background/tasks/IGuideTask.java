package com.garsavex.background.tasks;

import com.garsavex.models.LocationMapEntry;

/**
 * A background task for a guide, e.g. installing one of its map areas; its GuideTaskEvents tell
 * the screens how far it is.
 */
public interface IGuideTask {

	enum TaskType {
		MAP_DOWNLOAD_INSTALL,
		MAP_DELETE
	}

	int getGuideId();

	TaskType getTaskType();

	/** The map area the task works on. */
	LocationMapEntry getMapEntry();

	/** Whether the finished task did its work. */
	boolean isSuccess();

	/** How far the task is, 0 to 100. */
	int getProgress();
}
