/*
 * Drives Mylyn task activation, deactivation and workbench shutdown against the stubs and the
 * sample SVN repository. It checks the stub's active flag, the workspace projects, the environment
 * file at the workspace root and the last commit message. lastLog reads that message straight from
 * the repository.
 */
package es.zalmetia.met.eclipse;

import static es.zalmetia.met.eclipse.Fixture.jira;
import static es.zalmetia.met.eclipse.Fixture.run;
import static es.zalmetia.met.eclipse.Fixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class MylynTest {

	/**
	 * Workspace root folder on disk, where environment files such as .tst are written.
	 */
	File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

	@BeforeEach
	public void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	public void activationLoadsTaskAndDeactivationCommitsAndRemovesIt() throws Exception {
		ITask met1 = task("MET-1");
		// Activation marks the issue active in the stub, writes the .tst file and opens the task's
		// projects.
		TasksUi.getTaskActivityManager().activateTask(met1);
		assertTrue(jira.issue("MET-1").active);
		assertTrue(new File(root, ".tst").exists());
		assertTrue(SvnTest.project("app-core").isOpen() && SvnTest.project("app-web").isOpen());

		Files.writeString(new File(SvnTest.project("app-core").getLocation().toFile(), "README.txt").toPath(), "MET-1\n");
		// Deactivation commits the local change, clears the active flag and removes every project.
		TasksUi.getTaskActivityManager().deactivateTask(met1);
		assertFalse(jira.issue("MET-1").active);
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
		assertEquals("Auto Commit. issue MET-1 Show the user name", lastLog());

		// a commit that fails (out of date) keeps the changes in the project renamed with the task's prefix
		TasksUi.getTaskActivityManager().activateTask(met1);
		// A second working copy of the same branch commits first, so the workspace copy is out of
		// date when deactivation tries to commit.
		File other = Files.createTempDirectory("other").toFile();
		SVNClientManager svn = SVNClientManager.newInstance();
		svn.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(Fixture.repo + "/branches/MET-1/app-core"), other,
				SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		Files.writeString(new File(other, "README.txt").toPath(), "theirs\n");
		svn.getCommitClient().doCommit(new File[] { other }, false, "theirs", null, null, false, false, SVNDepth.INFINITY);
		Files.writeString(new File(SvnTest.project("app-core").getLocation().toFile(), "README.txt").toPath(), "mine\n");
		TasksUi.getTaskActivityManager().deactivateTask(met1);
		assertEquals("mine\n", SvnTest.read(SvnTest.project("MET-1_app-core"), "README.txt"));
	}

	@Test
	public void shutdownCommitsAndDeactivatesActiveTask() throws Exception {
		TasksUi.getTaskActivityManager().activateTask(task("MET-1"));
		Files.writeString(new File(SvnTest.project("app-web").getLocation().toFile(), "pom.xml").toPath(), "<x/>\n");
		// preShutdown returns true to let the workbench close, after it has committed and
		// deactivated the task.
		assertTrue(EclipseAdapter.get().getWorkbenchListener().preShutdown(PlatformUI.getWorkbench(), false));
		assertFalse(jira.issue("MET-1").active);
		assertEquals("Auto Commit. issue MET-1 Show the user name", lastLog());
	}

	@Test
	public void onlyTheTaskEnvironmentFileStays() throws Exception {
		// Files for other environments, a tag one among them, exist beforehand; afterwards only
		// MET-2's .usu may remain.
		for (String env : List.of("tst", "pro", "tag-usu")) {
			new File(root, "." + env).createNewFile();
		}
		run(CommandFactory.get().createSetEnvironment(task("MET-2")));
		List<String> envFiles = new ArrayList<>();
		// The names checked include some that were never created, so any extra environment file
		// written would fail the test.
		for (String env : List.of("tst", "usu", "pro", "tag-usu", "tag-pro")) {
			if (new File(root, "." + env).exists()) {
				envFiles.add(env);
			}
		}
		assertEquals(List.of("usu"), envFiles);
	}

	/**
	 * Log message of the head revision of the sample repository.
	 */
	static String lastLog() throws Exception {
		var repository = SvnTest.repository();
		return repository.getRevisionPropertyValue(repository.getLatestRevision(), "svn:log").getString();
	}
}
