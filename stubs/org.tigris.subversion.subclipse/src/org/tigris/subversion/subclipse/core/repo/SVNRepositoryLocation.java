// Stand-in for Subclipse's SVNRepositoryLocation: a repository root URL.
package org.tigris.subversion.subclipse.core.repo;

import java.net.MalformedURLException;

import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SVNRepositoryLocation {

	private final SVNUrl url;

	private SVNRepositoryLocation(SVNUrl url) {
		this.url = url;
	}

	public static SVNRepositoryLocation fromString(String location) throws SVNException {
		try {
			return new SVNRepositoryLocation(new SVNUrl(location));
		} catch (MalformedURLException ex) {
			throw new SVNException("Invalid repository location " + location, ex);
		}
	}
}
