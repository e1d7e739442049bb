// Stand-in for Mylyn's task activity manager: one active task, listeners told of each change.
package org.eclipse.mylyn.tasks.core;

public interface ITaskActivityManager {

	ITask getActiveTask();

	void activateTask(ITask task);

	void deactivateTask(ITask task);

	void addActivationListener(ITaskActivationListener listener);

	void removeActivationListener(ITaskActivationListener listener);
}
