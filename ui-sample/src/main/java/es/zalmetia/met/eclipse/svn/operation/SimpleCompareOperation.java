/*
 * Opens one compare editor that shows the differences between a task's workspace projects and the
 * matching folders of a branch at HEAD. run resolves the task's project URLs and builds each
 * branch URL by appending the project path to the branch base. It pairs each branch URL with the
 * local project folder before building the compare input. Everything runs synchronously on the
 * display thread, and exceptions are logged.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.resources.LocalFolder;
import org.tigris.subversion.subclipse.ui.compare.SVNLocalBranchTagCompareInput;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SimpleCompareOperation extends BaseSVNOperation {

	ITask task;
	String branchConflict;
	IProgressMonitor monitor;

	public SimpleCompareOperation(ITask task, String branchConflict, IProgressMonitor monitor){
		this.task = task;
		this.monitor = monitor;
		this.branchConflict = branchConflict;
	}

	@Override
	public void run() {
		EclipseAdapter.get().getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				try{
					if(task == null){
						return;
					}

					List<String> projectUrlsList = JiraModelFactory.get().getTaskProjects(task);

					// Without a branch or any linked project, no editor is opened.
					if(branchConflict==null || projectUrlsList==null || projectUrlsList.size()<1){
						return;
					}

					if(!branchConflict.endsWith("/")){
						branchConflict += "/";
					}

					// Both lists grow together in the loop, so index i in each refers to the same
					// project.
					List<ISVNLocalResource> localResourcesList = new ArrayList<ISVNLocalResource>();
					List<SVNUrl> svnUrlsList = new ArrayList<SVNUrl>();

					for(String projectUrl : projectUrlsList){
						String projectName = PluginAdapter.get().getWorkspaceProjectName(projectUrl);
						IProject project = EclipseAdapter.get().getWorkspaceProject(projectName);

						// Projects missing from the workspace are skipped without a log entry; if
						// all of them are missing, empty arrays still reach the compare input.
						if(project!=null){
							localResourcesList.add(new LocalFolder(project));
							svnUrlsList.add(new SVNUrl(branchConflict + projectUrl));
						}
					}

					SVNLocalBranchTagCompareInput input = new SVNLocalBranchTagCompareInput(
							localResourcesList.toArray(new ISVNLocalResource[localResourcesList.size()]), 
							svnUrlsList.toArray(new SVNUrl[svnUrlsList.size()]), 
							SVNRevision.HEAD, 
							EclipseAdapter.get().getOperationPart());

					CompareUI.openCompareEditorOnPage(input, EclipseAdapter.get().getOperationPage());

				}catch(Exception ex){
					PluginAdapter.get().error("Error showing merge comparation", ex);
				}

			}});
	}


}
