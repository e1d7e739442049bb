// Stand-in for Subclipse's OpenRemoteFileAction: opens the selected repository files, read-only, in their editors.
package org.tigris.subversion.subclipse.ui.actions;

import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.subclipse.core.resources.RemoteFile;

public class OpenRemoteFileAction {

	private IStructuredSelection selection;

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = (IStructuredSelection) selection;
	}

	/**
	 * Unlike Subclipse's action, which the workbench drives as an action delegate, this stub is a
	 * plain class whose selectionChanged must be called before run.
	 */
	public void run(IAction action) {
		for (Object element : selection.toList()) {
			RemoteFile file = (RemoteFile) element;
			IEditorDescriptor editor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(file.getName());
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new Input(file),
						editor != null ? editor.getId() : "org.eclipse.ui.DefaultTextEditor");
			} catch (PartInitException ex) {
				throw new IllegalStateException("Error opening " + file.getUrl(), ex);
			}
		}
	}

	static class Input implements IStorageEditorInput, IStorage {
		private final RemoteFile file;

		Input(RemoteFile file) {
			this.file = file;
		}

		public IStorage getStorage() {
			return this;
		}

		public InputStream getContents() throws CoreException {
			return file.getContents();
		}

		public IPath getFullPath() {
			return null;
		}

		public boolean isReadOnly() {
			return true;
		}

		public boolean exists() {
			return true;
		}

		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		public String getName() {
			return file.getName();
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		public String getToolTipText() {
			return file.getUrl().toString();
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}

		public boolean equals(Object other) {
			return other instanceof Input && file.getUrl().toString().equals(((Input) other).file.getUrl().toString());
		}

		public int hashCode() {
			return file.getUrl().toString().hashCode();
		}
	}
}
