/*
 * Checks out one component from an SVN branch at HEAD, with full depth, into the workspace folder
 * named after its project. Before downloading, the code looks for a workspace project with that
 * name. If it already points at the same URL, it is left in place and only cleaned as a Maven
 * project. If it points at another branch, it is renamed with that branch's prefix so its changes
 * are kept. Any leftover folder with the target name is moved aside and removed. On failure the
 * error is logged and the partial download is deleted, so getDownloadFolder is non-null only after
 * a finished checkout.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class CheckoutOperation extends BaseSVNOperation {

	/**
	 * Null after a skip or a failure; set to the target folder only once the checkout itself
	 * starts.
	 */
	File downloadFolder = null;
	String branch;
	String component;
	IProgressMonitor monitor;

	public CheckoutOperation(String branch, String component,IProgressMonitor monitor) {
		this.branch = branch;
		this.component = component;
		this.monitor = monitor;
	}

	public void run() {
		String projName=null;
		downloadFolder = null;
		try {
		
			if (this.branch==null) {
				throw new IllegalArgumentException("branch is null");
			}
			if (this.component==null) {
				throw new IllegalArgumentException("component is null");
			}
			// The branch and component are normalized so that branch+component joins with a single
			// slash; for example "repo/trunk" and "/core" give "repo/trunk/core".
			if (!this.branch.endsWith("/")) {
				this.branch += "/";
			}
			if (this.component.startsWith("/")) {
				this.component = this.component.substring(1);
			}
			
			projName = PluginAdapter.get().getWorkspaceProjectName(this.component);
			IProject eclipseProject=EclipseAdapter.get().getWorkspaceProject(projName);
			if (eclipseProject!=null) {
				String projBranch = SVNAdapterFactory.get().getProjectBranch(eclipseProject);
				if (!projBranch.endsWith("/")) {
					projBranch = projBranch+ "/";
				}
			
				if (projBranch.equals(this.branch+this.component)) {
					PluginAdapter.get().warn("Project "+projName+" is present into workspace. Skip checkout. Remove it for download.");
					EclipseAdapter.get().cleanMavenProject(eclipseProject, monitor);
					return;
				}
				else {
					// Drops as many trailing characters as the component has, then maps what is
					// left to a project-name prefix used to rename the existing project.
					String onlyWrkBranch = projBranch.substring(0,projBranch.length()-this.component.length());
					String prefix = PluginAdapter.get().getWorkspaceProjectName(onlyWrkBranch);
					
					List<String> componentsList = new ArrayList<>();
					componentsList.add(this.component);
					
					EclipseAdapter.get().renameProjectsToSaveChanges(prefix, componentsList, this.monitor);
				}
			}
			
			// The target folder is the workspace root's raw location plus the project name.
			File projectDir = new File(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toFile(),projName);
			if (projectDir.exists()) {
				// Moving the folder to a random-suffixed name first frees the target name before
				// the renamed copy is removed.
				File newTempFile = new File(projectDir.getParentFile(),projectDir.getName()+"_"+UUID.randomUUID().toString());
				if (!projectDir.renameTo(newTempFile)) {
					throw new CommandException("Cannot move away " + projectDir);
				}
				PluginAdapter.get().remove(newTempFile);
				
			}
			SVNClientManager svnClientManager = initSvnClientManager();
			// Recorded just before the checkout so that the outer handler can delete a partial
			// download.
			downloadFolder = projectDir;
			try {
				SVNURL svnurl = SVNURL.parseURIEncoded(this.branch+this.component);
				SVNUpdateClient uc = svnClientManager.getUpdateClient();
	            // The final true lets the checkout proceed over unversioned files already in the
	            // target folder.
	            uc.doCheckout(svnurl, projectDir, SVNRevision.UNDEFINED, SVNRevision.HEAD, SVNDepth.INFINITY,
                        true);
			} catch(Exception ex){
				EclipseAdapter.get().showError("Error downloading project", branch+component+"\n"+ ex.getMessage());
				// Rethrown so the outer handler logs the error and deletes the folder; the finally
				// block still disposes the manager.
				throw ex;
			} finally {
				svnClientManager.dispose();
			}
		} catch (Exception ex) {
			PluginAdapter.get().error("Error check out "+projName+" project done." , ex);
			if (downloadFolder!=null) {
				try {
					PluginAdapter.get().remove(downloadFolder);
				}
				catch (Exception ex2){
					PluginAdapter.get().error("Error cleaning project "+projName+" project done." , ex2);
				}
				// Cleared even if removal failed, so callers never see a folder from a failed run.
				downloadFolder = null;
			}
		}
	}

	public File getDownloadFolder() {
		return downloadFolder;
	}

}
