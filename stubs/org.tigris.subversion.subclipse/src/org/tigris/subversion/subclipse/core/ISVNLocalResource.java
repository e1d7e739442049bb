// Stand-in for Subclipse's ISVNLocalResource: a workspace resource under Subversion.
package org.tigris.subversion.subclipse.core;

import org.eclipse.core.resources.IResource;

public interface ISVNLocalResource {

	IResource getIResource();
}
