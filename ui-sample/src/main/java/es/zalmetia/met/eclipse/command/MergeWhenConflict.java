/*
 * Merges the user's task branch into the workspace projects when the task is flagged as
 * conflicting. There is one subtask if isTaskInConflict holds, otherwise none. The merge is
 * skipped when any of the task's workspace projects is already in a merge state, so a second run
 * does not start another merge over an unfinished one.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

public class MergeWhenConflict extends BaseTaskCommand {

	private ITask task;

	public MergeWhenConflict(ITask task) {
		super();
		this.task = task;
	}

	public String getProgressMessage() {
		return "Comparing with environment";
	}

	public int getTotalSubtasks() {
		return isTaskInConflict(task) ? 1 : 0;
	}

	public String getSubtaskName(int num) {
		// The task id part is empty when the task or its id is null.
		return isTaskInConflict(task) ? "Comparing task " + (task != null && task.getTaskId() != null ? task.getTaskId() : "")
				: null;
	}

	@Override
	public void restore() {
		// Do nothing
	}

	@Override
	public void clean() {
		// do nothing
	}

	@Override
	public void init(IProgressMonitor monitor) {
		// do nothing
	}

	@Override
	public void runSubtask(int num, IProgressMonitor monitor)
			throws CommandException {
		try {
			if (isTaskInConflict(task)) {
				List<String> projectList = this
						.getTaskProjectNamesInWorkspace(task);
				if (!EclipseAdapter.get().areTaskProjectInMerge(projectList)) {
					String conflictBranch = JiraModelFactory.get()
							.getUserTaskBranch(task);
					SVNAdapterFactory.get().doMerge(task, conflictBranch,
							monitor);
				}
			}
		} catch (Exception e) {
			// A CommandException passes through unchanged; other exceptions are wrapped with the
			// subtask number.
			if (e instanceof CommandException) {
				throw ((CommandException) e);
			}
			throw new CommandException("Error running subtask " + num
					+ " into " + this, e);
		}
	}

}
