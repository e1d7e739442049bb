// Stand-in for Subclipse's SVNLocalCompareInput: a workspace resource against a repository resource.
package org.tigris.subversion.subclipse.ui.compare;

import java.util.Arrays;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.ISVNRemoteResource;
import org.tigris.subversion.svnclientadapter.SVNRevision;

public class SVNLocalCompareInput extends CompareEditorInput {

	private final ISVNLocalResource local;
	private final ISVNRemoteResource remote;

	public SVNLocalCompareInput(ISVNLocalResource local, ISVNRemoteResource remote, SVNRevision revision) {
		super(configuration("Local: " + local.getIResource().getName(), "Repository: " + remote.getUrl()));
		this.local = local;
		this.remote = remote;
		setTitle("Compare " + local.getIResource().getName());
	}

	static CompareConfiguration configuration(String leftLabel, String rightLabel) {
		CompareConfiguration configuration = new CompareConfiguration();
		configuration.setLeftEditable(false);
		configuration.setRightEditable(false);
		configuration.setLeftLabel(leftLabel);
		configuration.setRightLabel(rightLabel);
		return configuration;
	}

	/** The workspace side of a compare, without the Subversion administrative folders. */
	static ResourceNode localNode(IResource resource) {
		return new ResourceNode(resource) {
			protected IStructureComparator createChild(IResource child) {
				return localNode(child);
			}

			public Object[] getChildren() {
				return Arrays.stream(super.getChildren()).filter(c -> !".svn".equals(((ITypedElement) c).getName()))
						.toArray();
			}
		};
	}

	protected Object prepareInput(IProgressMonitor monitor) {
		return new Differencer().findDifferences(false, monitor, null, null, localNode(local.getIResource()), remote);
	}
}
