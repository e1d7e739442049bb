/*
 * Wraps an SVNKit SVNInfo to report whether the node is a directory.
 */
package es.zalmetia.met.eclipse.svn;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.SVNInfo;

public class SVNNode {
    SVNInfo svnInfo;

    public SVNNode(SVNInfo svnInfo) {
        this.svnInfo = svnInfo;
    }

    public boolean isFolder() {
        // A null SVNInfo counts as not a folder.
        return svnInfo != null ? svnInfo.getKind() == SVNNodeKind.DIR : false;
    }

}
