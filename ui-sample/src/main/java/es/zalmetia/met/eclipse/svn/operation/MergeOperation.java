/*
 * Merges a branch into the workspace projects linked to a task, with one Subversion merge per
 * project. run looks up the task's project URLs and appends each to the branch base URL. For each
 * project found in the workspace, it calls doMerge on the project folder and then refreshes the
 * project. doMerge merges the range from the branch's starting revision up to HEAD;
 * getBranchRevision finds that starting revision by reading the branch log. All of run executes
 * synchronously on the display thread, and any exception ends the project loop and is logged.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNConflictDescription;
import org.tmatesoft.svn.core.wc.SVNConflictReason;
import org.tmatesoft.svn.core.wc.SVNConflictResult;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNMergeFileSet;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;

public class MergeOperation extends BaseSVNOperation {

	/**
	 * Task whose linked projects are merged; a null task makes run return without doing anything.
	 */
	ITask task;
	/**
	 * Base URL of the branch to merge from; run adds a trailing slash only when it is missing, so
	 * repeated runs keep the same value.
	 */
	String branchConflict;
	/**
	 * Progress monitor passed to the project refresh after each merge.
	 */
	IProgressMonitor monitor;

	public MergeOperation(ITask task, String branchConflict, IProgressMonitor monitor){
		this.task = task;
		this.branchConflict = branchConflict;
		this.monitor = monitor;
	}

	@Override
	public void run() {
		// syncExec blocks the caller until the whole merge loop has finished on the UI thread.
		EclipseAdapter.get().getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				try{
					if(task == null){
						return;
					}

					List<String> projectUrlsList = JiraModelFactory.get().getTaskProjects(task);

					// Without a branch or at least one linked project there is nothing to merge.
					if(branchConflict==null || projectUrlsList==null || projectUrlsList.size()<1){
						return;
					}

					// Ensures a separator before the project path, e.g. base ".../branches/b1"
					// with project path "core" gives ".../branches/b1/core" rather than
					// ".../branches/b1core".
					if(!branchConflict.endsWith("/")){
						branchConflict += "/";
					}

					for(String projectUrl : projectUrlsList){
						String projectName = PluginAdapter.get().getWorkspaceProjectName(projectUrl);
						IProject project = EclipseAdapter.get().getWorkspaceProject(projectName);

						if(project!=null){

							String toMerge = branchConflict + projectUrl;

							IPath projectPath = project.getLocation();
							doMerge(toMerge, projectPath.toFile());

							// The merge writes files directly on disk, so the project is refreshed
							// to its full depth for Eclipse to see the changes.
							project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
						}else{
							// A missing project is only logged, so the loop goes on with the
							// remaining projects.
							PluginAdapter.get().info("Project " + projectUrl + " not found in workspace");
						}
					}
				}catch(Exception ex){
					PluginAdapter.get().error("Error merging conflicting projects.", ex);
				}
			}});
	}

	/**
	 * Merges every change on branchUri, from its first logged revision up to HEAD, into workDir,
	 * and installs no conflict handler itself. The diff generator flags include unversioned,
	 * added, copied and deleted items in the diff.
	 */
	public void doMerge(String branchUri, File workDir) throws Exception{
		SVNClientManager svnClientManager = initSvnClientManager();

		SVNDiffClient diffClient = svnClientManager.getDiffClient();
		diffClient.getDiffGenerator().setDiffUnversioned(true);
		diffClient.getDiffGenerator().setDiffAdded(true);
		diffClient.getDiffGenerator().setDiffCopied(true);
		diffClient.getDiffGenerator().setDiffDeleted(true);

		SVNURL toMergeURL = SVNURL.parseURIEncoded(branchUri);
		// The range start comes from getBranchRevision, which reads the branch log before the
		// merge begins.
		SVNRevisionRange rangeToMerge = new SVNRevisionRange(getBranchSVNRevision(branchUri), SVNRevision.HEAD);

		// HEAD is the peg revision used to resolve the URL. Depth UNKNOWN follows the working
		// copy's depth, and the four false flags turn off ancestry, force, dry run and
		// record-only.
		diffClient.doMerge(toMergeURL, SVNRevision.HEAD, Collections.singleton(rangeToMerge), workDir,
				SVNDepth.UNKNOWN, false, false, false, false);

		System.out.println("Merge " + workDir + " with : " + toMergeURL);
	}

	/**
	 * Performs the same merge as the two-argument doMerge, but when conflict is true it first
	 * installs a handler that resolves each conflict automatically.
	 */
	public void doMerge(String branchUri, File workDir, boolean conflict) throws Exception{
		SVNClientManager svnClientManager = initSvnClientManager();

		SVNDiffClient diffClient = svnClientManager.getDiffClient();

		if(conflict){
			// Requires the client options to be a DefaultSVNOptions instance, or this cast throws
			// ClassCastException.
			DefaultSVNOptions options = (DefaultSVNOptions) diffClient.getOptions();
			// Provide a conflict resolver
			options.setConflictHandler(new ISVNConflictHandler() {    
	
				public SVNConflictResult handleConflict(SVNConflictDescription description)
				throws SVNException {   
					SVNMergeFileSet mergeFiles = description.getMergeFiles();   
					SVNConflictReason conflictReason = description.getConflictReason();	
					// The local file is kept by default; only conflicts whose reason is EDITED
					// take the repository version.
					SVNConflictChoice choice = SVNConflictChoice.MINE_FULL;   
	
					if (conflictReason == SVNConflictReason.EDITED) {      
						// For example, only accept "theirs" version for edited files 
						choice = SVNConflictChoice.THEIRS_FULL;   
					}  
	
					System.out.println("Automatically resolving conflict for " + 
							mergeFiles.getWCFile() + ", choosing " +
							(choice == SVNConflictChoice.MINE_FULL ? ("local file") : ("repository file")));  
	
					// Choice on how to resolve conflicts - conflict files must contain full file content   
					return new SVNConflictResult(choice, mergeFiles.getResultFile());
				} 
			});
		}
		
		diffClient.getDiffGenerator().setDiffUnversioned(true);
		diffClient.getDiffGenerator().setDiffAdded(true);
		diffClient.getDiffGenerator().setDiffCopied(true);
		diffClient.getDiffGenerator().setDiffDeleted(true);

		SVNURL toMergeURL = SVNURL.parseURIEncoded(branchUri);
		SVNRevisionRange rangeToMerge = new SVNRevisionRange(getBranchSVNRevision(branchUri), SVNRevision.HEAD);

		diffClient.doMerge(toMergeURL, SVNRevision.HEAD, Collections.singleton(rangeToMerge), workDir,
				SVNDepth.UNKNOWN, false, false, false, false);

		System.out.println("Merge " + workDir + " with : " + toMergeURL);
	}

	/**
	 * Wraps the numeric branch start revision so it can serve as the lower bound of the merge
	 * range.
	 */
	SVNRevision getBranchSVNRevision(String branch) throws Exception{
		return SVNRevision.create(getBranchRevision(branch));
	}

	/**
	 * Returns the oldest revision logged for the branch, stopping at the copy that created it.
	 */
	long getBranchRevision(String branch) throws Exception{
		SVNClientManager svnClientManager = initSvnClientManager();

		GetBranchRevisionSVNLogEntryHandler handler = new GetBranchRevisionSVNLogEntryHandler();

		svnClientManager.getLogClient().doLog(SVNURL.parseURIEncoded(branch), null,
				SVNRevision.HEAD, // peg revision
				SVNRevision.UNDEFINED,
				SVNRevision.UNDEFINED, 
				true, // stop on copy
				true, // report the paths of changed files with the log entries
				-1, // no limit on the number of log entries
				handler);

		// Revision of the last entry the log delivered; it stays -1 when the log yields no
		// entries.
		return handler.lastRevision;
	}

	/**
	 * Log callback that overwrites lastRevision on each entry, so only the final entry delivered
	 * is kept.
	 */
	class GetBranchRevisionSVNLogEntryHandler implements ISVNLogEntryHandler{
		public long lastRevision = -1;

		@Override
		public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
			lastRevision = logEntry.getRevision();
		}
	}

}
