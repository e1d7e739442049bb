/*
 * Wraps the Eclipse workspace, workbench, m2e and editor APIs behind one lazily created shared
 * instance. Callers reach it through get(), and many methods re-enter it the same way. Methods
 * that touch widgets or run builds wrap their work in Display syncExec, which blocks the caller
 * until the UI thread finishes, or asyncExec, which does not. startWorkbench registers a shutdown
 * listener that commits and deactivates the active task, and endWorkbench removes that same
 * listener. The recursive findFiles walk filters resources by name and backs the merge-marker
 * check in areTaskProjectInMerge.
 */
package es.zalmetia.met.eclipse.ui;

import es.zalmetia.met.eclipse.mylyn.MylynAdapterFactory;
import es.zalmetia.met.eclipse.plugin.CommandFactory;
import es.zalmetia.met.eclipse.plugin.CommandRunner;
import es.zalmetia.met.eclipse.plugin.ICommand;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.maven.model.Model;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.MavenProjectInfo;
import org.eclipse.m2e.core.project.MavenUpdateRequest;
import org.eclipse.m2e.core.project.ProjectImportConfiguration;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.part.FileEditorInput;

public class EclipseAdapter {
	
	/**
	 * Created on first use by getWorkbenchListener and then reused, so endWorkbench removes the
	 * exact instance that startWorkbench added.
	 */
	private WorkbenchListener listener = null;
	
	public class WorkbenchListener implements IWorkbenchListener {
		public void postShutdown(IWorkbench workbench) {
			// Nothing to do
		}

		/**
		 * Runs the commit and then the task deactivation in that order, blocking until both
		 * finish, before the workbench closes. It returns true even when they fail, so a failed
		 * commit is reported but never stops the shutdown.
		 */
		public boolean preShutdown(IWorkbench workbench, boolean forcible) {
			ITask task = MylynAdapterFactory.get().getActiveTask();
			if(task!=null) {
				try {
					List<ICommand> cmds = new ArrayList<ICommand>();
					cmds.add(CommandFactory.get().createCommit(task));
					cmds.add(CommandFactory.get().createSetTaskActive(task, false));
					CommandRunner.get().runBlocking(cmds);
				}catch(Exception e) {
					PluginAdapter.get().error("Error when commiting", e);
				}
			}
			return true;
		}
	}

	private static EclipseAdapter inst = null;

	/**
	 * Synchronized so that callers on different threads all get one instance.
	 */
	public static synchronized EclipseAdapter get() {
		if (inst == null) {
			inst = new EclipseAdapter();
		}
		return inst;
	}

	public Display getDisplay() {
		return Display.getDefault();
	}

	public IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	public IProject [] getWorkspaceProjects() {
		return ResourcesPlugin.getWorkspace().getRoot().getProjects();
	}
	
	/**
	 * Linear scan by exact, case-sensitive name; a null name or no match gives null.
	 */
	public IProject getWorkspaceProject(String name) {
		if(name!=null) {
			IProject [] projects = getWorkspaceProjects();
			if(projects!=null) {
				for(IProject project : projects) {
					if(name.equals(project.getName())) return project;
				}
			}
		}
		
		return null;
	}
	
	public IWorkbenchListener getWorkbenchListener() {
		if(listener==null) listener = new WorkbenchListener();
		return listener;
	}
	
	public void startWorkbench() {
		// Runs later on the UI thread, so the listener is not yet registered when this method
		// returns.
		getDisplay().asyncExec( new Runnable() {
			public void run() { 
			  IWorkbench workbench = PlatformUI.getWorkbench();
			  workbench.addWorkbenchListener(getWorkbenchListener());
			}
		});
	}
	public void endWorkbench() {
		// Blocks until the UI thread has removed the listener.
		getDisplay().syncExec( new Runnable() {
			public void run() { 
			  IWorkbench workbench = PlatformUI.getWorkbench();
			  workbench.removeWorkbenchListener(getWorkbenchListener());
			}
		});
	}

