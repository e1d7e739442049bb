// Stand-in for Subclipse's RemoteFolder: its children are listed from the repository.
package org.tigris.subversion.subclipse.core.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.tigris.subversion.subclipse.core.repo.SVNRepositoryLocation;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;

public class RemoteFolder extends RemoteResource implements IStructureComparator {

	public RemoteFolder(SVNRepositoryLocation location, SVNUrl url, SVNRevision revision) {
		super(location, url, revision);
	}

	public boolean isFolder() {
		return true;
	}

	public String getType() {
		return FOLDER_TYPE;
	}

	public Object[] getChildren() {
		List<SVNDirEntry> entries = new ArrayList<>();
		List<RemoteResource> children = new ArrayList<>();
		try {
			client().getLogClient().doList(url.getSVNURL(), pegRevision.getSVNKitRevision(),
					revision.getSVNKitRevision(), false, SVNDepth.IMMEDIATES, SVNDirEntry.DIRENT_KIND, entries::add);
			for (SVNDirEntry entry : entries) {
				if (!entry.getRelativePath().isEmpty()) {
					SVNUrl child = new SVNUrl(entry.getURL().toString());
					children.add(entry.getKind() == SVNNodeKind.DIR ? new RemoteFolder(location, child, revision)
							: new RemoteFile(location, child, revision));
				}
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Error listing " + url, ex);
		}
		return children.toArray();
	}
}
