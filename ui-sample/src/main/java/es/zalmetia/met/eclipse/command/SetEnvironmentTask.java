/*
 * Marks the active environment by keeping marker files named "." plus an environment code in the
 * workspace root folder. Of the five codes checked, the one equal to envTask, ignoring case, gets
 * its file created and the others are deleted. envTask defaults to "tst", and init replaces it
 * with the active task's environment code when that is non-blank, so init must run before
 * runSubtask for the task's code to apply.
 */
package es.zalmetia.met.eclipse.command;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.BaseTaskCommand;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;

public class SetEnvironmentTask extends BaseTaskCommand {

	private ITask task;
	private String envTask;

	public SetEnvironmentTask(ITask task) {
		this.task = task;
		this.envTask = "tst";
	}

	@Override
	public String getProgressMessage() {
		return "Setting environment";
	}

	@Override
	public int getTotalSubtasks() {
		return 1;
	}

	@Override
	public String getSubtaskName(int num) {
		return "Setting env file into workspace";
	}

	@Override
	public void runSubtask(int num, IProgressMonitor monitor) throws CommandException {
		// Each check has its own try so one failure does not skip the rest; only the last
		// exception is kept and rethrown. With envTask "USU", ".usu" is created and the other four
		// are removed.
		Exception ex = null;
		try {
			checkEnvFile("tst");
		} catch (Exception e) {
			ex = e;
		}
		try {
			checkEnvFile("usu");
		} catch (Exception e) {
			ex = e;
		}
		try {
			checkEnvFile("pro");
		} catch (Exception e) {
			ex = e;
		}
		try {
			checkEnvFile("tag-usu");
		} catch (Exception e) {
			ex = e;
		}
		try {
			checkEnvFile("tag-pro");
		} catch (Exception e) {
			ex = e;
		}
		if (ex != null) {
			throw new CommandException("Error running subtask " + num + " into " + this, ex);
		}
	}

	protected void checkEnvFile(String env) throws IOException {
		if (env == null) {
			return;
		}
		boolean mustBeExistent = false;
		IContainer root = EclipseAdapter.get().getWorkspaceRoot();
		File envFile = new File(root.getLocation().toFile(), "." + env);
		mustBeExistent = env.equalsIgnoreCase(envTask);
		assertFileExists(envFile, mustBeExistent);
	}

	/**
	 * Creates the file if it must exist and is missing, and deletes it if it must not exist; a
	 * null file is ignored.
	 */
	protected void assertFileExists(File file, boolean mustBeExistent) throws IOException {
		if (file == null) {
			return;
		}
		if (mustBeExistent) {
			if (!file.exists()) {
				file.createNewFile();
			}
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void restore() {
	}

	@Override
	public void clean() {
	}

	@Override
	public void init(IProgressMonitor monitor) {
		// El entorno de la tarea activa sustituye al entorno por defecto
		if (this.task != null) {
			String envCode = JiraModelFactory.get().getActiveTaskEnvCode(this.task);
			if (envCode != null && !"".equals(envCode.trim())) {
				this.envTask = envCode;
			}
		}
	}

}
