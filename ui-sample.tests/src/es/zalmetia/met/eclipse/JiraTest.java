/*
 * Checks the Jira model against the Jira stub. It covers which branch is active for a task and
 * when the task is in conflict, how the REST base URL and the task's projects are found, and how
 * subtask brothers are read and picked in the selection dialog. It also covers how the preference
 * page stores the SVN password. The dialog tests drive SWT widgets through timed events on the UI
 * thread.
 */
package es.zalmetia.met.eclipse;

import static es.zalmetia.met.eclipse.Fixture.jira;
import static es.zalmetia.met.eclipse.Fixture.task;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalmetia.met.eclipse.jira.IJiraModel;
import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.jira.JiraModelImpl;
import es.zalmetia.met.eclipse.plugin.Activator;
import es.zalmetia.met.eclipse.plugin.Item;
import es.zalmetia.met.eclipse.preferences.PreferenceConstants;
import es.zalmetia.met.eclipse.preferences.PreferencesAdapter;
import es.zalmetia.met.eclipse.ui.IssuesSelectionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class JiraTest {

	IJiraModel model = JiraModelFactory.get();

	@BeforeEach
	public void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	public void conflictAndActiveBranchRules() throws Exception {
		ITask met1 = task("MET-1"), met2 = task("MET-2");
		// MET-2 comes from the sample data with a conflict branch that is not among its user
		// branches, while its own branch follows the repo/branches/KEY pattern.
		String userBranch = Fixture.repo + "/branches/MET-2", conflictBranch = jira.issue("MET-2").conflictBranch;
		assertFalse(model.isTaskInConflict(met1));
		assertEquals(Fixture.repo + "/branches/MET-1", model.getActiveTaskBranch(met1));
		assertTrue(model.isTaskInConflict(met2));
		assertEquals(conflictBranch, model.getActiveTaskBranch(met2));
		assertEquals(userBranch, model.getUserTaskBranch(met2));
		// the conflict branch as a user branch ends the conflict; the new branch is the first
		jira.issue("MET-2").branches.add(conflictBranch);
		assertFalse(model.isTaskInConflict(met2));
		assertEquals(userBranch, model.getActiveTaskBranch(met2));
		// Choosing the conflict branch as the user branch makes it the active one, even though it
		// is not first in the list.
		model.setUserBranch(met2, conflictBranch);
		assertEquals(conflictBranch, model.getActiveTaskBranch(met2));
	}

	@Test
	public void restBaseFromTaskUrlOrAbsolutePreference() throws Exception {
		// Blank and whitespace-only component names are dropped from the task's projects, and the
		// rest keep their order.
		jira.issue("MET-1").components = List.of("app-core", " ", "app-web", "");
		// With no preference set, the base is the Jira URL taken from the task plus the plug-in's
		// REST path, with no trailing slash.
		assertEquals(jira.getUrl() + "rest/met-jira/latest/met-jira", model.getJiraRestBaseUrl(task("MET-1")));
		assertEquals(List.of("app-core", "app-web"), model.getTaskProjects(task("MET-1")));
		// An absolute URL in the preference wins over the task's host: the task below points at
		// the reserved .invalid domain, yet its projects still come from the stub.
		Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_JIRA_REST_BASE_URL,
				jira.getUrl() + "rest/met-jira/latest/met-jira/");
		try {
			ITask elsewhere = TasksUi.createTask("http://jira.invalid/browse/MET-1", "");
			assertEquals(List.of("app-core", "app-web"), model.getTaskProjects(elsewhere));
		} finally {
			Activator.getDefault().getPreferenceStore().setToDefault(PreferenceConstants.P_JIRA_REST_BASE_URL);
		}
	}

	@Test
	public void brothersChosenInSelectionDialog() throws Exception {
		jira.issue("MET-3").parent = "MET-0";
		List<Item> items = model.getSubtaskBrothersKeys(task("MET-1"));
		List<String> labels = new ArrayList<>();
		items.forEach(item -> labels.add(item.label));
		assertEquals(List.of("[asmith] MET-2 - Change the greeting", "MET-3"), labels);
		// the response is read as the characters it holds, whatever encoding its XML declares
		IJiraModel latin1 = new JiraModelImpl() {
			// Overriding the REST call feeds a fixed response that declares ISO-8859-1 while
			// already holding a non-ASCII character.
			protected String callJiraRestService(ITask task, String serviceName, Map<String, String> params) {
				return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><issues><issue><key>MET-4</key>"
						+ "<name>Espa\u00f1a</name></issue></issues>";
			}
		};
		assertEquals("MET-4 - Espa\u00f1a", latin1.getSubtaskBrothersKeys(task("MET-1")).get(0).label);
		// no brothers: an empty answer, and no parsing error logged
		List<IStatus> logged = new ArrayList<>();
		// Records every status logged while MET-4's brothers are fetched, so an error that is
		// logged and swallowed still fails the test.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		assertEquals(List.of(), model.getSubtaskBrothersKeys(task("MET-4")));
		Platform.removeLogListener(listener);
		assertTrue(logged.stream().noneMatch(status -> status.getSeverity() == IStatus.ERROR));

		IssuesSelectionDialog dialog = new IssuesSelectionDialog();
		// choose is armed before run because run opens the dialog and returns only once it closes;
		// the timer then picks the second row, MET-3.
		choose(1, "Aceptar");
		dialog.run(items);
		assertArrayEquals(new String[] { "MET-3" }, dialog.selectedValues);
		List<Item> withNull = new ArrayList<>(items);
		withNull.add(0, null); // not shown
		// Index 1 still selects MET-3, because the null entry gets no row.
		choose(1, "Aceptar");
		dialog.run(withNull);
		assertArrayEquals(new String[] { "MET-3" }, dialog.selectedValues);
		// Cancel leaves selectedValues null, not an empty array.
		choose(0, "Cancelar");
		dialog.run(items);
		assertNull(dialog.selectedValues);
	}

	/** Once the dialog is open: selects the item at index, then presses the button. */
	private void choose(int index, String button) {
		Display display = Display.getCurrent();
		// The timer runs on the UI thread about half a second later, once the dialog's shell is
		// active; only the shell's direct children are searched.
		display.timerExec(500, () -> {
			Shell shell = display.getActiveShell();
			for (Control control : shell.getChildren()) {
				if (control instanceof org.eclipse.swt.widgets.List list) {
					list.select(index);
					// A programmatic select fires no event, so Selection is sent by hand for the
					// dialog's listener to record the choice.
					list.notifyListeners(SWT.Selection, null);
				}
			}
			for (Control control : shell.getChildren()) {
				// The button text must match exactly, so the labels passed in follow the dialog's
				// Spanish captions.
				if (control instanceof Button b && b.getText().equals(button)) {
					b.notifyListeners(SWT.Selection, null);
				}
			}
		});
	}

	@Test
	public void preferencePageKeepsPasswordInSecureStorage() throws Exception {
		// Opens the page by its id without blocking, so the test can read and edit its widgets and
		// close it itself.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
				"es.zalmetia.met.eclipse.preferences.PreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			List<Text> texts = new ArrayList<>();
			collect(page.getControl(), texts);
			// Texts come in widget-tree order: the first shows the REST base path and is
			// read-only, and the fourth is the SVN password field.
			assertEquals("/rest/met-jira/latest/met-jira/", texts.get(0).getText());
			assertFalse(texts.get(0).getEditable());
			Text svnPwd = texts.get(3);
			assertEquals('*', svnPwd.getEchoChar());
			svnPwd.setText("s3cret");
			assertTrue(page.performOk());
		} finally {
			dialog.close();
		}
		assertEquals("s3cret", PreferencesAdapter.get().getSvnPwd());
		// The password ends up encrypted in the secure storage node, while the plain preference
		// store keeps an empty string for it.
		assertTrue(SecurePreferencesFactory.getDefault().node("metodologyrealm").isEncrypted(PreferenceConstants.P_SVN_PWD));
		assertEquals("", Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_SVN_PWD));
	}

	/**
	 * Depth-first walk that adds each Text in child order without looking inside it.
	 */
	private void collect(Control control, List<Text> texts) {
		if (control instanceof Text text) {
			texts.add(text);
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				collect(child, texts);
			}
		}
	}
}
