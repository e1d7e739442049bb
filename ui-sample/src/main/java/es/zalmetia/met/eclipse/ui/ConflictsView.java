/*
 * Shows the SVN conflicts of the active Mylyn task in a three-column table and lets the user
 * inspect and resolve them. createPartControl builds the table, a double-click handler, the
 * actions and a context menu that is rebuilt each time it opens. showConflicts appends rows. A
 * double-click opens a three-way compare for a text conflict, or an editor or remote compare for a
 * tree conflict. The resolve actions close any compare editor recorded in openEditors for the
 * node, then run a resolve command followed by a fresh conflict check for the task.
 */
package es.zalmetia.met.eclipse.ui;

import es.zalmetia.met.eclipse.mylyn.MylynAdapterFactory;
import es.zalmetia.met.eclipse.plugin.CommandException;
import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.svn.ResolveConflictChoice;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.svn.SVNNode;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.ISVNRemoteResource;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.repo.SVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.resources.RemoteFile;
import org.tigris.subversion.subclipse.core.resources.RemoteFolder;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;
import org.tigris.subversion.subclipse.ui.actions.OpenRemoteFileAction;
import org.tigris.subversion.subclipse.ui.compare.SVNLocalCompareInput;
import org.tigris.subversion.subclipse.ui.conflicts.ConflictsCompareInput;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * Represents a pane in the UI to view details of SVN conflicts.
 */
public class ConflictsView extends ViewPart {

	public static final String VIEW_ID = "es.zalmetia.met.eclipse.ui.conflictsView";
	
	/**
	 * Created in createPartControl; every other method dereferences it, so none may run before the
	 * part control exists.
	 */
	TableViewer viewer;
	Action solvedAction, refreshAction;
	Action resolveFunctionalAction;
	Action resolveEnvironmentAction;
	Action resolveBothAction;
	/**
	 * Built lazily the first time a tree conflict with a missing local file is opened, then reused
	 * for later opens.
	 */
	private OpenRemoteFileAction openAction;
	/**
	 * Compare editors opened by openCompareEditor, keyed by ConflictNode.toString(); closeEditor
	 * looks them up by the same key, and a later put for an equal key replaces the earlier editor.
	 */
	private Map<String, IEditorPart> openEditors = new HashMap<String, IEditorPart>();

