/*
 * Lazily created singleton that builds command objects. Each method wraps its arguments, usually a
 * Mylyn task, in a new command instance. Callers hand these to the runner, which initialises and
 * executes them. No state is kept between calls, so each call returns a fresh, independent
 * command.
 */
package es.zalmetia.met.eclipse.plugin;

import es.zalmetia.met.eclipse.command.CheckTaskConflicts;
import es.zalmetia.met.eclipse.command.CommitTask;
import es.zalmetia.met.eclipse.command.LoadTaskProjectsToWorkspace;
import es.zalmetia.met.eclipse.command.MergeWhenConflict;
import es.zalmetia.met.eclipse.command.Rebase;
import es.zalmetia.met.eclipse.command.RemoveTaskProjectsFromWorkspace;
import es.zalmetia.met.eclipse.command.ResolveConflict;
import es.zalmetia.met.eclipse.command.SetEnvironmentTask;
import es.zalmetia.met.eclipse.command.SetTaskActive;
import es.zalmetia.met.eclipse.svn.ResolveConflictChoice;
import es.zalmetia.met.eclipse.ui.ConflictNode;

import org.eclipse.mylyn.tasks.core.ITask;

public class CommandFactory {

	private static CommandFactory inst = null;
	
	
	/**
	 * Obtain instance.
	 */
	public static synchronized CommandFactory get() {

        // The check and the creation run inside the synchronized get(). Concurrent first callers
        // therefore cannot create two instances.
        if (inst == null) {
        	inst = new CommandFactory();
        }

		return inst;
	}
	
	public ICommand createLoadTaskProjects(ITask task)
	{
		return new LoadTaskProjectsToWorkspace(task);
	}
	
	public ICommand createRemoveTasksProjects(ITask task)
	{
		return new RemoveTaskProjectsFromWorkspace(task);
	}
	
	public ICommand createMergeWhenConflict(ITask task)
	{
		return new MergeWhenConflict(task);
	}

	/**
	 * The environment string is passed to Rebase unchanged, with no validation here.
	 */
	public ICommand createRebase(ITask task, String enviroment)
	{
		return new Rebase(task, enviroment);
	}

	public ICommand createCheckTaskConflicts(ITask task)
	{
		return new CheckTaskConflicts(task);
	}
	
	public ICommand createCommit(ITask task)
	{
		return new CommitTask(task);
	}
	
	public ICommand createSetEnvironment(ITask task)
	{
		return new SetEnvironmentTask(task);
	}
	
	public ICommand createSetTaskActive(ITask task, boolean active)
	{
		return new SetTaskActive(task, active);
	}
	
	/**
	 * This is the only factory method whose command targets a conflict node and a resolution
	 * choice rather than a task.
	 */
	public ICommand createResolveConflict(ConflictNode conflictNode, ResolveConflictChoice choice)
	{
		return new ResolveConflict(conflictNode, choice);
	}
	
}
