/*
 * Executes commands on the display thread through a lazily created singleton. Single commands are
 * wrapped in a one-element list. Plain runs use a no-progress thread, while blocking runs go
 * through a progress dialog. Both wait for completion via syncExec.
 */
package es.zalmetia.met.eclipse.plugin;

import es.zalmetia.met.eclipse.ui.BlockProgressDialog;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommandRunner {

	private static CommandRunner inst = null;
	
	
	/**
	 * Obtain instance.
	 */
	public static synchronized CommandRunner get() {

        if (inst == null) {
        	inst = new CommandRunner();
        }

		return inst;
	}
	
	
	public void run(ICommand command)  throws CommandException
	{
		List<ICommand> list = new ArrayList<ICommand>();
		list.add(command);
		run(list);
	}
	
	/**
	 * syncExec blocks the caller until the commands finish on the UI thread. Exceptions thrown
	 * from syncExec are logged, not rethrown.
	 */
	public void run(List<ICommand> cmds)  throws CommandException
	{
		Runnable op = new CommandsThread(cmds);
		try
		{
			EclipseAdapter.get().getDisplay().syncExec(op);
		}
		catch(Exception ex)
		{
			PluginAdapter.get().error("Error running commands: "+op, ex);
		}
	}

	public void runBlocking(ICommand command)  throws CommandException
	{
		List<ICommand> list = new ArrayList<ICommand>();
		list.add(command);
		runBlocking(list);
	}

	public void runBlocking(final List<ICommand> cmds)  throws CommandException
	{
		// Errors from the dialog are caught and logged inside the runnable, so they never cross
		// syncExec.
		Runnable op = new Runnable() {
			public void run() {
				try
				{
					new BlockProgressDialog().run(cmds);
				}
				catch(Exception ex)
				{
					PluginAdapter.get().error("Error running commands: "+cmds, ex);
				}
				
			}
		};
		EclipseAdapter.get().getDisplay().syncExec(op);
		
	}
	
}