	public void saveAllEditors() {
		getDisplay().syncExec( new Runnable() {
			public void run() { 
			    // saveAllEditors(true) asks the user for confirmation, which can move focus to a
			    // dialog, so the shell that was active before is remembered and reactivated
			    // afterwards.
			    Shell lastActiveShell = getDisplay().getActiveShell();
			    PlatformUI.getWorkbench().saveAllEditors(true);
			    if (lastActiveShell != null)
			      lastActiveShell.setActive();
			}
		});
	}

	/**
	 * Moves each component's project aside under a new name. A failure on one component is
	 * reported and the loop moves on to the next. Components with no matching workspace project
	 * are skipped.
	 */
	public void renameProjectsToSaveChanges(String prefix, List<String> componentsList, IProgressMonitor monitor) {
		for (String cmp : componentsList) {
			try {
				String projName = PluginAdapter.get().getWorkspaceProjectName(cmp);
				IProject project = EclipseAdapter.get().getWorkspaceProject(projName);
				if(project!=null) {
					String newNameOriginal = prefix + "_" + projName;
					String newName = newNameOriginal;
					int cont =0;
					// Adds a counter until the name is free: with prefix "bak" and project "core",
					// it tries "bak_core", then "bak_core0", "bak_core1" and so on. Because the
					// chosen name is free, renameProject has no existing project to delete when
					// called from here.
					while(EclipseAdapter.get().existsWorkspaceProject(newName)) {
						newName=newNameOriginal + cont;
						cont++;
					}
					renameProject(project, newName, monitor);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				PluginAdapter.get().error("Error renaming projects to save", ex);
			}
		}
	}
	
	
	public void renameProject(IProject project, String newName) {
		renameProject(project, newName, null);
	}
	
	/**
	 * If a project already has newName, it is deleted first, with force set, so the rename can
	 * take that name. The new name is set on the description, and then move applies it with force
	 * set. Any exception is reported rather than thrown.
	 */
	public void renameProject(IProject project, String newName, IProgressMonitor monitor) {
		try {
			if(monitor==null) monitor=new NullProgressMonitor();
			IProject oldProject = EclipseAdapter.get().getWorkspaceProject(newName);
			if(oldProject!=null) {
				oldProject.delete(true, monitor);
			}
			
		    IProjectDescription description = project.getDescription();
		    description.setName(newName);
			project.setDescription(description, monitor);
			project.move(description, true, monitor);
		} catch (Exception ex) {
			ex.printStackTrace();
			PluginAdapter.get().error("Error renaming project " + project.getName(), ex);
		}
	}
	
	/**
	 * The clean build runs through syncExec, so the caller waits for it to finish. A null monitor
	 * is replaced by a NullProgressMonitor because the runnable needs a final reference.
	 */
	public void cleanProject(final IProject project, IProgressMonitor monitor) {	
		final IProgressMonitor finalMonitor = (monitor==null)?new NullProgressMonitor() : monitor;
		
		getDisplay().syncExec( new Runnable() {
			public void run() { 		
				try {
					project.build(IncrementalProjectBuilder.CLEAN_BUILD, finalMonitor);
				} catch (CoreException e) {
					e.printStackTrace();
					PluginAdapter.get().error("Error cleaning project " + project.getName(), e);
				}
			}
		});
	}

	/**
	 * Removes the Maven nature through m2e on the UI thread and waits for it to finish.
	 * CoreException is reported rather than thrown.
	 */
	public void removeMavenFacet(final IProject project, IProgressMonitor monitor) {	
		final IProgressMonitor finalMonitor = (monitor==null)?new NullProgressMonitor() : monitor;
		getDisplay().syncExec( new Runnable() {
			public void run() { 
				try {
					MavenPlugin.getProjectConfigurationManager().disableMavenNature(project, finalMonitor);
				} catch (CoreException e) {
					e.printStackTrace();
					PluginAdapter.get().error("Error cleaning project " + project.getName(), e);
				}
			}
		});
	}
	

	public void cleanMavenProject(final IProject project, IProgressMonitor monitor) {	
		final IProgressMonitor finalMonitor = (monitor==null)?new NullProgressMonitor() : monitor;
		
		getDisplay().syncExec( new Runnable() {
			public void run() { 
				try {
					// Both flags false: the m2e registry entry is refreshed without forcing any
					// special update mode.
					MavenUpdateRequest req = new MavenUpdateRequest(project, false, false);
					MavenPlugin.getMavenProjectRegistry().refresh(req, finalMonitor);
				} catch (CoreException e) {
					e.printStackTrace();
					PluginAdapter.get().error("Error cleaning project " + project.getName(), e);
				}
			}
		});
	}

	
	/**
	 * Does nothing for a null or empty list. Missing pom files are reported and skipped, and the
	 * remaining ones are imported together in one m2e call. If none exist, no import is attempted.
	 */
	public void importMavenProjects(List<File> pomFiles, IProgressMonitor monitor) throws CoreException {		
		if(pomFiles==null || pomFiles.size()<1) return;
		Collection<MavenProjectInfo> projectSet = new ArrayList<MavenProjectInfo>();
		for(File pomFile : pomFiles) {
	        
			if(pomFile.exists() ) {
		        Model model = MavenPlugin.getMavenModelManager().readMavenModel(pomFile);
		        // The display name is always "<parent folder>/pom.xml", whatever the file is
		        // actually called; a file under "core" gives "core/pom.xml".
		        String pomName = pomFile.getParentFile().getName() + "/" + "pom.xml";
		        MavenProjectInfo mavenProjectInfo = new MavenProjectInfo(pomName, pomFile, model, null);
		  	    projectSet.add(mavenProjectInfo);
	        }else {
	        	PluginAdapter.get().error("Error importing artifact " + pomFile + ": No exists!");
	        }
		}
		if(projectSet.size()>0) {
			ProjectImportConfiguration conf = new ProjectImportConfiguration();
			if(monitor==null) monitor = new NullProgressMonitor();
			MavenPlugin.getProjectConfigurationManager().importProjects(projectSet, conf, monitor);
		}
	}
	
	/**
	 * Matches resources whose name contains any of the given texts, with no prefix or suffix
	 * filter.
	 */
	public List<IResource> findFiles(IProject project, List<String> containedFileName) throws CoreException {
		List<IResource> result = new ArrayList<IResource>();
		findFiles(project, null, null, containedFileName, result);
		return result;
	}

	public List<IResource> findFiles(IProject project, List<String> prefixesFileName, List<String> suffixesFileName) throws CoreException {
		List<IResource> result = new ArrayList<IResource>();
		findFiles(project, prefixesFileName, suffixesFileName, null, result);
		return result;
	}

	/**
	 * Tests the prefix, suffix and contained filters in that order, and a resource is added only
	 * if it passes all three. A null list imposes no constraint, but an empty list matches
	 * nothing. With suffixes [".xml"] and the other filters null, "pom.xml" is added. The starting
	 * resource itself is tested too, and folders are searched recursively even when they do not
	 * match.
	 */
	protected void findFiles(IResource actual, List<String> prefixesFileName, List<String> suffixesFileName, List<String> containedFileName, List<IResource> result) throws CoreException {
		if(actual==null) return;
		// Firstly, we find resources by prefix
		boolean prefixFinded = false;
		if(prefixesFileName!=null) {
			for(String prefix : prefixesFileName) {
				if(actual.getName().startsWith(prefix)) {
					prefixFinded=true;
					break;
				}
			}
		}else {
			prefixFinded = true;
		}

		// Secondly, we find resources by sufix
		boolean sufixFinded = false;
		// The suffix is only checked if the prefix matched, so a failed earlier filter
		// short-circuits the later ones.
		if(prefixFinded) {
			if(suffixesFileName!=null) {
				for(String suffix : suffixesFileName) {
					if(actual.getName().endsWith(suffix)) {
						sufixFinded=true;
						break;
					}
				}
			}else {
				sufixFinded = true;
			}
		}

		// Finally, we find resources by contained
		boolean containedFinded = false;
		if(prefixFinded && sufixFinded) {
			if(containedFileName!=null) {
				for(String txt : containedFileName) {
					if(actual.getName().contains(txt)) {
						containedFinded=true;
						break;
					}
				}
			}else {
				containedFinded = true;
			}
		}

		if(prefixFinded && sufixFinded && containedFinded) {
			result.add(actual);
		}
		
		// Uses members(false), so only resources the workspace currently lists as members are
		// visited.
		if(actual instanceof IContainer) {
			IResource [] resources = ((IContainer)actual).members(false);
			if(resources!=null) {
				for(IResource r : resources) {
					findFiles(r, prefixesFileName, suffixesFileName, containedFileName, result);
				}	
			}
		}
	}

	public boolean existsWorkspaceProject(String name) {
		if(getWorkspaceProject(name)!=null) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Always uses the first workbench window and its first page; returns null when that window has
	 * no pages.
	 */
	public IWorkbenchPage getOperationPage() {
		IWorkbench wb = PlatformUI.getWorkbench();
		final IWorkbenchWindow[] wins = wb.getWorkbenchWindows();
		IWorkbenchWindow win = wins[0];
		IWorkbenchPage[] pages = win.getPages();
		if(pages.length != 0) {
			return pages[0];
		}else {
			return null;
		}
	}

	public IWorkbenchPart getOperationPart() {
		return getOperationPage().getActivePart();
	}
	
	public void activateOperationPart() {
		// Deferred to the UI thread; it re-activates whatever part is currently active on the
		// operation page.
		getDisplay().asyncExec( new Runnable() {
			public void run() { 
				getOperationPage().activate(getOperationPart());
			}
		});
	}

	/**
	 * Closes all editors in every page of the first window, prompting to save dirty ones because
	 * save is true.
	 */
	public void closePartPages() {
		IWorkbench wb = PlatformUI.getWorkbench();
		final IWorkbenchWindow[] wins = wb.getWorkbenchWindows();
		IWorkbenchWindow win = wins[0];
		for(IWorkbenchPage page : win.getPages()) {
			page.closeAllEditors(true);
		}
	}

	public void showError(final String msg1, final String msg2) {
		EclipseAdapter.get().getDisplay().syncExec(new Runnable() {
			public void run() {
				 // msg1 is the dialog message, and msg2 becomes the detail of an ERROR status
				 // tagged with the plugin id.
				 ErrorDialog.openError(getDisplay().getActiveShell(), "Error",  msg1, new Status(IStatus.ERROR, PluginAdapter.get().getPluginId(), msg2));
					}
				});
	}

	public void openEditor(IResource resource) throws PartInitException {
		// Looks up the default editor by file name and falls back to the platform text editor when
		// none is registered. Resources that are not files are ignored.
		IEditorDescriptor editorDescriptor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(resource.getName());
		if (resource.getType() == IResource.FILE) {
			IFile file = (IFile)resource;
		    getOperationPage().openEditor(new FileEditorInput(file),
		    		editorDescriptor != null ? editorDescriptor.getId() : EditorsUI.DEFAULT_TEXT_EDITOR_ID);
		}
	}

	/**
	 * Reports true as soon as any listed project contains a file whose name contains
	 * ".merge-left.r" or ".merge-right.r". If a search throws, the error is reported and the next
	 * project is checked. A null list or no match gives false.
	 */
	public boolean areTaskProjectInMerge(List<String> projectList) {
		if(projectList!=null) {
			for(String projName :projectList) {
				IProject proj = EclipseAdapter.get().getIProjectFromWorkspace(projName);
				if(proj!=null) {
					try {
						List<String> texts2find = new ArrayList<String>();
						texts2find.add(".merge-left.r");
						texts2find.add(".merge-right.r");
						List<IResource> results = EclipseAdapter.get().findFiles(proj, texts2find);
						if(results!=null && results.size()>0) {
							return true;
						}
					}catch(Exception ex) {
						PluginAdapter.get().error("Error finding projects in conflict", ex);
					}
				}
			}
			return false;
		}else {
			return false;
		}
	}

	/**
	 * Same lookup as getWorkspaceProject, except that blank or whitespace-only names return null
	 * without scanning.
	 */
	public IProject getIProjectFromWorkspace(String name) {
		if(name!=null && !("".equals(name.trim()))) {
			IProject [] workspaceProjects =  getWorkspaceProjects();
			if(workspaceProjects!=null) {
				for(IProject project : workspaceProjects) {
					if(name.equals(project.getName())) return project;
				}
			}
		}
		
		return null;
	}
	
}
