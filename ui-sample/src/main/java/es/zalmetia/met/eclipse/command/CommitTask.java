/*
 * Auto-commits the working copies of a task's projects when the task may be worked on. init must
 * run first, because it fills activeBranch, projectList and areProjectInConflict, and every other
 * method reads these through doOperation. If the commit fails, the projects are renamed with the
 * task key as a prefix and the user is told to commit by hand.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Commit all local changes on involved projects to the branch set in task.
 */
public class CommitTask extends BaseTaskCommand {

	private ITask task;

	private List<String> projectList;

	private String activeBranch;

	private boolean areProjectInConflict = false;

	private boolean canWork = false;

	public CommitTask(ITask task) {
		super();
		this.task = task;
		this.projectList = null;
		this.activeBranch = null;
		this.areProjectInConflict = false;
		this.canWork = false;
	}

	public String getProgressMessage() {
		return "Commit task projects";
	}

	public int getTotalSubtasks() {
		// There is one subtask when doOperation holds, otherwise none, including before init has
		// run.
		return doOperation() ? 1 : 0;
	}

	public String getSubtaskName(int num) {
		return doOperation() ? "Commit projects " : null;
	}

	public void runSubtask(int num, IProgressMonitor monitor) throws CommandException {
		try {
			if (doOperation())
				commitProject(monitor);
		} catch (Exception e) {
			throw new CommandException("Error running subtask " + num
					+ " into " + this, e);
		}
	}

	private void commitProject(IProgressMonitor monitor) {
		List<String> componentsList = null;
		try {
			if (activeBranch != null) {
				// The commit uses getTaskProjects, not the projectList gathered in init.
				componentsList = getTaskProjects(task);
				if (componentsList != null && componentsList.size() > 0) {
					// Open editors are saved first so that unsaved edits are included in the
					// commit.
					EclipseAdapter.get().saveAllEditors();
					SVNAdapterFactory.get().doCommit(componentsList, "Auto Commit. issue "+task.getTaskKey()+" "+task.getSummary());
				}
			}
		} catch (Exception e) {
			String msg1 = "Error during auto commit operation. ";
			String msg2 = "Cause: " + e.getMessage();
			// Projects are renamed only when the component list was already fetched and non-empty.
			// If getTaskProjects itself failed, no renaming happens.
			if (componentsList != null && componentsList.size() > 0) {
				msg2 = "Renamed projects with '" + task.getTaskKey() + "_' prefix. Please, do manual commit (Right Click > Team > Commit) \n\n" + msg2;
				EclipseAdapter.get().renameProjectsToSaveChanges(task.getTaskKey(), componentsList, monitor);
			}
			// Errors are logged and shown here but not rethrown, so runSubtask does not fail for a
			// commit error.
			PluginAdapter.get().error(msg1, e);
			EclipseAdapter.get().showError(msg1, msg2);
		}
	}

	protected boolean doOperation() {
		// The commit is skipped while any workspace project of the task is marked as being in a
		// merge.
		return (task != null && activeBranch != null && projectList != null
				&& projectList.size() > 0 && !areProjectInConflict);
	}

	@Override
	public void restore() {
		// Do nothing
	}

	@Override
	public void clean() {
		// Do nothing
	}

	@Override
	public void init(IProgressMonitor monitor) {
		canWork = JiraModelFactory.get().canTaskWork(task);
		// When the task cannot be worked on, activeBranch and projectList stay null, so
		// doOperation is false.
		if (!canWork) {
			PluginAdapter.get().warn("Skip commit because task is not in work state.");

		} else {
			activeBranch = getActiveTaskBranch(task);
			projectList = getTaskProjectNamesInWorkspace(task);
			areProjectInConflict = EclipseAdapter.get().areTaskProjectInMerge(
					projectList);
		}
	}

}
