/*
 * Resolves a version-control conflict on one workspace file according to the chosen
 * ResolveConflictChoice, as a single-subtask command. runSubtask maps the ConflictNode's absolute
 * path to a workspace resource and deletes the local file if the choice discards local content. It
 * then hands the file and an optional remote path to the SVN adapter and refreshes the project.
 * The remote path comes from the active task's branches, or from the repository URL for tree
 * conflicts.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.mylyn.MylynAdapterFactory;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.svn.ResolveConflictChoice;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.ConflictNode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.mylyn.tasks.core.ITask;

public class ResolveConflict implements ICommand {

	private ConflictNode conflictNode;
	private ResolveConflictChoice choice;

	public ResolveConflict(ConflictNode conflictNode, ResolveConflictChoice choice) {
		this.conflictNode = conflictNode;
		this.choice = choice;
	}

	@Override
	public String getProgressMessage() {
		return "Resolve Conflict";
	}

	@Override
	public int getTotalSubtasks() {
		return 1;
	}

	@Override
	public String getSubtaskName(int num) {
		return "Resolving conflict";
	}

	/**
	 * Any failure is wrapped in a CommandException, including a null resource when the path lies
	 * outside the workspace. For non-LOCAL choices the local file may already be deleted by then,
	 * hence the hint to start over.
	 */
	@Override
	public void runSubtask(int num, IProgressMonitor monitor) throws CommandException {
		try {
			IResource resource = getResourceFromConflictNode(conflictNode);
			File localFile = resource.getLocation().toFile();
			deleteLocal(localFile);
			doResolve(localFile);
			// Refreshes the whole project tree so Eclipse sees the files changed on disk by the
			// deletion and the resolve.
			resource.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (Exception e) {
			if (choice == ResolveConflictChoice.LOCAL) {
				throw new CommandException("Error resolving conflict: " + conflictNode, e);
			} else {
				throw new CommandException("Error resolving conflict: " + conflictNode
						+ ". Maybe local workspace is not clean, deactivate/activate task to start over.", e);
			}
		}
	}

	/**
	 * LOCAL passes a null remote path. Otherwise removing the environment branch from the node URL
	 * gives the resource path: envBranch "E" and URL "E/src/A.java" yield "/src/A.java".
	 * KEEP_FUNCTIONAL and BOTH prefix that with the user branch, and KEEP_ENVIRONMENT with the
	 * environment branch; any other choice leaves remotePath null.
	 */
	private void doResolve(File localFile) throws CommandException {
		if (choice == ResolveConflictChoice.LOCAL) {
			SVNAdapterFactory.get().doResolve(localFile, null);
		} else {
			// Get Remote File
			String remotePath = null;
			String svnPath = conflictNode.getURL();
			if (svnPath != null) {
				ITask task = MylynAdapterFactory.get().getActiveTask();
				String userBranch = JiraModelFactory.get().getUserTaskBranch(task);
				String envBranch = JiraModelFactory.get().getEnvBranchWhenConflict(task);
				String resourcePath = svnPath.replace(envBranch, "");
				if (choice == ResolveConflictChoice.KEEP_FUNCTIONAL || choice == ResolveConflictChoice.BOTH) {
					remotePath = userBranch + resourcePath;
				} else if (choice == ResolveConflictChoice.KEEP_ENVIRONMENT) {
					remotePath = envBranch + resourcePath;
				}
			} else {
				// Conflict by tree conflict
				String repositoryURL = conflictNode.getRepository();
				remotePath = repositoryURL + "/" + conflictNode.getRemoteFileOnTreeConflict();
			}
			SVNAdapterFactory.get().doResolve(localFile, remotePath);
		}
	}

	/**
	 * Only choices other than LOCAL and BOTH delete the file, and only when it exists, so those
	 * two keep the local content for the resolve.
	 */
	private void deleteLocal(File localFile) throws IOException {
		if ((choice != ResolveConflictChoice.LOCAL) && (choice != ResolveConflictChoice.BOTH) && localFile.exists()) {
			FileUtils.forceDelete(localFile);
		}
	}

	@Override
	public void restore() {
	}

	@Override
	public void clean() {
	}

	@Override
	public void init(IProgressMonitor monitor) {
		// No hay comandos previos necesarios
	}

	private IResource getResourceFromConflictNode(ConflictNode node) {
		Path filePath = new Path(node.getAbsolutePath());
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
	}

}
