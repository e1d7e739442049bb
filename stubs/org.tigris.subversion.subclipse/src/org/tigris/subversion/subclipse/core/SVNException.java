// Stand-in for Subclipse's SVNException.
package org.tigris.subversion.subclipse.core;

/**
 * Extends Exception directly, whereas Subclipse's SVNException is a TeamException.
 */
public class SVNException extends Exception {

	private static final long serialVersionUID = 1L;

	public SVNException(String message, Throwable cause) {
		super(message, cause);
	}
}
