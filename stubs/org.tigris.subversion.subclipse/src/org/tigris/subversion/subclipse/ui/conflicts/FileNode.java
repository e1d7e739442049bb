// Stand-in for Subclipse's FileNode: a file of the file system as a compare element.
package org.tigris.subversion.subclipse.ui.conflicts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

public class FileNode implements ITypedElement, IStreamContentAccessor {

	private final File file;

	public FileNode(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public Image getImage() {
		return null;
	}

	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	public InputStream getContents() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
