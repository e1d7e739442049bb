/*
 * Runs the rebase command in two ways: from the Mylyn task list's context menu, and through the
 * handler service with a menu selection. It checks the build requested from the Jenkins stub and
 * the projects left in the workspace. A failed build, a selection that is not the active task, and
 * a task in conflict are covered.
 */
package es.zalmetia.met.eclipse;

import static es.zalmetia.met.eclipse.Fixture.jenkins;
import static es.zalmetia.met.eclipse.Fixture.jira;
import static es.zalmetia.met.eclipse.Fixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class RebaseTest {

	ITask met1;

	@BeforeEach
	public void setUp() throws Exception {
		Fixture.reset();
		// A fresh MET-1 task for each test, made after the reset reloads the stubs.
		met1 = task("MET-1");
	}

	@Test
	public void rebaseFromTaskListMenu() throws Exception {
		System.setProperty("mylyn.tasks", jira.getUrl() + "browse/MET-1 Show the user name");
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("org.eclipse.mylyn.tasks.ui.views.tasks");
		Table table = ((TableViewer) view.getSite().getSelectionProvider()).getTable();
		// The first row of the task list is selected through its viewer, so the context menu acts
		// on it.
		view.getSite().getSelectionProvider().setSelection(new StructuredSelection(table.getItem(0).getData()));
		click(table.getMenu(), "Activate");
		// The menu label carries the environment, and the build below records it in lower case as
		// tst.
		click(table.getMenu(), "Rebase task (TST)");

		// The stub keeps one parameter map per build, keyed by job path; exactly one rebase build
		// must be requested.
		List<Map<String, String>> builds = jenkins.jobs.get("/job/rebase/");
		assertEquals(1, builds.size());
		assertEquals("MET-1", builds.get(0).get("issue.key"));
		assertEquals(Fixture.repo + "/branches/MET-1", builds.get(0).get("issue.branch"));
		assertEquals("app-core,app-web", builds.get(0).get("project.list"));
		assertEquals("tst", builds.get(0).get("environment"));
		assertEquals(jira.getUrl() + "rest/met-jira/latest/met-jira", builds.get(0).get("jira.url.plugin.notifier"));
		assertTrue(SvnTest.project("app-core").isOpen() && SvnTest.project("app-web").isOpen());
	}

	void click(Menu menu, String label) {
		// Show is sent first so menu contributions fill the items before they are searched, and
		// Hide is sent afterwards to end the cycle.
		menu.notifyListeners(SWT.Show, null);
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(label)) {
				item.notifyListeners(SWT.Selection, null);
			}
		}
		menu.notifyListeners(SWT.Hide, null);
	}

	void rebase(Object selected) throws Exception {
		ParameterizedCommand command = PlatformUI.getWorkbench().getService(ICommandService.class).deserialize(
				"es.zalmetia.met.eclipse.plugin.commands.RebaseTask(es.zalmetia.met.eclipse.plugin.commands.EnviromentParameter=PRO)");
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IEvaluationContext context = handlers.createContextSnapshot(false);
		// The selection goes in as the active menu selection, the variable a context-menu handler
		// reads.
		context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(selected));
		handlers.executeCommandInContext(command, null, context);
	}

	@Test
	public void failedBuildStopsTheCommandsAfterIt() throws Exception {
		TasksUi.getTaskActivityManager().activateTask(met1);
		jenkins.nextResult = "FAILURE";
		rebase(met1);
		// The build is still requested with environment pro, and the workspace is left with no
		// projects.
		assertEquals("pro", jenkins.jobs.get("/job/rebase/").get(0).get("environment"));
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
	}

	@Test
	public void refusesNoTaskInactiveTaskAndTaskInConflict() throws Exception {
		TasksUi.getTaskActivityManager().activateTask(met1);
		// None of these three selections may start a build: a plain string, an inactive task, and
		// the active task once it has a conflict branch.
		rebase("not a task");
		rebase(task("MET-2"));
		jira.issue("MET-1").conflictBranch = Fixture.repo + "/branches/tst";
		rebase(met1);
		assertEquals(null, jenkins.jobs.get("/job/rebase/"));
		// The two projects loaded on activation stay.
		assertEquals(2, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
	}
}
