// Stand-in for Subclipse's ConflictsCompareInput: three-way compare of a conflicted file; the merged left side
// (mine, editable) is saved into the conflicted file.
package org.tigris.subversion.subclipse.ui.conflicts;

import java.io.ByteArrayInputStream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ConflictsCompareInput extends CompareEditorInput {

	private IFile ancestor, theirs, destination;
	private ResourceNode mine;

	public ConflictsCompareInput(CompareConfiguration configuration) {
		super(configuration);
		configuration.setProperty(CompareConfiguration.MIRRORED, false);
		configuration.setLeftEditable(true);
		configuration.setRightEditable(false);
		configuration.setLeftLabel("Mine");
		configuration.setRightLabel("Theirs");
		configuration.setAncestorLabel("Ancestor");
	}

	public void setResources(IFile ancestor, IFile mine, IFile theirs, IFile destination) {
		this.ancestor = ancestor;
		this.mine = new ResourceNode(mine);
		this.theirs = theirs;
		this.destination = destination;
		setTitle("Conflicts on " + destination.getName());
	}

	protected Object prepareInput(IProgressMonitor monitor) {
		return new DiffNode(null, Differencer.CONFLICTING, new ResourceNode(ancestor), mine, new ResourceNode(theirs));
	}

	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		super.saveChanges(monitor);
		destination.setContents(new ByteArrayInputStream(mine.getContent()), true, true, monitor);
	}
}