	/**
	 * Create the view controls and actions.
	 * A border will surround the table.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Without SWT.MULTI the table allows one selected row, so the first element of the
		// selection is the whole selection.
		viewer = new TableViewer(parent, SWT.BORDER);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		createColumns();
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Tree conflicts go through the local/remote existence checks in openTreeConflict;
				// other conflicts get the three-way compare built from the node's working, new and
				// old files.
				ConflictNode conflictNode = getSelectedConflict();
				if (conflictNode.isTreeConflict()) {
					openTreeConflict(conflictNode);
				} else {
					openCompareEditor(conflictNode);
				}
			}
		});
		
		// Publishing the viewer as selection provider lets workbench contributions to the
		// registered context menu see the selected ConflictNode.
		this.getSite().setSelectionProvider(viewer);
		
		// create context menu and actions
		this.createActions();
		this.createContextMenu();
	}


	/**
	 * Creates the resource, conflict type and description columns.
	 */
	private void createColumns() {
		// Every label provider casts its element to ConflictNode, so only ConflictNode instances
		// may be added to the viewer.
		TableViewerColumn nameCol = new TableViewerColumn(viewer, SWT.NONE);
		nameCol.getColumn().setWidth(400);
		nameCol.getColumn().setText("Resource:");

		nameCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Shows the project-relative path when exactly one workspace resource matches,
				// otherwise node.toString(); for example a file at <workspace>/proj/src/A.java in
				// project proj shows src/A.java. A URISyntaxException is logged and leaves an
				// empty cell.
				ConflictNode node = (ConflictNode) element;
				IResource resource;
				try {
					resource = getResourceFromConflictNode(node);
					if (resource != null) {
						return resource.getProjectRelativePath().toString();
					} else {
						return element.toString();
					}
				} catch (URISyntaxException e) {
					PluginAdapter.get().error("Error when searching path from resource: ", e);
				}
				return "";
			}
		});
		
		TableViewerColumn conflictTypeCol = new TableViewerColumn(viewer, SWT.NONE);
		conflictTypeCol.getColumn().setWidth(100);
		conflictTypeCol.getColumn().setText("Conflict Type:");

		conflictTypeCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ConflictNode node = (ConflictNode) element;
				return node.getConflictType();
			}
		});

		TableViewerColumn descriptionCol = new TableViewerColumn(viewer, SWT.NONE);
		descriptionCol.getColumn().setWidth(400);
		descriptionCol.getColumn().setText("Description:");

		descriptionCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ConflictNode node = (ConflictNode) element;
				return node.getDescription();
			}
		});

	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Create actions for all menu items
	 */
	public void createActions() {
		// Each resolve action differs only in the ResolveConflictChoice it passes; LOCAL is also
		// the only choice that saves an open compare editor before resolving.
		solvedAction = new Action("Resolve conflict with local changes") {
			public void run() {
				markResolved(this, ResolveConflictChoice.LOCAL);
			}
		};
		resolveFunctionalAction = new Action("Resolve the conflict by using my version") {
			public void run() {
				markResolved(this, ResolveConflictChoice.KEEP_FUNCTIONAL);
			}
		};
		resolveEnvironmentAction = new Action("Resolve the conflict by using environment branch file version") {
			public void run() {
				markResolved(this, ResolveConflictChoice.KEEP_ENVIRONMENT);
			}
		};
		resolveBothAction = new Action("Resolve the conflict keeping both changes") {
			public void run() {
				markResolved(this, ResolveConflictChoice.BOTH);
			}
		};
		refreshAction = new Action("Refresh") {
			@Override
			public void run() {
				refreshConflicts();
			}
		};

		// adds actions to toolbar
		ImageDescriptor imageDescriptor = SVNUIPlugin.getPlugin().getImageDescriptor("elcl16/refresh.gif");
		refreshAction.setImageDescriptor(imageDescriptor);
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(refreshAction);
	}

	/**
	 * Redraws the current rows, then runs the conflict check command for the active task on the
	 * calling thread; with no active task it shows an error and runs nothing.
	 */
	private void refreshConflicts() {
		viewer.refresh();

		ITask task = MylynAdapterFactory.get().getActiveTask(); 
		if (task == null) {
			EclipseAdapter.get().showError("Error refreshing conflicts.", "No current active task!");
			return;
		}
		
		try {
			ICommand command = CommandFactory.get().createCheckTaskConflicts(task);
			CommandRunner.get().runBlocking(command);
		} catch (CommandException e) {
			PluginAdapter.get().error("Error when refreshing conflicts: ", e);
		}
	}

	/**
	 * Create and register a context menu.
	 */
	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager();
		// Emptying the menu before each show makes fillContextMenu re-add the actions and
		// recompute their enablement from the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other plugins contribute entries to the
		// "additions" group added in fillContextMenu.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Adds necessary actions in the given manager and set the state of the actions
	 * depending of the state of the selected node.
	 * @param mgr menu where we are going to add the needed actions.
	 */
	private void fillContextMenu(IMenuManager mgr) {
		mgr.add(new GroupMarker("additions"));
		mgr.add(solvedAction);
		mgr.add(resolveFunctionalAction);
		mgr.add(resolveEnvironmentAction);
		mgr.add(resolveBothAction);
		
		// All resolve actions start disabled, so with no selected row every action stays disabled.
		solvedAction.setEnabled(false);
		resolveFunctionalAction.setEnabled(false);
		resolveEnvironmentAction.setEnabled(false);
		resolveBothAction.setEnabled(false);
		ConflictNode node = getSelectedConflict();
		if (node != null) {
			// Tree conflicts: both sides missing enables only LOCAL; local missing adds the "my
			// version" choice; remote missing adds the environment choice; both present enables
			// LOCAL, my version and environment, plus keep-both only when the node is a folder.
			// Text conflicts get LOCAL, my version and environment, never keep-both.
			if (node.isTreeConflict()) {
				if (!node.localFileExists() && !node.remoteFileExists()) {
					solvedAction.setEnabled(true);
				} else {
					if (!node.localFileExists()) {
						solvedAction.setEnabled(true);
						resolveFunctionalAction.setEnabled(true);
					} else if (!node.remoteFileExists()) {
						solvedAction.setEnabled(true);
						resolveEnvironmentAction.setEnabled(true);
					} else {
						solvedAction.setEnabled(true);
						resolveFunctionalAction.setEnabled(true);
						resolveEnvironmentAction.setEnabled(true);
						if (node.isFolder()) {
							resolveBothAction.setEnabled(true);
						}
					}
				}
			} else {
				solvedAction.setEnabled(true);
				resolveFunctionalAction.setEnabled(true);
				resolveEnvironmentAction.setEnabled(true);
			}
		}
	}

	/**
	 * @return the first selected node from the table
	 */
	private ConflictNode getSelectedConflict() {
		// Returns null when nothing is selected.
		StructuredSelection selection = (StructuredSelection) viewer.getSelection();
		return (ConflictNode) selection.getFirstElement();
	}

	/**
	 * Adds the given conflicts to the table.
	 * @param conflictingNodes conflicts to show
	 */
	public void showConflicts(final List<ConflictNode> conflictingNodes) {
		// Nodes are appended one by one after the refresh; duplicates are not filtered here.
		viewer.refresh();
		for (ConflictNode node : conflictingNodes) {
			viewer.add(node);
		}
	}

	private void markResolved(IAction action, ResolveConflictChoice choice) {
		ConflictNode conflictNode = getSelectedConflict();
		// Keeping local changes saves the open compare editor first; every other choice closes it
		// without saving, dropping unsaved edits.
		if (choice==ResolveConflictChoice.LOCAL) {
			closeEditor(conflictNode, true);
		} else {
			closeEditor(conflictNode, false);
		}
		resolveConflict(conflictNode, choice);
	}

	private void closeEditor(ConflictNode conflictNode, boolean save) {
		// Does nothing when no compare editor was recorded for this node.
		IEditorPart editorPart = this.openEditors.get(conflictNode.toString());
		if (editorPart != null) {
			IWorkbenchPage page = EclipseAdapter.get().getOperationPage();
			page.closeEditor(editorPart, save);
		}
	}

	private void resolveConflict(ConflictNode conflictNode, ResolveConflictChoice choice) {
		// Both commands run as one blocking batch in order, so the conflict list is rechecked only
		// after the resolve command has run; any exception is logged together with the command
		// list.
		List<ICommand> commands = new ArrayList<ICommand> ();
		commands.add(CommandFactory.get().createResolveConflict(conflictNode, choice));
		commands.add(CommandFactory.get().createCheckTaskConflicts(MylynAdapterFactory.get().getActiveTask()));
		try {
			CommandRunner.get().runBlocking(commands);
		} catch (Exception e) {
			PluginAdapter.get().error("Error when running blocking commands: " + commands, e);
		}
	}

	private void openCompareEditor(final ConflictNode conflictNode) {
		String absolutePath = conflictNode.getAbsolutePath();
		String conflictWrkPath = conflictNode.getConflictWrkPath();
		String conflictNewPath = conflictNode.getConflictNewPath();
		String conflictOldPath = conflictNode.getConflictOldPath();
		// All four paths are required; if any is null the compare is skipped with an info log.
		if (absolutePath != null && conflictWrkPath != null && conflictNewPath != null && conflictOldPath != null) {

			final ConflictsCompareInput conflictsCompareInput = 
					new ConflictsCompareInput(new CompareConfiguration());
			
			IFile destination = null;
			IFile mine = null;
			IFile theirs = null;
			IFile ancestor = null;
			IPath filePath;
			
			
			// getFileForLocation yields null for a location outside the workspace, which the check
			// below turns into an error dialog.
			filePath = new Path(absolutePath);
			destination = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);

			filePath = new Path(conflictWrkPath);
			mine = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
			
			filePath = new Path(conflictNewPath);
			theirs = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
			
			filePath = new Path(conflictOldPath);
			ancestor = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
			
			
			if (ancestor != null && theirs != null && mine != null && destination!=null) {
				conflictsCompareInput.setResources(ancestor, mine, theirs, destination);
				
				// Saves and closes any earlier compare editor for the same conflict, so only one
				// is tracked per node.
				closeEditor(conflictNode, true);

				// syncExec runs the block on the UI thread and waits for it, so openEditors is
				// updated before this method returns.
				EclipseAdapter.get().getDisplay().syncExec(new Runnable () {
					public void run() {
						IWorkbenchPage page = EclipseAdapter.get().getOperationPage();
						CompareUI.openCompareEditorOnPage(conflictsCompareInput, page);
		
						// Records the page's current part, cast to IEditorPart, as the editor for
						// this conflict.
						IWorkbenchPart part = EclipseAdapter.get().getOperationPart();
						openEditors.put(conflictNode.toString(), (IEditorPart) part);
					}
				});
			} else {
				EclipseAdapter.get().showError("Error opening comparing editor.", "Conflict not found in workspace.");
			}
		} else {
			PluginAdapter.get().info("No conflict description. Skip compare.");
		}
	}

	/**
	 * Show conflict view. If the local file does not exist, open the resource from repository
	 * to see the remote changes. If the remote file does not exist, open the local
	 * resource in an editor when it is a file.
	 * If both files exists, compares the resource files between local and remote.
	 * Errors are logged and shown to the user.
	 * 
	 * @param conflictNode description of the tree conflict
	 */
	private void openTreeConflict(final ConflictNode conflictNode) {
		try {
			if (!conflictNode.localFileExists() && !conflictNode.remoteFileExists()) {
				EclipseAdapter.get().showError("No conflict view to show", "Local and remote file deleted.");
			} else if (!conflictNode.localFileExists()) {
				if (openAction == null) {
					openAction = new OpenRemoteFileAction();
				}
				// The remote resource always points at HEAD; a folder cannot be opened in an
				// editor, so it only produces an error dialog.
				ISVNRemoteResource remoteResource = getRemoteResourceOnTreeConflict(conflictNode);
				if (remoteResource.isFolder()) {
					EclipseAdapter.get().showError("No editor available", "Resource is not a file.");
				} else {
					StructuredSelection resourcesSelection = new StructuredSelection(remoteResource);
					openAction.selectionChanged(null, resourcesSelection);
					openAction.run(null);
				}
			} else if (!conflictNode.remoteFileExists()) {
				IResource resource = getResourceFromConflictNode(conflictNode);
				// With the remote side gone only the local resource can be shown, and only a file
				// can be opened in an editor.
				if (resource.getType() == IResource.FILE) {
					EclipseAdapter.get().openEditor(resource);
				} else {
					EclipseAdapter.get().showError("No editor available", "Resource is not a file.");
				}
			} else {
				IResource resource = getResourceFromConflictNode(conflictNode);
				// A null resource means zero or several workspace matches; the exception is caught
				// below and shown to the user.
				if (resource == null) {
					throw new FileNotFoundException("Resource " + conflictNode + " not found.");
				} else {
					ISVNLocalResource localResource = SVNWorkspaceRoot.getSVNResourceFor(resource);
					ISVNRemoteResource remoteResource = getRemoteResourceOnTreeConflict(conflictNode);
					// Compares the local working copy with the repository HEAD revision of the
					// same path.
					SVNLocalCompareInput compareInput = new SVNLocalCompareInput(localResource, remoteResource,
							SVNRevision.HEAD);
					CompareUI.openCompareEditorOnPage(compareInput, EclipseAdapter.get().getOperationPage());
				}
			}
		} catch (Exception e) {
			// Every failure in the branches above, including SVN and URL errors, is both logged
			// and shown in a dialog.
			PluginAdapter.get().error("Error generating conflict view", e);
			EclipseAdapter.get().showError("Error generating conflict view", e.getMessage());
		}
	}

	private ISVNRemoteResource getRemoteResourceOnTreeConflict(final ConflictNode conflictNode) throws MalformedURLException, SVNException, CommandException {
		ISVNRemoteResource remoteResource = null;
		String repositoryURL = conflictNode.getRepository();
		SVNRepositoryLocation repositoryLocation = SVNRepositoryLocation.fromString(repositoryURL);
		// Joins the repository URL and the node's remote path with a slash; for example a
		// repository R and a remote path trunk/A.java give R/trunk/A.java.
		String svnPath = repositoryURL + "/" + conflictNode.getRemoteFileOnTreeConflict();
		// An info query on the repository decides whether a RemoteFolder or a RemoteFile is built
		// for that URL.
		SVNNode remoteInfo = SVNAdapterFactory.get().doInfo(svnPath);
		
		if (remoteInfo.isFolder()) {
			RemoteFolder remoteFolder = new RemoteFolder(repositoryLocation, new SVNUrl(svnPath), SVNRevision.HEAD);
			// Revision and peg revision are both HEAD, so the resource is the latest state of that
			// exact URL.
			remoteFolder.setPegRevision(SVNRevision.HEAD);
			remoteResource = remoteFolder;
		} else {
			RemoteFile remoteFile = new RemoteFile(repositoryLocation, new SVNUrl(svnPath), SVNRevision.HEAD);
			remoteFile.setPegRevision(SVNRevision.HEAD);
			remoteResource = remoteFile;
		}
		return remoteResource;
	}

	/**
	 * Looks up the workspace resource at the node's absolute path.
	 * @param node conflict to look up
	 * @return the single matching resource, or null if none or several match
	 * @throws URISyntaxException
	 */
	private IResource getResourceFromConflictNode(final ConflictNode node) throws URISyntaxException {
		IPath filePath = new Path(node.getAbsolutePath());
		Object[] found = null;
		// A node that is neither folder nor file leaves found null, so the method returns null.
		if (node.isFolder()) {
			found = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(filePath);
		} else if (node.isFile()) {
			found = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(filePath);
		}
		// More than one match, as when one location is reachable through several projects or
		// linked resources, is treated like no match.
		if (found != null && found.length == 1) {
			return (IResource) found[0];
		} else {
			return null;
		}
	}

}
