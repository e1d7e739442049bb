// Stand-in for Mylyn's ITask: the members the plug-in calls.
package org.eclipse.mylyn.tasks.core;

public interface ITask {

	String getTaskKey();

	String getTaskId();

	String getSummary();

	String getUrl();

	boolean isActive();
}
