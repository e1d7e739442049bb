// Stand-in for Subclipse's SVNWorkspaceRoot: the Subversion view of a workspace resource.
package org.tigris.subversion.subclipse.core.resources;

import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;

public class SVNWorkspaceRoot {

	public static ISVNLocalResource getSVNResourceFor(IResource resource) {
		return () -> resource;
	}
}
