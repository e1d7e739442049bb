// Stand-in for svnClientAdapter's SVNRevision: the HEAD revision the plug-in names, as SVNKit's.
package org.tigris.subversion.svnclientadapter;

public class SVNRevision {

	/**
	 * Only HEAD exists here; svnClientAdapter's SVNRevision also has BASE, WORKING and others.
	 */
	public static final SVNRevision HEAD = new SVNRevision(org.tmatesoft.svn.core.wc.SVNRevision.HEAD);

	private final org.tmatesoft.svn.core.wc.SVNRevision revision;

	private SVNRevision(org.tmatesoft.svn.core.wc.SVNRevision revision) {
		this.revision = revision;
	}

	public org.tmatesoft.svn.core.wc.SVNRevision getSVNKitRevision() {
		return revision;
	}
}
