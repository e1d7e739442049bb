/*
 * Collects Subversion conflicts for the projects linked to a Mylyn task. run() asks the Jira model
 * for the task's project URLs and maps each one to a workspace project. For each project found, it
 * calls doInfo, whose info handler appends a ConflictNode for each working-copy entry that has a
 * conflict-new file or a tree conflict. Nodes accumulate in one shared list, read through
 * getConflictingNodes after run returns. Repeated runs append to that list without clearing it.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.ConflictNode;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class ConflictsOperation extends BaseSVNOperation {

	ITask task;
	IProgressMonitor monitor;
	List<ConflictNode> conflictingNodes;

	public ConflictsOperation(ITask task,IProgressMonitor monitor) {
		this.task = task;
		this.monitor = monitor;
		conflictingNodes = new ArrayList<>();
	}

	public void run() {
		// syncExec blocks the caller until the body finishes, so the list is complete when run
		// returns; any exception is logged, not rethrown.
		EclipseAdapter.get().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					if (ConflictsOperation.this.task==null) {
						return;
					}
					List<String> projectUrlsList = JiraModelFactory.get().getTaskProjects(task);
					// A null or empty project list ends the operation with no nodes collected.
					if (projectUrlsList==null || projectUrlsList.size()<1) {
						return;
					}
					for (String projectUrl : projectUrlsList) {
						String onlyWorkspaceProjectName = PluginAdapter.get().getWorkspaceProjectName(projectUrl);
						IProject project=EclipseAdapter.get().getWorkspaceProject(onlyWorkspaceProjectName);
						if (project!=null) {
							doInfo(project);
						}
						else {
							PluginAdapter.get().info("Project "+projectUrl+" not found in workspace");
						}
					}
				}
				catch (Exception ex) {
					PluginAdapter.get().error("Error merging conflicting projects.", ex);
				}
			}
			
		});
	
		
	}
	
	public void doInfo(IProject project) throws Exception {
		SVNClientManager svnClientManager = initSvnClientManager();
		IPath path = project.getLocation();
		// WORKING for both revisions reads local working-copy state, INFINITY walks everything
		// under the project root, and the null changelist argument applies no changelist filter.
		svnClientManager.getWCClient().doInfo(path.toFile(), SVNRevision.WORKING,
				SVNRevision.WORKING, SVNDepth.INFINITY, null, new ISVNInfoHandler() {
					
					@Override
					public void handleInfo(SVNInfo info) {
						if (info.getConflictNewFile()!= null || info.getTreeConflict()!= null) {
							ConflictNode conflictNode = new ConflictNode(info);
							ConflictsOperation.this.conflictingNodes.add(conflictNode);
						}
					}
				});
	}
	
	/**
	 * Returns the live list itself, so later runs change what callers hold.
	 */
	public List<ConflictNode> getConflictingNodes(){
		return this.conflictingNodes;
	}

}
