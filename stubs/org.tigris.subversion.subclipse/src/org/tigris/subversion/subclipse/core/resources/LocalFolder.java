// Stand-in for Subclipse's LocalFolder: a workspace folder or project under Subversion.
package org.tigris.subversion.subclipse.core.resources;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;

public class LocalFolder implements ISVNLocalResource {

	private final IContainer container;

	public LocalFolder(IContainer container) {
		this.container = container;
	}

	public IResource getIResource() {
		return container;
	}
}
