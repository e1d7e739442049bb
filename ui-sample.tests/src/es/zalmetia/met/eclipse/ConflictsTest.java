package es.zalmetia.met.eclipse;

import static es.zalmetia.met.eclipse.Fixture.jira;
import static es.zalmetia.met.eclipse.Fixture.run;
import static es.zalmetia.met.eclipse.Fixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.svn.ResolveConflictChoice;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.ConflictNode;
import es.zalmetia.met.eclipse.ui.ConflictsView;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tigris.subversion.subclipse.ui.compare.SVNLocalBranchTagCompareInput;
import org.tigris.subversion.subclipse.ui.compare.SVNLocalCompareInput;
import org.tigris.subversion.subclipse.ui.conflicts.ConflictsCompareInput;

/** MET-2, activated: its conflict branch is loaded, its branch merged in, the conflicts shown. */
public class ConflictsTest {

	ITask met2;
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@BeforeEach
	public void setUp() throws Exception {
		// Reset comes first so that activating MET-2 starts from the same state in every test; the
		// tests rely on that activation alone to fill the conflicts view.
		Fixture.reset();
		met2 = task("MET-2");
		TasksUi.getTaskActivityManager().activateTask(met2);
	}

	TableViewer viewer() {
		// findView gives null when the view is not open, which makes this throw; the cast assumes
		// the view's selection provider is its table viewer.
		return (TableViewer) page.findView(ConflictsView.VIEW_ID).getSite().getSelectionProvider();
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem item : viewer().getTable().getItems()) {
			// Column 0 holds the resource path and column 1 the conflict kind, giving rows such as
			// "README.txt Tree".
			rows.add(item.getText(0) + " " + item.getText(1));
		}
		// Natural order puts the uppercase names first, so NOTES.txt and README.txt sort before
		// src/main/java/App.java whatever order the table shows them in.
		rows.sort(null);
		return rows;
	}

	ConflictNode node(String resource) {
		for (TableItem item : viewer().getTable().getItems()) {
			// Matches on the end of the path, so "App.java" finds "src/main/java/App.java"; the
			// first match wins, and null comes back when no row matches.
			if (item.getText(0).endsWith(resource)) {
				return (ConflictNode) item.getData();
			}
		}
		return null;
	}

	static String appJava() throws Exception {
		// Read after each resolve to see which side's greeting line the file now holds.
		return SvnTest.read(SvnTest.project("app-core"), "src/main/java/App.java");
	}

	@Test
	public void mergedConflictsAreListed() {
		// App.java was changed on both branches, which gives a File conflict. README.txt was
		// changed on MET-2 and deleted on tst, and NOTES.txt was added on both, which gives Tree
		// conflicts.
		assertEquals(List.of("NOTES.txt Tree", "README.txt Tree", "src/main/java/App.java File"), rows());
		assertTrue(node("README.txt").getDescription().contains("upon merge"));
		assertTrue(jira.issue("MET-2").active);
	}

	@Test
	public void resolveChoicesThenCheckEndsTheConflict() throws Exception {
		ConflictNode file = node("App.java"), tree = node("README.txt");
		CommandFactory commands = CommandFactory.get();
		// LOCAL leaves the conflict markers in App.java, yet that conflict ends, so the adapter
		// then counts two of the three.
		run(commands.createResolveConflict(file, ResolveConflictChoice.LOCAL));
		assertTrue(appJava().contains("<<<<<<<"));
		assertEquals(2, SVNAdapterFactory.get().conflicts(met2, new NullProgressMonitor()).size());
		// Further choices on the same node still rewrite the file: KEEP_ENVIRONMENT gives tst's
		// "Hello all" and KEEP_FUNCTIONAL gives MET-2's "Hi"; BOTH is only checked to keep "Hi".
		run(commands.createResolveConflict(file, ResolveConflictChoice.KEEP_ENVIRONMENT));
		assertTrue(appJava().contains("\"Hello all\""));
		run(commands.createResolveConflict(file, ResolveConflictChoice.KEEP_FUNCTIONAL));
		assertTrue(appJava().contains("\"Hi\""));
		run(commands.createResolveConflict(file, ResolveConflictChoice.BOTH));
		assertTrue(appJava().contains("\"Hi\""));
		// KEEP_FUNCTIONAL on the tree conflict brings back MET-2's text of the README.txt that tst
		// deleted.
		run(commands.createResolveConflict(tree, ResolveConflictChoice.KEEP_FUNCTIONAL));
		assertEquals("The core of MET-2\n", SvnTest.read(SvnTest.project("app-core"), "README.txt"));
		// NOTES.txt was added on both branches; KEEP_ENVIRONMENT keeps tst's text.
		run(commands.createResolveConflict(node("NOTES.txt"), ResolveConflictChoice.KEEP_ENVIRONMENT));
		assertEquals("Notes of tst\n", SvnTest.read(SvnTest.project("app-core"), "NOTES.txt"));

		run(commands.createCheckTaskConflicts(met2));
		assertEquals(List.of(), rows());
		assertFalse(JiraModelFactory.get().isTaskInConflict(met2));
		assertEquals(jira.issue("MET-2").conflictBranch, jira.issue("MET-2").branches.get(0));
		assertTrue(MylynTest.lastLog().startsWith("Auto Commit. issue MET-2"));
	}

	/** The enabled entries of the context menu on the row of the node, after selecting it; clicks one if given. */
	List<String> menu(ConflictNode node, String click) {
		// The node is selected first because the menu's enabled entries are expected to differ
		// from node to node.
		viewer().setSelection(new StructuredSelection(node));
		Menu menu = viewer().getTable().getMenu();
		// Sending SWT.Show by hand stands in for opening the menu, so any listeners that set up or
		// enable items run before the items are read.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> enabled = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			if (item.isEnabled()) {
				enabled.add(item.getText());
			}
			// The named item gets its Selection event after its enabled state has been recorded,
			// and whether or not it is enabled.
			if (item.getText().equals(click)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		// Hide is sent to pair the Show above, as a closing menu would.
		menu.notifyListeners(SWT.Hide, new Event());
		return enabled;
	}

	@Test
	public void contextMenuRulesAndResolve() throws Exception {
		String local = "Resolve conflict with local changes", mine = "Resolve the conflict by using my version";
		// Expected for App.java and NOTES.txt; for README.txt, which tst deleted, the
		// environment-version entry stays disabled.
		List<String> three = List.of(local, mine, "Resolve the conflict by using environment branch file version");
		assertEquals(three, menu(node("App.java"), null));
		assertEquals(three, menu(node("NOTES.txt"), null));
		// Clicking "my version" on README.txt resolves it, so its row leaves the view.
		assertEquals(List.of(local, mine), menu(node("README.txt"), mine));
		assertEquals(List.of("NOTES.txt Tree", "src/main/java/App.java File"), rows());
	}

	static void collect(Control control, List<StyledText> texts) {
		// Walks the widget tree depth-first to gather every StyledText, including the text panes
		// of the compare editor.
		if (control instanceof StyledText text) {
			texts.add(text);
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				collect(child, texts);
			}
		}
	}

	void doubleClick(ConflictNode node) {
		viewer().setSelection(new StructuredSelection(node));
		Event event = new Event();
		// The event carries the selected row as its item, and SWT.DefaultSelection is the event
		// SWT sends for a double-click on a table row.
		event.item = viewer().getTable().getSelection()[0];
		viewer().getTable().notifyListeners(SWT.DefaultSelection, event);
	}

	@Test
	public void doubleClickOpensCompareOrRemoteFile() throws Exception {
		doubleClick(node("App.java"));
		// A File conflict opens the three-way conflicts compare.
		assertTrue(page.getActiveEditor().getEditorInput() instanceof ConflictsCompareInput);
		List<StyledText> texts = new ArrayList<>();
		collect(page.getActiveEditor().getSite().getShell(), texts);
		// ConflictsCompareInput makes only the left "Mine" pane editable, and its saveChanges
		// writes that side into the conflicted file, so the save below lands in App.java.
		texts.stream().filter(StyledText::getEditable).findFirst().get().setText("merged\n");
		assertTrue(page.getActiveEditor().isDirty());
		page.saveEditor(page.getActiveEditor(), false);
		assertEquals("merged\n", appJava());
		// README.txt opens an editor checked only by its input's name, not a compare.
		doubleClick(node("README.txt"));
		assertEquals("README.txt", page.getActiveEditor().getEditorInput().getName());
		// a file of a type without an editor of its own opens too
		EclipseAdapter.get().openEditor(SvnTest.project("app-core").getFile("src/main/java/App.java"));
		assertEquals("App.java", page.getActiveEditor().getEditorInput().getName());
		// NOTES.txt, added on both branches, opens a two-way compare of the working copy against
		// the repository.
		doubleClick(node("NOTES.txt"));
		assertTrue(page.getActiveEditor().getEditorInput() instanceof SVNLocalCompareInput);
		SVNAdapterFactory.get().compare(met2, Fixture.repo + "/branches/tst", new NullProgressMonitor());
		assertTrue(page.getActiveEditor().getEditorInput() instanceof SVNLocalBranchTagCompareInput);
		// Passing false closes the editors without saving, discarding any edits still open.
		page.closeAllEditors(false);
	}
}
