package com.garsavex.background.events;

import com.garsavex.background.tasks.IGuideTask;

/**
 * The start, progress and finish of an IGuideTask, posted sticky so that a screen registering
 * later still hears them.
 */
public abstract class GuideTaskEvent {

	private final IGuideTask mTask;

	GuideTaskEvent(IGuideTask task) {
		mTask = task;
	}

	public IGuideTask getTask() {
		return mTask;
	}

	public static class TaskStartEvent extends GuideTaskEvent {
		public TaskStartEvent(IGuideTask task) {
			super(task);
		}
	}

	public static class TaskProgressEvent extends GuideTaskEvent {
		public TaskProgressEvent(IGuideTask task) {
			super(task);
		}
	}

	public static class TaskFinishEvent extends GuideTaskEvent {
		public TaskFinishEvent(IGuideTask task) {
			super(task);
		}
	}
}
