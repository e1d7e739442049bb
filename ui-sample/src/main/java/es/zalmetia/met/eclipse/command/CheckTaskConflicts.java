/*
 * Checks whether a task flagged as conflicting still has SVN conflicts, and once none remain,
 * commits local changes and moves the task to a new user branch. The three subtasks must run in
 * order 0, 1, 2, because each later step only acts when flags set by the earlier ones are true.
 * The conflictsResolved flag is set only by the check step, and autoCommitSuccess only by the
 * commit step. If isTaskInConflict is false, the check returns early, so neither later step does
 * anything.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.ConflictNode;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.ui.PartInitException;
import org.tmatesoft.svn.core.SVNException;

public class CheckTaskConflicts extends BaseTaskCommand {

	private boolean conflictsResolved;
	private boolean autoCommitSuccess;
	private ITask task;

	public CheckTaskConflicts(ITask task) {
		super();
		this.conflictsResolved = false;
		this.autoCommitSuccess = false;
		this.task = task;
	}
	
	public String getProgressMessage() {
		return "Checking conflicts";
	}

	public int getTotalSubtasks() {
		return 3;
	}

	public String getSubtaskName(int num) {
		switch (num) {
		case 0:
			return "Checking conflicts";
		case 1:
			return "Autocommiting local changes.";
		case 2:
			return "Updating task";
		default:
			return "";
		}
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
			switch (num) {
			case 0:
				checkConflicts(monitor);
				break;
			case 1:
				commitChanges(monitor);
				break;
			case 2:
				updateTask(monitor);
			default:
				break;
			}
		} catch (Exception e) {
			if (e instanceof CommandException) {
				throw ((CommandException) e);
			}
			// A CommandException is rethrown as is so it is not wrapped twice; any other exception
			// is wrapped with the subtask number.
			throw new CommandException("Error running subtask " + num
					+ " into " + this, e);
		}

	}

	private void updateTask(IProgressMonitor monitor) throws CommandException {
		// Both flags must be true: a successful commit only follows a conflict check that found
		// nothing pending.
		if (this.conflictsResolved && this.autoCommitSuccess) {
			try {
				String newUserBranch = JiraModelFactory.get()
						.getEnvBranchWhenConflict(task);
				JiraModelFactory.get().setUserBranch(task, newUserBranch);
			} catch (CommandException e) {
				// The reason stays empty when the exception has no cause; the dialog is shown and
				// the same exception is still rethrown.
				String reason = "";
				if (e.getCause() != null) {
					reason = e.getCause().getMessage();
				}
				EclipseAdapter.get().showError(
						"Error updating conflicting issue", reason);
				throw e;
			}
		}
	}

	private void commitChanges(IProgressMonitor monitor)
			throws CommandException, SVNException, IOException {
		if (this.conflictsResolved) {
			CommandRunner.get().run(CommandFactory.get().createCommit(task));
			// This line is reached only if run returns normally; if the commit throws, the flag
			// stays false and updateTask skips the branch change.
			autoCommitSuccess = true;
		}
	}

	private void checkConflicts(IProgressMonitor monitor)
			throws CommandException, PartInitException {
		if (!this.isTaskInConflict(task))
			return;
		List<ConflictNode> conflictNodes = SVNAdapterFactory.get()
				.conflicts(task, monitor);
		// A null result counts the same as an empty list, and that null is passed on to the view.
		// The second argument is false when nothing is pending and true when conflicts remain.
		if (conflictNodes == null || conflictNodes.isEmpty()) {
			this.conflictsResolved = true;
			//Show the view to update tree when all conflicts are solved.
			PluginAdapter.get().showConflictView(conflictNodes, false);
		} else {
			// show a list with the pending conflicts
			PluginAdapter.get().showConflictView(conflictNodes, true);
		}
	}

}
