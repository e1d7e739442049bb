// Stand-in for Mylyn's task activation listener: the events the plug-in handles.
package org.eclipse.mylyn.tasks.core;

public interface ITaskActivationListener {

	void taskActivated(ITask task);

	void taskDeactivated(ITask task);
}
