package es.zalmetia.met.eclipse.plugin;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICommand {

	public String getProgressMessage();
	
	public int getTotalSubtasks();
	public String getSubtaskName(int subtask);
	public void runSubtask(int subtask, IProgressMonitor monitor) throws CommandException;
	
	public void restore();
	
	/**
	 * Se invoca dentro del hilo donde se ejecuta el comando, al terminar su ejecución
	 */
	public void clean();
	public void init(IProgressMonitor monitor);
}
