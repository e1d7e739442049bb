/*
 * Subtask 0 starts the Jenkins rebase job and keeps the returned job id. Subtask 1 waits on that
 * id, so the two must run in that order on the same instance. init decides whether anything runs:
 * with no active task branch, the command has zero subtasks and runSubtask returns at once.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jenkins.JenkinsAdapterFactory;
import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

/**
 * Rebase task and projects through a Jenkins rebase job, then wait for its
 * result.
 */
public class Rebase extends BaseTaskCommand {

	private ITask task;
	private boolean cancelled;
	private Object jobId;
	private String environment;


	public Rebase(ITask task) {
		// The environment is null with this constructor and is passed to the job that way.
		this(task, null);
	}
	
	/**
	 * @param environment environment passed to the Jenkins rebase job.
	 */
	public Rebase(ITask task, String environment) {
		this.task = task;
		this.environment = environment;
		this.cancelled = false;
		this.jobId = null;
	}

	@Override
	public String getProgressMessage() {
		return "Rebasing task " + task;
	}

	@Override
	public void clean() {
	}

	@Override
	public void restore() {
	}

	@Override
	public void init(IProgressMonitor monitor) {
		if (this.getActiveTaskBranch(task) == null) {
			this.cancelled = true;
		} else {
			this.cancelled = false;
		}
	}

	@Override
	public int getTotalSubtasks() {
		int total = 0;
		if (!cancelled) {
			total = 2;
		}
		return total;
	}

	@Override
	public String getSubtaskName(int num) {
		if (!cancelled) {
			switch (num) {
			case 0:
				return "Calling jenkins job";
			case 1:
				return "Waiting for jenkins job";
			default:
				break;
			}
		}
		return null;
	}

	@Override
	public void runSubtask(int num, IProgressMonitor monitor)
			throws CommandException {
		if (cancelled) return ;
		try {
			switch (num) {
			case 0:
				jobId = callJenkinsJobRebase();
				break;
			case 1:
				waitForJenkinsJobRebase(monitor);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Every exception, a CommandException included, is wrapped again here.
			throw new CommandException(ex);
		}
	}

	
	String getJenkinsRebaseJobUrl(ITask task) {
		return JiraModelFactory.get().getJenkinsRebaseUrl(task);
	}
	
	String getJiraNotifierUrl() {
		return JiraModelFactory.get().getJiraRestBaseUrl(task);
	}
	
	Object callJenkinsJobRebase() {
		// The job gets the rebase URL, the Jira REST base URL as notifier, the task key, the
		// active branch, the environment and the task projects.
		return JenkinsAdapterFactory.get().runRebaseJob(
				this.getJenkinsRebaseJobUrl(this.task),
				this.getJiraNotifierUrl(), task.getTaskKey(), getActiveTaskBranch(task), 
				environment, getTaskProjects(task));
	}

	void waitForJenkinsJobRebase(IProgressMonitor monitor) {
		String result = JenkinsAdapterFactory.get().waitForRebaseJob(
				this.getJenkinsRebaseJobUrl(this.task), this.jobId);
		// Progress advances whether or not the job failed.
		monitor.worked(1);
		if (isJobInError(result)) {
			monitor.setCanceled(true);
			EclipseAdapter.get().showError("Error rebasing.",
					"Please check log.");
		}
	}

	private boolean isJobInError(String result) {
		// Only "success" or "unstable", in any letter case, count as success. A null result or any
		// other status cancels the monitor and shows an error.
		if (result == null) return true;
		if (!result.equalsIgnoreCase("success")
				&& !result.equalsIgnoreCase("unstable")) {
			return true;
		}
		return false;
	}
}
