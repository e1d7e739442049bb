// Stand-in for Subclipse's ISVNRemoteResource: a file or folder in a repository.
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.SVNUrl;

public interface ISVNRemoteResource {

	boolean isFolder();

	String getName();

	SVNUrl getUrl();
}
