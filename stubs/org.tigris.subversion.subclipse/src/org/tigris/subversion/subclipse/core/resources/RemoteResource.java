// Stand-in for Subclipse's RemoteResource: a repository file or folder at a revision, read through SVNKit;
// as a compare element it matches the element of the same name.
package org.tigris.subversion.subclipse.core.resources;

import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.subclipse.core.ISVNRemoteResource;
import org.tigris.subversion.subclipse.core.repo.SVNRepositoryLocation;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.wc.SVNClientManager;

public abstract class RemoteResource implements ISVNRemoteResource, ITypedElement {

	protected final SVNRepositoryLocation location;
	protected final SVNUrl url;
	protected final SVNRevision revision;
	protected SVNRevision pegRevision;

	protected RemoteResource(SVNRepositoryLocation location, SVNUrl url, SVNRevision revision) {
		this.location = location;
		this.url = url;
		this.revision = revision;
		this.pegRevision = revision;
	}

	public void setPegRevision(SVNRevision pegRevision) {
		this.pegRevision = pegRevision;
	}

	public SVNUrl getUrl() {
		return url;
	}

	public String getName() {
		String path = url.getSVNURL().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public Image getImage() {
		return null;
	}

	protected SVNClientManager client() {
		// A new SVNKit client manager on each call; these stub resources read the repository
		// through SVNKit directly, where Subclipse goes through its svnClientAdapter.
		return SVNClientManager.newInstance();
	}

	public boolean equals(Object other) {
		return other instanceof ITypedElement && getName().equals(((ITypedElement) other).getName());
	}

	public int hashCode() {
		return getName().hashCode();
	}
}
