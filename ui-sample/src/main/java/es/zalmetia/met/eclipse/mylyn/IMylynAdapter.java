package es.zalmetia.met.eclipse.mylyn;

import org.eclipse.mylyn.tasks.core.ITask;

/** Mylyn interactions interface */
public interface IMylynAdapter {

	/** the task active in Mylyn, or null */
	ITask getActiveTask();

	/** run the task commands when a task is activated or deactivated */
	void startTaskActivationListeners();

	void stopTaskActivationListeners();
}
