// Stand-in for Mylyn's TasksUi: the task activity manager, and the tasks themselves.
package org.eclipse.mylyn.tasks.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskActivationListener;
import org.eclipse.mylyn.tasks.core.ITaskActivityManager;

public class TasksUi {

	private static final ITaskActivityManager MANAGER = new ITaskActivityManager() {
		private final List<ITaskActivationListener> listeners = new CopyOnWriteArrayList<>();
		private ITask active;

		public ITask getActiveTask() {
			return active;
		}

		public void activateTask(ITask task) {
			if (active != null && active != task) {
				deactivateTask(active);
			}
			if (active != task) {
				active = task;
				listeners.forEach(l -> l.taskActivated(task));
			}
		}

		public void deactivateTask(ITask task) {
			if (task != null && active == task) {
				active = null;
				listeners.forEach(l -> l.taskDeactivated(task));
			}
		}

		public void addActivationListener(ITaskActivationListener listener) {
			listeners.add(listener);
		}

		public void removeActivationListener(ITaskActivationListener listener) {
			listeners.remove(listener);
		}
	};

	public static ITaskActivityManager getTaskActivityManager() {
		return MANAGER;
	}

	/** A repository task: its key is the last part of its URL. */
	public static ITask createTask(String url, String summary) {
		// Mylyn's TasksUi has no such factory (its tasks come from the repository model); here key
		// and id are both the text after the last '/', so ".../browse/MET-2" gives MET-2.
		String key = url.substring(url.lastIndexOf('/') + 1);
		return new ITask() {
			public String getTaskKey() {
				return key;
			}

			public String getTaskId() {
				return key;
			}

			public String getSummary() {
				return summary;
			}

			public String getUrl() {
				return url;
			}

			public boolean isActive() {
				return MANAGER.getActiveTask() == this;
			}

			public String toString() {
				return key + ": " + summary;
			}
		};
	}
}
