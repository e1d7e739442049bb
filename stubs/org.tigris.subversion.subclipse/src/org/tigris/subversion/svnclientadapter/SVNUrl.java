// Stand-in for svnClientAdapter's SVNUrl: a checked Subversion URL.
package org.tigris.subversion.svnclientadapter;

import java.net.MalformedURLException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SVNUrl {

	private final SVNURL url;

	public SVNUrl(String url) throws MalformedURLException {
		try {
			this.url = SVNURL.parseURIEncoded(url);
		} catch (SVNException ex) {
			throw new MalformedURLException(ex.getMessage());
		}
	}

	/**
	 * svnClientAdapter's SVNUrl has no such method; this stub adds it to hand SVNKit its own URL.
	 */
	public SVNURL getSVNURL() {
		return url;
	}

	public String toString() {
		return url.toString();
	}
}
