/*
 * Ties Mylyn's task activation to the plug-in's commands. Starting registers one listener with
 * TasksUi's activity manager. That listener runs five CommandFactory commands when a task is
 * activated and three when it is deactivated, with each batch going through
 * CommandRunner.runBlocking. The listener field prevents a second registration until stop removes
 * and clears it.
 */
package es.zalmetia.met.eclipse.mylyn;

import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;

import java.util.Arrays;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskActivationListener;
import org.eclipse.mylyn.tasks.ui.TasksUi;

/**
 * Runs the task commands when Mylyn activates or deactivates a task.
 */
public class MylynAdapter implements IMylynAdapter {

	private ITaskActivationListener listener = null;

	public ITask getActiveTask() {
		return TasksUi.getTaskActivityManager().getActiveTask();
	}

	public void startTaskActivationListeners() {
		// A second start does nothing, so each event still runs its commands only once.
		if (listener != null) {
			return;
		}
		listener = new ITaskActivationListener() {
			public void taskActivated(ITask task) {
				CommandFactory factory = CommandFactory.get();
				run(task, factory.createSetTaskActive(task, true), factory.createSetEnvironment(task),
						factory.createLoadTaskProjects(task), factory.createMergeWhenConflict(task),
						factory.createCheckTaskConflicts(task));
			}

			public void taskDeactivated(ITask task) {
				CommandFactory factory = CommandFactory.get();
				run(task, factory.createCommit(task), factory.createRemoveTasksProjects(task),
						factory.createSetTaskActive(task, false));
			}
		};
		TasksUi.getTaskActivityManager().addActivationListener(listener);
	}

	public void stopTaskActivationListeners() {
		if (listener != null) {
			TasksUi.getTaskActivityManager().removeActivationListener(listener);
			listener = null;
		}
	}

	/**
	 * Exceptions thrown by runBlocking are logged together with the task instead of being passed
	 * back into Mylyn's listener call.
	 */
	void run(ITask task, ICommand... cmds) {
		try {
			CommandRunner.get().runBlocking(Arrays.asList(cmds));
		} catch (Exception ex) {
			PluginAdapter.get().error("Error running commands of task " + task, ex);
		}
	}
}
