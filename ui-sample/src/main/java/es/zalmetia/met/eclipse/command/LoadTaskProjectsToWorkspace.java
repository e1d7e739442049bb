/*
 * Checks out a task's projects from the task branch and imports them as Maven projects. init
 * builds the list of project URLs still missing from the workspace on that branch. That list fixes
 * the subtasks: one checkout per URL, then one import step, then one clean step. Each checkout
 * appends its pom.xml to checkedOutProjects, which the import step reads later.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Load all projects related to the task to Eclipse Workspace. Projects are
 * loaded from the branch specified in the task.
 */
public class LoadTaskProjectsToWorkspace extends BaseTaskCommand {

	private ITask task;

	private List<String> projectUrlsList;

	private List<File> checkedOutProjects;

	private String branch;

	public LoadTaskProjectsToWorkspace(ITask task) {
		super();
		this.task = task;
		this.projectUrlsList = null;
		this.branch = null;
	}

	public String getProgressMessage() {
		return "Loading projects";
	}

	public int getTotalSubtasks() {
		// For example, 3 URLs give 5 subtasks: 0 to 2 check out, 3 imports and 4 cleans. An empty
		// list gives 0.
		return projectUrlsList != null && projectUrlsList.size() > 0 ? projectUrlsList
				.size() + 2 : 0;
	}

	public String getSubtaskName(int num) {
		if (projectUrlsList != null && projectUrlsList.size() > 0) {
			// Every index at or beyond the list size, the clean step included, is named as the
			// import step.
			if (num < projectUrlsList.size()) {
				return "Checking project " + projectUrlsList.get(num);
			} else if (num >= projectUrlsList.size()) {
				return "Importing projects to workspace";
			}
		}
		return null;
	}

	@Override
	public void init(IProgressMonitor monitor) {
		this.checkedOutProjects = new ArrayList<File>();
		this.initProjectsToCheckout();
	}

	public void runSubtask(int num, IProgressMonitor monitor)
			throws CommandException {
		try {
			if (projectUrlsList != null) {
				if (num < projectUrlsList.size()) {
					File checkoutProject = SVNAdapterFactory.get().checkout(
							branch, projectUrlsList.get(num), monitor);
					// A null checkout result adds nothing, so the import sees only projects that
					// produced a directory.
					if (checkoutProject != null)
						checkedOutProjects
								.add(new File(checkoutProject, "pom.xml"));
				} else if (num == projectUrlsList.size()
						&& checkedOutProjects != null
						&& checkedOutProjects.size() > 0) {
					// The import runs only if at least one checkout succeeded.
					EclipseAdapter.get().importMavenProjects(checkedOutProjects,
							monitor);
				} else if (num > projectUrlsList.size()
						&& checkedOutProjects != null
						&& checkedOutProjects.size() > 0) {
					// Cleaning covers every task project found in the workspace, not just the ones
					// checked out by this command.
					this.cleanAllProjects(monitor);
				}
			}
		} catch (Exception e) {
			throw new CommandException("Error running subtask " + num
					+ " into " + this, e);
		}
	}

	@Override
	public void restore() {
		// Do nothing
	}

	@Override
	public void clean() {
		// Do nothing
	}

	void initProjectsToCheckout() {
		// When the branch is null, the list ends up empty rather than null, which yields zero
		// subtasks.
		projectUrlsList = null;
		// Maps workspace project name to task project URL. Two URLs with the same project name
		// collapse into one entry, and the later one wins.
		Map<String, String> cache = new HashMap<String, String>();
		branch = getActiveTaskBranch(task);

		if (branch != null) {
			if (!branch.endsWith("/"))
				branch += "/";
			List<String> taskProjects = getTaskProjects(task);
			if (taskProjects != null && taskProjects.size() > 0) {
				for (String taskProject : taskProjects) {
					if (taskProject != null) {
						String projectName = getWorkspaceProjectName(taskProject);
						cache.put(projectName, taskProject);
					}
				}
				IProject[] projects = this.getWorkspaceProjects();
				if (projects != null) {
					for (IProject project : projects) {
						String projectBranch = this
								.getProjectBranch(project);
						if (projectBranch != null) {
							if (!projectBranch.endsWith("/"))
								projectBranch += "/";
							if (branch.equals(projectBranch)) {
								// Workspace projects already on the task branch are removed, so
								// they are not checked out again.
								cache.remove(project.getName());
							}
						}
					}
				}
			}
		}
		// The order follows HashMap iteration, not the order of the task's projects.
		List<String> resultList = new ArrayList<String>();
		for (String elem : cache.values()) {
			resultList.add(elem);
		}
		this.projectUrlsList = resultList;
	}

	void cleanAllProjects(IProgressMonitor monitor) {
		List<String> taskProjects = getTaskProjects(task);
		if (taskProjects != null && taskProjects.size() > 0) {
			for (String taskProject : taskProjects) {
				String projectName = getWorkspaceProjectName(taskProject);
				IProject eproj = EclipseAdapter.get().getIProjectFromWorkspace(
						projectName);
				if (eproj != null)
					EclipseAdapter.get().cleanMavenProject(eproj, monitor);
			}
		}
	}
}
