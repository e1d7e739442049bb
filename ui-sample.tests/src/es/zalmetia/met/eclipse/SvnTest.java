/*
 * Checks the SVN side of the plug-in on the sample repository once MET-1's projects are loaded. It
 * covers checkout and import, the free name used when a project is renamed to save changes,
 * cleanup after a failed checkout, the commit and its ignore rules, the status handler's patterns,
 * the custom compare editor and project removal. The static helpers give project handles, file
 * contents read from disk and the repository itself, and other test classes use them too.
 */
package es.zalmetia.met.eclipse;

import static es.zalmetia.met.eclipse.Fixture.run;
import static es.zalmetia.met.eclipse.Fixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.svn.StatusHandler;
import es.zalmetia.met.eclipse.svn.operation.CustomCompareOperation;
import es.zalmetia.met.eclipse.svn.operation.CustomCompareOperation.CompareItem;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnTest {

	static CommandFactory commands = CommandFactory.get();
	ITask met1;

	@BeforeEach
	public void setUp() throws Exception {
		Fixture.reset();
		met1 = task("MET-1");
		// Every test starts with app-core and app-web checked out from branches/MET-1 and
		// imported.
		run(commands.createLoadTaskProjects(met1));
	}

	static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static String read(IProject project, String path) throws Exception {
		// Reads through the file system, so the workspace does not need a refresh first.
		return Files.readString(project.getFile(path).getLocation().toFile().toPath());
	}

	static SVNRepository repository() throws Exception {
		return SVNRepositoryFactory.create(SVNURL.parseURIEncoded(Fixture.repo));
	}

	@Test
	public void loadTaskProjectsChecksOutAndImports() throws Exception {
		for (String name : List.of("app-core", "app-web")) {
			assertTrue(project(name).isOpen());
			assertTrue(project(name).getFile("pom.xml").exists());
			// Each project remembers the branch URL it was checked out from.
			assertEquals(Fixture.repo + "/branches/MET-1/" + name,
					SVNAdapterFactory.get().getProjectBranch(project(name)));
		}
		assertTrue(SVNAdapterFactory.get().doInfo(Fixture.repo + "/branches/MET-1/app-core").isFolder());
		assertFalse(SVNAdapterFactory.get().doInfo(Fixture.repo + "/branches/MET-1/app-core/pom.xml").isFolder());
		// a project saved by renaming gets a free name, past twenty earlier copies
		for (int copy = -1; copy < 20; copy++) {
			project("MET-1_app-core" + (copy < 0 ? "" : copy)).create(null);
		}
		EclipseAdapter.get().renameProjectsToSaveChanges("MET-1", List.of("app-core"), null);
		assertTrue(project("MET-1_app-core20").getFile("pom.xml").exists());
		// a checkout that fails midway leaves no folder behind
		SVNURL pom = SVNURL.parseURIEncoded(Fixture.repo + "/branches/MET-1/app-web/pom.xml");
		SVNClientManager.newInstance().getCopyClient().doCopy(
				new SVNCopySource[] { new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, pom) },
				pom.removePathTail().appendPath("x".repeat(300), false), false, false, true, "Too long a name", null);
		File web = project("app-web").getLocation().toFile();
		project("app-web").delete(true, true, null);
		// The failed checkout returns null and removes the folder it had started.
		assertNull(SVNAdapterFactory.get().checkout(Fixture.repo + "/branches/MET-1", "app-web",
				new NullProgressMonitor()));
		assertFalse(web.exists());
	}

	@Test
	public void commitTaskAddsNewFilesButIgnoredOnes() throws Exception {
		File core = project("app-core").getLocation().toFile();
		// One source file, one file under target and one class file; only the first should reach
		// the repository.
		for (String path : List.of("src/main/java/New.java", "target/Gen.java", "Foo.class")) {
			new File(core, path).getParentFile().mkdirs();
			Files.writeString(new File(core, path).toPath(), "new\n");
		}
		Files.writeString(new File(core, "README.txt").toPath(), "changed\n");
		// The refresh lets the workspace see files that were written outside it before the commit
		// runs.
		project("app-core").refreshLocal(IResource.DEPTH_INFINITE, null);
		run(commands.createCommit(met1));
		SVNRepository repository = repository();
		long head = repository.getLatestRevision();
		assertEquals("Auto Commit. issue MET-1 Show the user name",
				repository.getRevisionPropertyValue(head, SVNRevisionProperty.LOG).getString());
		String base = "branches/MET-1/app-core/";
		// checkPath gives NONE for paths absent at head, so the ignored target folder and class
		// file were not added.
		assertEquals(SVNNodeKind.FILE, repository.checkPath(base + "src/main/java/New.java", head));
		assertEquals(SVNNodeKind.NONE, repository.checkPath(base + "target", head));
		assertEquals(SVNNodeKind.NONE, repository.checkPath(base + "Foo.class", head));
		ByteArrayOutputStream readme = new ByteArrayOutputStream();
		repository.getFile(base + "README.txt", head, null, readme);
		assertEquals("changed\n", readme.toString());
	}

	@Test
	public void statusHandlerIgnoreRules() throws Exception {
		File wc = project("app-web").getLocation().toFile();
		// The patterns mix plain names, wildcards and one full relative path, so src/main/x.xml is
		// ignored while src/main/y.xml beside it is not.
		StatusHandler handler = new StatusHandler(wc, false,
				List.of(".project", "target", "*.class", "*.merge-left.r*", "*/WEB-INF/classes/*", "src/main/x.xml"));
		for (String path : List.of("a.txt", "src/main/webapp/WEB-INF/classes/A.txt", "src/main/webapp/WEB-INF/b.txt",
				"B.class", "x.java.merge-left.r3", "target", "src/main/x.xml", "src/main/y.xml")) {
			new File(wc, path).getParentFile().mkdirs();
			Files.writeString(new File(wc, path).toPath(), "new\n");
		}
		SVNClientManager.newInstance().getStatusClient().doStatus(wc, SVNRevision.HEAD,
				org.tmatesoft.svn.core.SVNDepth.INFINITY, false, false, false, false, handler, null);
		// Paths are made relative to the working copy and sorted, so the check does not depend on
		// the order of status events.
		List<String> added = handler.getFilesToAdd().stream().map(f -> wc.toPath().relativize(f.toPath()).toString())
				.sorted().toList();
		// The WEB-INF folder is listed once, as a whole; A.txt under its classes folder, B.class,
		// the merge-left file, target and x.xml are left out.
		assertEquals(List.of("a.txt", "src/main/webapp/WEB-INF", "src/main/y.xml"), added);
	}

	@Test
	public void customCompareShowsTheBranchFileAndSavesTheLocalOne() throws Exception {
		File modified = new File(project("app-core").getLocation().toFile(), "modified.txt");
		Files.writeString(modified.toPath(), "on the branch\n");
		project("app-core").refreshLocal(IResource.DEPTH_INFINITE, null);
		// The committed text becomes the branch side of the comparison, and then the local file is
		// changed.
		run(commands.createCommit(met1));
		Files.writeString(modified.toPath(), "local\n");
		project("app-core").refreshLocal(IResource.DEPTH_INFINITE, null);
		new CustomCompareOperation(met1, Fixture.repo + "/branches/MET-1", new NullProgressMonitor()).run();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = page.getActiveEditor();
		assertEquals("on the branch\n", ((CompareItem) fileNode(editor).getRight()).getString());
		((CompareEditorInput) editor.getEditorInput()).getNavigator().selectChange(true); // next difference
		List<StyledText> texts = new ArrayList<>();
		ConflictsTest.collect(editor.getSite().getShell(), texts);
		// The first editable text is the one whose save writes the local file.
		texts.stream().filter(StyledText::getEditable).findFirst().get().setText("merged\n");
		page.saveEditor(editor, false);
		// Drains pending UI events so the save has reached the file before it is read.
		while (Display.getCurrent().readAndDispatch()) {
		}
		assertEquals("merged\n", read(project("app-core"), "modified.txt"));
		assertEquals("modified.txt", fileNode(editor).getName());
		page.closeAllEditors(false);
	}

	/** The file of the custom comparison open in the editor. */
	static DiffNode fileNode(IEditorPart editor) {
		// Takes the first child of the first child of the compare result, so it expects a single
		// container that holds the file.
		IDiffContainer container = (IDiffContainer) ((CompareEditorInput) editor.getEditorInput()).getCompareResult();
		return (DiffNode) ((IDiffContainer) container.getChildren()[0]).getChildren()[0];
	}

	@Test
	public void removeTaskProjectsDeletesThemAndTheirFolders() throws Exception {
		File core = project("app-core").getLocation().toFile();
		// The project folders on disk are removed as well, not just the workspace entries.
		run(commands.createRemoveTasksProjects(met1));
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
		assertFalse(core.exists());
	}
}
