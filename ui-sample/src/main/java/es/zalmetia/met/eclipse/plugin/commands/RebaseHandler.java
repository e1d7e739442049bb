/*
 * Runs a task rebase from a menu on a Mylyn task. execute checks in turn that the menu selection
 * is structured, that its first element is a task, that the task is active and that the Jira model
 * reports no conflicts for it. Any failed check shows an error dialog and returns with nothing
 * run. If all pass, six commands are built from CommandFactory and handed to CommandRunner as one
 * ordered list, which runs them and blocks until it finishes. As an Observer, the handler also
 * turns itself off whenever it is notified.
 */
package es.zalmetia.met.eclipse.plugin.commands;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * RebaseHandler class
 * <p>
 * Handler called by "Rebase task" menu entry. The following tasks are runned: 
 * <ol>
 * <li>Commit changes into svn</li>  
 * <li>Remove all task projects</li>  
 * <li>Rebase the task projects</li>  
 * <li>Load the task projects</li>  
 * <li>Merge conflicting resources</li>  
 * <li>Check svn conflicts</li>
 * </ol>
 * 
 * 
 * @see "RebaseTask <code>Command</code>"
 * @see "CheckTaskConflicts <code>Command</code>"
 */
public class RebaseHandler extends AbstractHandler implements Observer {

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
		// Both arguments are ignored, so any notification from any source disables the handler.
		this.setBaseEnabled(false);
	}



	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// get the selection
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		// A null selection also fails this instanceof test, so having no selection takes this
		// error path.
		if(!(selection instanceof IStructuredSelection)) {
			EclipseAdapter.get().showError("Error rebasing", "Selection: " + selection + " no instance of IStructuredSelection");
			return null;
		}

		IStructuredSelection structedSel = (IStructuredSelection)selection;
		// Only the first selected element is used and any others are ignored; an empty selection
		// yields null, which the next check rejects.
		Object selectedTask = structedSel.getFirstElement();

		if(!(selectedTask instanceof ITask)) {
			EclipseAdapter.get().showError("Error rebasing", "Element: " + selectedTask + " is not a task.");
			return null;
		}

		ITask task = (ITask)selectedTask;

		if(!task.isActive()) {
			EclipseAdapter.get().showError("Error rebasing", "Task  is not active");

			return null;
		}

		// This check runs before any command is built, so a task in conflict never reaches the
		// commit step.
		if(JiraModelFactory.get().isTaskInConflict(task)) {
			EclipseAdapter.get().showError("Error rebasing", "You can't rebase when there are svn conflicts into your workspace.");

			return null;
		}

		// The parameter may be null if the command is invoked without it; it goes to createRebase
		// unchanged.
		String enviroment = event.getParameter("es.zalmetia.met.eclipse.plugin.commands.EnviromentParameter");

		try {
			// List order is run order: commit, remove projects, rebase, reload projects, merge
			// conflicts, then the conflict check last.
			List<ICommand> cmds = new ArrayList<ICommand>();
			cmds.add(CommandFactory.get().createCommit(task));
			cmds.add(CommandFactory.get().createRemoveTasksProjects(task));
			cmds.add(CommandFactory.get().createRebase(task, enviroment));
			cmds.add(CommandFactory.get().createLoadTaskProjects(task));						
			cmds.add(CommandFactory.get().createMergeWhenConflict(task));			
			cmds.add(CommandFactory.get().createCheckTaskConflicts(task));
			CommandRunner.get().runBlocking(cmds);
		} catch(Exception ex) {
			// A failure while building or running the commands is only logged, not shown as a
			// dialog, and execute still returns normally.
			PluginAdapter.get().error("Error rebasing task " + task, ex);
		}

		// Every path returns null.
		return null;
	}



}
