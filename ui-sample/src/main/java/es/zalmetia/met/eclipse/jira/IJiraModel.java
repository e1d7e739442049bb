package es.zalmetia.met.eclipse.jira;

import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.Item;

import java.util.List;

import org.eclipse.mylyn.tasks.core.ITask;

/** Jira interactions interface */
public interface IJiraModel {
 	/** active a task to be worked on */
	public void setActiveTask(ITask task, boolean isActive);

 	/** set branch name to a task */
	public void setUserBranch(ITask task, String newBranch) throws CommandException;

 	/** get user branch name of a task */
	public String getUserTaskBranch(ITask task);
 	/** get branch name to a task */
	public String getActiveTaskBranch(ITask task);

	/** get the project of the task */
	public List<String> getTaskProjects(ITask task);

	/** get webservice base url */
	public String getJiraRestBaseUrl(ITask task);

	/** Check if the task can be worked on */
	public boolean canTaskWork(ITask task);

	/** get the jenkins rebase url */
	public String getJenkinsRebaseUrl(ITask task);

	/** get the environment code of the task */
	public String getActiveTaskEnvCode(ITask task);

	/** get the rebasable environment codes */
	public String getActiveTaskRebasableEnvCodes(ITask task);

	/** verify whether the task has a branch conflict or not */
    public boolean isTaskInConflict(ITask task);

	/** get the branch where to resolve conflicts **/
    public String getEnvBranchWhenConflict(ITask task);

	/** find the subtasks keys in the task of the same parent */
	public List<Item> getSubtaskBrothersKeys(ITask task);
}
