// Stand-in for Subclipse's UI plug-in: its images (blank placeholders under icons/full/).
package org.tigris.subversion.subclipse.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SVNUIPlugin extends AbstractUIPlugin {

	private static SVNUIPlugin plugin;

	public SVNUIPlugin() {
		plugin = this;
	}

	public static SVNUIPlugin getPlugin() {
		return plugin;
	}

	public ImageDescriptor getImageDescriptor(String id) {
		return imageDescriptorFromPlugin(getBundle().getSymbolicName(), "icons/full/" + id);
	}
}
