/*
 * Declares the Subversion operations the plugin needs: reading the SVN user and password, checking
 * out, comparing, merging and listing conflicts for a Mylyn task, committing components, resolving
 * a conflicted file and reading remote info. Every method except the credential getters and
 * getProjectBranch reports failures as CommandException.
 */
package es.zalmetia.met.eclipse.svn;

import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.ui.ConflictNode;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.tmatesoft.svn.core.SVNException;

public interface ISVNAdapter {
    String getSvnUsr();

    String getSvnPwd();

    /*
     * Returns local path to checkout
     */
    File checkout(String reposURL, String destPath, IProgressMonitor monitor) throws CommandException;

    void compare(ITask task, String branchConflict, IProgressMonitor monitor) throws CommandException;

    String getProjectBranch(IProject project);

    void doMerge(ITask task, String targetBranch, IProgressMonitor monitor) throws CommandException;

    List<ConflictNode> conflicts(ITask task, IProgressMonitor monitor) throws CommandException;

    /**
     * Also declares SVNException and IOException, so callers must handle raw SVN and I/O failures
     * besides CommandException.
     */
    void doCommit(List<String> componentsList, String taskDescription) throws CommandException, SVNException,
            IOException;

    void doResolve(File file, String repoPathComparate) throws CommandException;

    SVNNode doInfo(String dirPath) throws CommandException;
}
