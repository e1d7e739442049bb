/*
 * Single-subtask command that sets a Mylyn task active or inactive through JiraModelFactory; its
 * init, restore and clean hooks do nothing.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

public class SetTaskActive extends BaseTaskCommand {

	private ITask task;
	private boolean active = false;

	public SetTaskActive(ITask task, boolean active) {
		this.task = task;
		this.active = active;
	}

	@Override
	public String getProgressMessage() {
		return "Setting task status";
	}

	@Override
	public int getTotalSubtasks() {
		return 1;
	}

	@Override
	public String getSubtaskName(int num) {
		// The name carries the flag, e.g. "Setting task active=true".
		return "Setting task active=" + active;
	}

	@Override
	public void runSubtask(int num, IProgressMonitor monitor) throws CommandException {
		// Passes the task and flag given to the constructor unchanged to the Jira model.
		JiraModelFactory.get().setActiveTask(this.task, this.active);
	}

	@Override
	public void restore() {
	}

	@Override
	public void clean() {
	}

	@Override
	public void init(IProgressMonitor monitor) {
	}

}
