/*
 * Checked exception for failed commands, built from a message, a cause, or both.
 */
package es.zalmetia.met.eclipse.plugin;

public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(String message) {
		super(message);
	}

	public CommandException(Throwable cause) {
		super(cause);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
