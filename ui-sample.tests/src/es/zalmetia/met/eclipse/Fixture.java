/*
 * Resets shared test state: the Jira and Jenkins stubs are built once and kept in static fields.
 * Each reset then deactivates any active Mylyn task, deletes every workspace project, builds a
 * fresh sample repository and reloads the stubs from it. task and run give tests Mylyn tasks that
 * point at the Jira stub, and run plug-in commands to completion.
 */
package es.zalmetia.met.eclipse;

import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.ICommand;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import met.stubs.JenkinsStub;
import met.stubs.JiraStub;
import met.stubs.SampleData;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;

/** The stand-ins with fresh sample data, an empty workspace, and the commands run as the plug-in runs them. */
public class Fixture {

	public static JiraStub jira;
	public static JenkinsStub jenkins;
	public static String repo;

	public static void reset() throws Exception {
		// Error dialogs go into automated mode, so a failing command cannot block a test on a
		// modal dialog.
		ErrorDialog.AUTOMATED_MODE = true;
		if (jira == null) {
			jira = new JiraStub(0);
			jenkins = new JenkinsStub(0);
		}
		ITask active = TasksUi.getTaskActivityManager().getActiveTask();
		if (active != null) {
			TasksUi.getTaskActivityManager().deactivateTask(active);
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, true, null);
		}
		// a "+" in the repository path: the branch URLs hold a regular expression metacharacter
		File dir = Files.createTempDirectory("met+").toFile();
		repo = SampleData.createRepository(dir);
		// Clearing before the load leaves only the new sample issues and no builds recorded by
		// earlier tests.
		jira.issues.clear();
		jenkins.jobs.clear();
		jenkins.nextResult = "SUCCESS";
		jira.load(SampleData.issues(repo, jenkins.getUrl()));
	}

	public static ITask task(String key) {
		return TasksUi.createTask(jira.getUrl() + "browse/" + key, jira.issue(key).name);
	}

	public static void run(ICommand... commands) throws Exception {
		CommandRunner.get().runBlocking(Arrays.asList(commands));
	}
}
