/*
 * Removes from the Eclipse workspace the projects whose branch starts with the active task branch,
 * as a progress-tracked command. init builds the list of project names, and each later subtask
 * index removes one of them. One extra final index makes a second removal pass over the same list.
 * Removing a project strips its Maven facet, build configs and natures, closes it, moves its
 * directory to a uniquely suffixed name for the plugin to remove, and then deletes the project.
 * Each step's failure is held back so the following steps still run.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Remove from the Eclipse workspace all projects whose branch starts with the
 * active task branch. Each project directory is renamed with a random suffix
 * and handed to the plugin for removal before the project is deleted.
 */
public class RemoveTaskProjectsFromWorkspace extends BaseTaskCommand {

	private ITask task;

	/**
	 * Stays null until init runs, and every subtask method treats null as an empty list.
	 */
	private List<String> projectList;

	public RemoveTaskProjectsFromWorkspace(ITask task) {
		super();
		this.task = task;
		this.projectList = null;
	}

	public String getProgressMessage() {
		return "Removing task projects";
	}

	/**
	 * One subtask per project plus the final pass, so three projects give 4 subtasks: 0 to 2
	 * remove and 3 cleans.
	 */
	public int getTotalSubtasks() {
		return projectList != null && projectList.size() > 0 ? projectList
				.size() + 1 : 0;
	}

	public String getSubtaskName(int num) {
		if (projectList != null && projectList.size() > 0
				&& num < projectList.size() + 1) {
			// Index equal to the list size is the final pass.
			if (num >= projectList.size()) {
				return "Cleaning";
			}
			return "Removing project " + projectList.get(num);
		}
		return null;
	}

	@Override
	public void init(IProgressMonitor monitor) {
		// Must run before any subtask, or the count is 0 and runSubtask does nothing.
		this.projectList = getAllProjectNamesInWorkspaceWithSameBranch(task);
	}

	public void runSubtask(int num, IProgressMonitor monitor)
			throws CommandException {
		try {
			if (projectList != null && projectList.size() > 0) {
				if (num < projectList.size()) {
					removeWorkspaceProject(projectList.get(num), monitor);
				} else {
					// clean
					this.cleanRemovedProjects(monitor);
				}
			}
		} catch (Exception e) {
			// Any failure, including runtime exceptions from the Eclipse API, reaches the caller
			// wrapped with the subtask index.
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

	public List<String> getAllProjectNamesInWorkspaceWithSameBranch(ITask task) {
		List<String> list = new ArrayList<String>();
		String branch = this.getActiveTaskBranch(task);
		// A null, empty or whitespace-only branch yields an empty list, so nothing is removed.
		if (branch != null && !"".equals(branch.trim())) {
			IProject[] workspaceProjects = getWorkspaceProjects();
			if (workspaceProjects != null) {
				for (IProject project : workspaceProjects) {
					String projectBranch = getProjectBranch(project);
					// The prefix test means branch "feature/x" also matches a project on
					// "feature/x-2". Projects named with the task key plus "_" are kept out of the
					// list.
					if (projectBranch != null
							&& projectBranch.startsWith(branch)
							&& !project.getName().startsWith(task.getTaskKey() + "_")) {
						PluginAdapter
								.get()
								.info("Detected project "
										+ project.getName()
										+ " starting with branch: "
										+ branch
										+ ". Adding to remove list.");
						list.add(project.getName());
					}
				}
			}
		}
		return list;
	}

	void cleanRemovedProjects(IProgressMonitor monitor) throws Exception {
		// A name only matches while getWorkspaceProjects still reports it. This pass therefore
		// acts on projects that earlier subtasks left in place.
		for (String projName : this.projectList) {
			removeWorkspaceProject(projName, monitor);
		}
	}

	void removeWorkspaceProject(String name, IProgressMonitor monitor)
			throws Exception {
		if (name != null) {
			// The branch is read again at removal time, and this check does not trim it, unlike
			// the one that built the list.
			String branch = getActiveTaskBranch(task);
			if (branch != null && !"".equals(branch)) {
				IProject[] workspaceProjects = this.getWorkspaceProjects();
				if (workspaceProjects != null) {
					for (IProject project : workspaceProjects) {
						if (name.equals(project.getName())) {
							String projectBranch = this
									.getProjectBranch(project);
							if (projectBranch != null
									&& !"".equals(projectBranch)
									&& projectBranch.startsWith(branch)) {
								// Only the first project with this name and a matching branch is
								// removed. A name with no match is skipped silently.
								doRemove(project, monitor);
								return;
							}
						}
					}
				}
			}
		}
		return;
	}

	void doRemove(IProject project, IProgressMonitor monitor) {
		List<Throwable> expts = new ArrayList<Throwable>();
		Throwable rmMvnFacetException = null;
		Throwable closeException = null;
		Throwable deleteException = null;
		// Each preparation step has its own catch, so a failed step never stops the later ones.
		try {
			try {
				EclipseAdapter.get().removeMavenFacet(project, monitor);
			} catch (Exception ign) {
				rmMvnFacetException = ign;
			}
			try {
				// The description is fetched again for each change so the two updates do not share
				// one description object.
				IProjectDescription description = project.getDescription();
				description.setBuildConfigs(new String[0]);
				project.setDescription(description, monitor);
			} catch (Exception ign) {
				expts.add(ign);
			}
			try {
				IProjectDescription description = project.getDescription();
				description.setNatureIds(new String[0]);
				project.setDescription(description, monitor);
			} catch (Exception ign) {
				expts.add(ign);
			}
			try {
				project.close(monitor);
			} catch (Exception ign) {
				closeException = ign;
			}
			try {
				// Assumes the project directory sits directly under the workspace root's raw
				// location, under the project name.
				File projectDir = new File(ResourcesPlugin.getWorkspace()
						.getRoot().getRawLocation().toFile(),
						project.getName());
				if (projectDir.exists()) {
					// A random UUID suffix makes the target name unique. If the rename succeeds,
					// the original directory name is freed before the plugin removes the renamed
					// directory.
					File newTempFile = new File(projectDir.getParentFile(),
							projectDir.getName() + "_"
									+ UUID.randomUUID().toString());
					projectDir.renameTo(newTempFile);
					
					PluginAdapter.get().remove(newTempFile);
				}
			} catch (Exception ign) {
				deleteException = ign;
			}
			// Arguments are deleteContent and force. This is the only call whose exception reaches
			// the outer catch.
			project.delete(true, true, monitor);
		} catch (Exception ex) {
			// Failures held back from earlier steps are logged only here, when the final delete
			// also fails.
			if (expts != null && expts.size() > 0) {
				for (Throwable e : expts) {
					PluginAdapter
							.get()
							.error("Error removing task on project '"
									+ project.getName()
									+ "' (before remove). Skip step.", e);
				}
			}
			if (rmMvnFacetException != null) {
				PluginAdapter
						.get()
						.error("Error removing maven facet on project '"
								+ project.getName()
								+ "' before remove. Skip remove facet.",
								rmMvnFacetException);
			}
			if (closeException != null) {
				PluginAdapter
						.get()
						.error("Error closing project '"
								+ project.getName()
								+ "' before remove. Skip close.",
								closeException);
			}
			if (deleteException != null) {
				PluginAdapter
						.get()
						.error("Error deleting project '"
								+ project.getName()
								+ "' from file system . Skip file system remove.",
								deleteException);
			}
			PluginAdapter.get().error(
					"Error removing project. Skip remove. Project: "
							+ project.getName(), ex);
		}
	}
}
