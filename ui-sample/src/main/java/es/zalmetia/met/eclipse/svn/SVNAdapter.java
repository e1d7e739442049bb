/*
 * Implements ISVNAdapter on top of SVNKit, with credentials and an ignore list read from plugin
 * preferences on each call. Checkout, compare, conflict listing and merge are delegated to
 * operation objects whose failures are rewrapped as CommandException. Info, resolve, branch lookup
 * and commit work directly with an SVNClientManager authenticated with those credentials.
 * Committing walks each selected workspace project and schedules its unversioned files for
 * addition through a status scan, then commits all project folders in one call. The class holds no
 * fields; client managers are created inside the calls that need them.
 */
package es.zalmetia.met.eclipse.svn;

import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.preferences.PreferencesAdapter;
import es.zalmetia.met.eclipse.svn.operation.CheckoutOperation;
import es.zalmetia.met.eclipse.svn.operation.ConflictsOperation;
import es.zalmetia.met.eclipse.svn.operation.MergeOperation;
import es.zalmetia.met.eclipse.svn.operation.SimpleCompareOperation;
import es.zalmetia.met.eclipse.ui.ConflictNode;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNAdapter implements ISVNAdapter {
    /**
     * Returns ignored resources in SVN
     * 
     * @return the svn_ignored_resources (from Preferences)
     */
    public String getSvnIgnoredResources() {
        return PreferencesAdapter.get().getSvnIgnoredResources();
    }

    /**
     * Checkout SVN files
     * 
     * @param reposURL svn branch
     * @param destPath component to checkout
     * @return download folder
     */
    @Override
    public File checkout(String reposURL, String destPath, IProgressMonitor monitor) throws CommandException {
        try {
            // The operation does the checkout itself, and getDownloadFolder is read only after run
            // returns. Any exception, checked or runtime, becomes a CommandException with the
            // original as cause.
            CheckoutOperation action = new CheckoutOperation(reposURL, destPath, monitor);
            action.run();
            return action.getDownloadFolder();
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Compare tree changes
     * 
     * @param task task
     * @param branchConflict conflicting branch
     * @param monitor Monitor
     */
    @Override
    public void compare(ITask task, String branchConflict, IProgressMonitor monitor) throws CommandException {
        try {
            // Same wrapping as checkout: the compare operation is built and run at once, and
            // nothing is read back from it.
            new SimpleCompareOperation(task, branchConflict, monitor).run();
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Get conflicting elements
     * 
     * @param task task
     * @param monitor Monitor
     * 
     * @return conflicting elements
     * @throws CommandException
     */
    @Override
    public List<ConflictNode> conflicts(ITask task, IProgressMonitor monitor) throws CommandException {
        try {
            // The list is taken from the operation only after run completes, so a failure in run
            // surfaces as CommandException and no partial list is returned.
            ConflictsOperation op = new ConflictsOperation(task, monitor);
            op.run();
            return op.getConflictingNodes();
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Merge changes in SVN
     * 
     * @param task task
     * @param targetBranch conflicting branch
     * @param monitor Monitor
     */
    @Override
    public void doMerge(ITask task, String targetBranch, IProgressMonitor monitor) throws CommandException {
        try {
            // Any exception from the merge, including runtime ones, reaches the caller as
            // CommandException.
            new MergeOperation(task, targetBranch, monitor).run();
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Returns svn user
     * 
     * @return the svn_user (from Preferences)
     */
    @Override
    public String getSvnUsr() {
        return PreferencesAdapter.get().getSvnUsr();
    }

    /**
     * Returns svn password
     * 
     * @return the svn_pwd (from Preferences)
     */
    @Override
    public String getSvnPwd() {
        return PreferencesAdapter.get().getSvnPwd();
    }

    /*
     * (non-Javadoc)
     * @see es.zalmetia.met.eclipse.svn.ISVNAdapter#getProjectBranch(IProject)
     */
    @Override
    public String getProjectBranch(IProject project) {
        // Starts empty, so a project without a .svn folder, a null info result or any error all
        // yield an empty string instead of a URL.
        String projectUrl = "";

        try {
            File workDir = new File(project.getLocationURI());
            File dotSvnFolder = new File(workDir, ".svn");
            // Only the project's root folder is checked for .svn; if it is absent, no SVN call is
            // made.
            if (dotSvnFolder.exists()) {
                SVNClientManager svnClientManager = SVNClientManager.newInstance();
                ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(getSvnUsr(),
                        getSvnPwd());
                svnClientManager.setAuthenticationManager(authManager);

                SVNWCClient wcClient = svnClientManager.getWCClient();
                // The WORKING revision reads the info from the local working copy, and the URL it
                // holds is what callers receive as the project's branch.
                SVNInfo svninfo = wcClient.doInfo(workDir, SVNRevision.WORKING);

                if (svninfo != null) {
                    projectUrl = svninfo.getURL().toString();
                }
                else {
                    PluginAdapter.get()
                            .error("project (" + project + ") url IS NULL................ ");
                }
            }
        }
        catch (Exception ex) {
            // Errors are logged, not thrown, so callers must treat an empty result as an unknown
            // branch.
            PluginAdapter.get()
                    .error("Error getting project (" + project + ") branch", ex);
        }

        return projectUrl;
    }

    /**
     * Add new created resources to SVN
     * 
     * @param svnClientManager SVN client
     * @param svnUrlCheckout URL to checkout (to add new files)
     * @param locationPath workspace location
     * @throws SVNException
     * @throws IOException
     */
    private void addNewResources(SVNClientManager svnClientManager, String svnUrlCheckout, String locationPath)
            throws SVNException, IOException {

        // --------------------------------------
        // Filter ignored resources at PREFERENCES
        ArrayList<String> ignoreResources = new ArrayList<String>();
        // The preference holds a comma-separated list. For example "bin,,target" yields [bin,
        // target] because StringTokenizer drops empty tokens, while "a, b" keeps the leading space
        // in " b". A null preference leaves the list empty, so nothing is filtered.
        String ignoredResourcesStr = getSvnIgnoredResources();
        if (ignoredResourcesStr != null) {
            StringTokenizer tkzr = new StringTokenizer(ignoredResourcesStr, ",");
            while (tkzr.hasMoreTokens()) {
                ignoreResources.add(tkzr.nextToken());
            }
        }

        // Directory to search for new items
        File workDir = new File(locationPath);

        // Recursive status with isRemote true, so the repository is contacted as well. With
        // report-all and include-ignored both false, only changed or unversioned entries reach the
        // handler, and svn:ignore'd items are left out.
        ArrayList<File> files = showStatus(workDir, true, true, false, false, false, ignoreResources);
        // A null or empty list skips the add call entirely.
        if ((files != null) && (files.size() > 0)) {
            File[] filesArr = files.toArray(new File[files.size()]);

            System.out.println("Num files to add: " + files.size());

            // ------------------------------------
            // Add resources to commit it
            boolean force = true;
            boolean mkdir = false;
            boolean climbUnversionedParents = true; // otherwise unversioned parents will not be added
            SVNDepth depth = SVNDepth.IMMEDIATES;
            boolean depthIsSticky = true;
            boolean includeIgnored = false;
            boolean makeParents = false;
            // IMMEDIATES adds each listed path plus its direct children only. With force true,
            // paths that are already versioned do not raise an error.
            svnClientManager.getWCClient()
                    .doAdd(filesArr, force, mkdir, climbUnversionedParents, depth, depthIsSticky, includeIgnored,
                            makeParents);
        }

    }

    /**
     * SHOW RESOURCES TO ADD
     */
    private ArrayList<File> showStatus(File wcPath, boolean isRecursive, boolean isRemote, boolean isReportAll,
            boolean isIncludeIgnored, boolean isCollectParentExternals, ArrayList<String> ignoreResources)
            throws SVNException {

        // Uses its own client manager rather than the caller's, and disposes it in finally even
        // when doStatus throws.
        SVNClientManager clientManager = initSvnClientManager(getSvnUsr(), getSvnPwd());
        try {
            StatusHandler statusHandler = new StatusHandler(wcPath, isRemote, ignoreResources);
            clientManager.getStatusClient()
                    .doStatus(wcPath, isRecursive, isRemote, isReportAll, isIncludeIgnored, isCollectParentExternals,
                            statusHandler);

            // The handler, built from the working-copy path, the remote flag and the ignore list,
            // receives each status event, and its getFilesToAdd result is returned as is.
            return statusHandler.getFilesToAdd();
        }
        finally {
            clientManager.dispose();
        }
    }

    /**
     * Commit files to SVN
     */
    @Override
    public void doCommit(List<String> componentsList, String taskDescription) throws CommandException, SVNException,
            IOException {

        // One client manager serves both the add phase and the commit, and is disposed in finally
        // after both.
        SVNClientManager svnClientManager = initSvnClientManager(getSvnUsr(), getSvnPwd());
        try {
            SVNCommitClient commitClient = svnClientManager.getCommitClient();

            // ----------------------
            // list of all workspace folders
            ArrayList<File> folders = new ArrayList<File>();
            // Collect selected workspace project and their branches
            for (String component : componentsList) {
                // Each component name is mapped to a workspace project name; a component whose
                // project lookup returns null is skipped without error.
                String onlyWorkspaceProjectName = PluginAdapter.get()
                        .getWorkspaceProjectName(component);

                IProject project = EclipseAdapter.get()
                        .getWorkspaceProject(onlyWorkspaceProjectName);
                if (project != null) {
                    File workDir = new File(project.getLocationURI());
                    // Adding happens per project before any commit, so an SVNException or
                    // IOException from the add phase escapes unwrapped and nothing is committed.
                    folders.add(workDir);

                    // Add new resources to SVN (if not, they will not be committed)
                    addNewResources(svnClientManager, getProjectBranch(project), project.getLocationURI()
                            .getPath());
                }
            }

            // ----------------
            // Commit folders
            try {
                // With zero matched projects, no commit is attempted and the method returns
                // normally.
                if (folders.size() > 0) {
                    File[] folderArrayFiles = folders.toArray(new File[folders.size()]);
                    collectCommit(commitClient, folderArrayFiles, taskDescription);
                }
            }
            catch (SVNException e) {
                // Only commit-phase SVNExceptions are wrapped here; add-phase ones propagate as
                // declared.
                throw new CommandException("Error commiting", e);
            }
        }
        finally {
            svnClientManager.dispose();
        }

    }

    /**
     * Build SVNCommit package
     * 
     * @param commitClient
     * @param files
     * @param commitMessage
     * @throws SVNException
     */
    SVNCommitInfo[] collectCommit(SVNCommitClient commitClient, File[] files, String commitMessage)
            throws SVNException {
        // Null or empty input returns null rather than an empty array, matching the no-changes
        // result below.
        if ((files == null) || (files.length < 1)) {
            return null;
        }

        // check if .svn folder exist
        File dotsvnFolder = new File(files[0], ".svn");
        if (!dotsvnFolder.exists()) {
            throw new IllegalArgumentException("No .svn folder into " + files[0]);
        }

        // Collects changes recursively (INFINITY) without keeping locks or forcing, and with no
        // changelist filter, so all folders are gathered before a single commit.
        SVNCommitPacket[] commitPacket = commitClient.doCollectCommitItems(files, false, false, SVNDepth.INFINITY,
                true, null);
        if ((commitPacket != null) && (commitPacket.length > 0)) {
            // Commits every collected packet, using the task description as the message.
            SVNCommitInfo[] svnCommitInfo = commitClient.doCommit(commitPacket, true, commitMessage);
            if ((svnCommitInfo != null) && (svnCommitInfo.length > 0)) {
                String commitStr = "";
                // Revisions are joined with ", ", so infos for revisions 41 and 42 log "Commit
                // revision: 41, 42". The empty-string check skips the separator before the first
                // revision.
                for (SVNCommitInfo info : svnCommitInfo) {
                    if (!"".equals(commitStr)) {
                        commitStr += ", ";
                    }
                    commitStr += info.getNewRevision();
                }

                PluginAdapter.get()
                        .info("Commit revision: " + commitStr);
            }

            return svnCommitInfo;
        }

        // No collected packets means nothing changed, so null is returned and no revision is
        // logged.
        return null;
    }

    /**
     * Init. SVN client manager
     * 
     * @param user
     * @param pwd
     * @return svn client manager
     */
    SVNClientManager initSvnClientManager(String user, String pwd) {
        // Each call returns a new manager with a default authentication manager built from the
        // given user and password; showStatus and doCommit dispose theirs in finally.
        SVNClientManager cm = SVNClientManager.newInstance();
        ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(user, pwd);
        cm.setAuthenticationManager(authManager);

        return cm;
    }

    /**
     * When a repository URL is given, its HEAD content is first exported over the file, so the
     * repository version replaces the local one; with a null URL the local content is kept. The
     * file is then marked resolved with MERGED, which accepts the working file as it stands.
     */
    @Override
    public void doResolve(File file, String svnPathComparate) throws CommandException {
        try {
            SVNClientManager svnClientManager = initSvnClientManager(getSvnUsr(), getSvnPwd());

            // get repository version
            if (svnPathComparate != null) {
                // The path must be a URI-encoded URL; a parse error, like any other failure,
                // becomes CommandException.
                SVNURL svnurl = SVNURL.parseURIEncoded(svnPathComparate);
                SVNUpdateClient uc = svnClientManager.getUpdateClient();
                // HEAD serves as both peg and operative revision. With force true the existing
                // file is overwritten, a null end-of-line style applies no conversion, and
                // INFINITY exports a whole directory tree.
                uc.doExport(svnurl, file, SVNRevision.HEAD, SVNRevision.HEAD, null, true, SVNDepth.INFINITY);
            }

            // mark the conflict as resolved
            svnClientManager.getWCClient()
                    .doResolve(file, SVNDepth.INFINITY, SVNConflictChoice.MERGED);

        }
        catch (Exception e) {
            throw new CommandException("Error resolving", e);
        }
    }

    /**
     * Reads info for a repository URL at HEAD, not for a local path, and wraps it in SVNNode; only
     * SVNException is converted to CommandException.
     */
    @Override
    public SVNNode doInfo(String dirPath) throws CommandException {
        SVNClientManager svnClientManager = initSvnClientManager(getSvnUsr(), getSvnPwd());
        try {
            SVNInfo svnInfo = svnClientManager.getWCClient()
                    .doInfo(SVNURL.parseURIEncoded(dirPath), SVNRevision.HEAD, SVNRevision.HEAD);
            return new SVNNode(svnInfo);
        }
        catch (SVNException e) {
            throw new CommandException("Error getting info from remote svn resource", e);
        }
    }

}
