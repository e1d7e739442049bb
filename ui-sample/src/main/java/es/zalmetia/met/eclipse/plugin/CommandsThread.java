/*
 * Runs a list of commands in order, each split into numbered subtasks reported to a progress
 * monitor. Every command goes through init, then its subtasks, then clean, which runs even on
 * failure. The first exception stops the whole list and is logged against the command that was
 * running. If the monitor ends cancelled, restore is called on every command that was started.
 */
package es.zalmetia.met.eclipse.plugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CommandsThread implements Runnable, IRunnableWithProgress {

	private List<ICommand> commands;

	public CommandsThread(ICommand command) {
		List<ICommand> commands = new ArrayList<ICommand>();
		commands.add(command);
		this.commands = commands;
	}

	public CommandsThread(List<ICommand> commands) {
		this.commands = commands;
	}

	public void run() {
		try
		{
			// Without a caller-supplied monitor, a NullProgressMonitor is used; it reports
			// nothing.
			run(new NullProgressMonitor());
		}
		catch(Exception ex)
		{
			PluginAdapter.get().error("Error running commands "+commands, ex);
		}
		
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		if (commands != null) {
			List<ICommand> commandsRunned = new ArrayList<ICommand>();
			try
			{
				for (ICommand command : commands) {
					
					try
					{
						// The command is recorded before init. A command that fails or is
						// cancelled mid-way is therefore included in the error message and in the
						// restore pass.
						commandsRunned.add(command);
						
						command.init(monitor);
						
						int totalSubtasks = command.getTotalSubtasks();
						monitor.beginTask("Running " + command.getProgressMessage(), totalSubtasks);
						for (int numsubtask = 0; numsubtask < totalSubtasks; numsubtask++) {
							
							String subtaskName = command.getSubtaskName(numsubtask);
							if(subtaskName==null)
								subtaskName = "";
							
							// The label shows a one-based counter; for three subtasks the second
							// reads "name [2 / 3]...".
							monitor.subTask(subtaskName+" ["+(numsubtask+1)+" / "+totalSubtasks+"]...");
							
							command.runSubtask(numsubtask, monitor);
							monitor.worked(1);
							
							// Cancellation is checked after each subtask, so the current subtask
							// always finishes first.
							if (monitor.isCanceled())
								break;
						}
	
						monitor.done();
						if (monitor.isCanceled())
							break;
					}
					finally
					{
						command.clean();
					}
				}
				
			}catch(Exception ex)
			{
				// The last recorded command is the one that threw. The list is empty only if the
				// loop never started.
				ICommand cmd = (commandsRunned.size()>0)?commandsRunned.get(commandsRunned.size()-1):null;
				PluginAdapter.get().error("Error when running "+cmd, ex);
			}
			monitor.done();
			// Si se cancela, se restauran los comandos ejecutados
			if(monitor.isCanceled())
			{
				try
				{
					// Restoring covers every started command. Cancelling during B of A, B, C
					// restores A and B.
					for (ICommand command : commandsRunned) {
						command.restore();
					}
					
				}catch(Exception ex)
				{
					PluginAdapter.get().error("Error when restoring execution", ex);
				}
			}
		}
	}
}
