// Stand-in for Subclipse's SVNLocalBranchTagCompareInput: workspace resources against the same resources on a
// branch or tag.
package org.tigris.subversion.subclipse.ui.compare;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPart;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.resources.RemoteFolder;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SVNLocalBranchTagCompareInput extends CompareEditorInput {

	private final ISVNLocalResource[] resources;
	private final SVNUrl[] urls;
	private final SVNRevision revision;

	public SVNLocalBranchTagCompareInput(ISVNLocalResource[] resources, SVNUrl[] urls, SVNRevision revision,
			IWorkbenchPart part) {
		super(SVNLocalCompareInput.configuration("Workspace", "Branch"));
		this.resources = resources;
		this.urls = urls;
		this.revision = revision;
		setTitle("Compare with branch");
	}

	protected Object prepareInput(IProgressMonitor monitor) {
		DiffNode root = new DiffNode(Differencer.NO_CHANGE);
		for (int i = 0; i < resources.length; i++) {
			Object diff = new Differencer().findDifferences(false, monitor, null, null,
					SVNLocalCompareInput.localNode(resources[i].getIResource()), new RemoteFolder(null, urls[i], revision));
			if (diff != null) {
				root.add((IDiffElement) diff);
			}
		}
		return root.hasChildren() ? root : null;
	}
}
