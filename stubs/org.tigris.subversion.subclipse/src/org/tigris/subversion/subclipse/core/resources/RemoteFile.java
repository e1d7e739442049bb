// Stand-in for Subclipse's RemoteFile: its contents come from the repository.
package org.tigris.subversion.subclipse.core.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.tigris.subversion.subclipse.core.repo.SVNRepositoryLocation;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class RemoteFile extends RemoteResource implements IStreamContentAccessor {

	public RemoteFile(SVNRepositoryLocation location, SVNUrl url, SVNRevision revision) {
		super(location, url, revision);
	}

	public boolean isFolder() {
		return false;
	}

	public String getType() {
		String name = getName();
		return name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : ITypedElement.UNKNOWN_TYPE;
	}

	public InputStream getContents() throws CoreException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			client().getWCClient().doGetFileContents(url.getSVNURL(), pegRevision.getSVNKitRevision(),
					revision.getSVNKitRevision(), false, out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception ex) {
			throw new CoreException(Status.error("Error reading " + url, ex));
		}
	}
}
