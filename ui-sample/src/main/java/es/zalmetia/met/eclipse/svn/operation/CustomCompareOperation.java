/*
 * Opens a compare editor that puts a file from the task's first project, editable, on the left. On
 * the right, read-only, is the same path read at HEAD from a conflict branch. run hops to the UI
 * thread with syncExec, so the caller waits until the editor is opened or the error is logged. The
 * left side is a ResourceNode, and each edit to it is written back to the workspace file. After
 * that write, the open editor found by the input field is reinitialized with that input.
 * createCompareInput builds a similar input that holds only an empty folder node.
 */
package es.zalmetia.met.eclipse.svn.operation;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.plugin.PluginAdapter;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IContentChangeListener;
import org.eclipse.compare.IContentChangeNotifier;
import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.ICompareInputChangeListener;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class CustomCompareOperation extends BaseSVNOperation {

	ITask task;
	String branchConflict;
	IProgressMonitor monitor;

	public CustomCompareOperation(ITask task, String branchConflict, IProgressMonitor monitor) {
		this.task = task;
		this.monitor = monitor;
		this.branchConflict = branchConflict;
	}

	public void run() {
		EclipseAdapter.get().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				try {
					showCustomCompareEditor();
				} catch (Exception ex) {
					PluginAdapter.get().error("Error showing merge comparation", ex);
				}

			}

		});

	}

	/**
	 * An in-memory comparison side. Its contents are encoded with the platform default charset,
	 * and the "txt" type makes the compare framework use a text viewer.
	 */
	public static class CompareItem implements IStreamContentAccessor, ITypedElement, IModificationDate {
		private String contents;
		private String name;
		private long time;

		public CompareItem(String name, String contents, long time) {
			this.name = name;
			this.contents = contents;
			this.time = time;
		}

		public InputStream getContents() throws CoreException {
			return new ByteArrayInputStream(contents.getBytes());
		}

		public Image getImage() {
			return PluginAdapter.get().getImage(PluginAdapter.IMAGE_SAMPLE_KEY);
		}

		public long getModificationDate() {
			return time;
		}

		public String getName() {
			return name;
		}

		public String getString() {
			return contents;
		}

		public String getType() {
			return "txt";
		}
	}

	public static Image getImage() {
		return PluginAdapter.get().getImage(PluginAdapter.IMAGE_SAMPLE_KEY);
	}

	/**
	 * Kept so that the content-change listener can find the open editor by its input.
	 */
	CompareEditorInput input = null;

	void showCustomCompareEditor() {
		// An empty project list throws here; the exception is caught and logged by run.
		String projectUrl = JiraModelFactory.get().getTaskProjects(task).get(0);
		IProject project = EclipseAdapter.get().getWorkspaceProject(PluginAdapter.get().getWorkspaceProjectName(projectUrl));
		// When no workspace project matches, nothing is shown and nothing is logged.
		if (project == null) {
			return;
		}

		CompareConfiguration config = new CompareConfiguration();
		// local file on the left: mirrored sides would not save its edits
		config.setProperty(CompareConfiguration.MIRRORED, false);
		config.setLeftLabel("Local file");
		config.setRightLabel("ENV branch file");
		config.setLeftEditable(true);
		config.setRightEditable(false);
		
		// This listener only logs the names of changed properties.
		config.addPropertyChangeListener(new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				PluginAdapter.get().info("property change! " + evt.getProperty());
				
			}
		});
		

		input = new CompareEditorInput(config) {
			@Override
			protected Object prepareInput(IProgressMonitor progressMonitor)
					throws InvocationTargetException, InterruptedException {
				
				// The root is not displayed; the viewer shows its children, the folder node and
				// the file node under it.
				IDiffContainer container = new DiffNode(Differencer.NO_CHANGE);

				DiffNode diffNodeFolder = new DiffNode(container,Differencer.NO_CHANGE) {

					@Override
					public Image getImage() {
						return PluginAdapter.get().getImage(ISharedImages.IMG_OBJ_FOLDER);
					}

					@Override
					public String getName() {
						return "generaliTest-tocatejem";
					}

				};
				
				// CONFLICTING (12) already contains the LEFT bit (4), so the result is 12|3 = 15,
				// a conflicting change. The kind is fixed here and is not computed from the
				// contents.
				int type = Differencer.CONFLICTING;
				type |= Differencer.LEFT;
				type |= Differencer.CHANGE;
				
				
				
				DiffNode childWithDiffs = new DiffNode(diffNodeFolder, type) {

					@Override
					public Image getImage() {
						return PluginAdapter.get().getImage(ISharedImages.IMG_OBJ_FILE);
					}
					
				};
				// The left side is always modified.txt at the project root.
				final IFile leftFile = project.getFile("modified.txt");
				
				ResourceNode left=new ResourceNode(leftFile);
				
				left.addContentChangeListener(new IContentChangeListener() {
					
					@Override
					public void contentChanged(IContentChangeNotifier source) {
						PluginAdapter.get().info("contentChanged! ");
						try {
							// Writes the edited bytes held by the node. Flags 0 mean no force and
							// no local history, so the write fails if the file is out of sync with
							// the file system.
							InputStream inputStream = new ByteArrayInputStream(left.getContent());
							leftFile.setContents(inputStream, 0, CustomCompareOperation.this.monitor);
							// Queued on the UI thread. If no editor for this input is open, editor
							// is null and the resulting exception is logged below.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									try {
										IEditorPart editor = EclipseAdapter.get().getOperationPage().findEditor(CustomCompareOperation.this.input);
										editor.init((IEditorSite) editor.getSite(), CustomCompareOperation.this.input);
									} catch (Exception ex) {
										PluginAdapter.get().error("Error using input ", ex);
									}
								}
							});
						
						

						}
						catch (Exception e) {
							PluginAdapter.get().error("Error writting file", e);
						}
					}
					
				});
			
				// Collects the branch file at HEAD, as both peg and operative revision, in memory;
				// the true expands keywords.
				ByteArrayOutputStream branchContents = new ByteArrayOutputStream();
				try {
					// With branchConflict "repo/env" and projectUrl "core", the URL read is
					// "repo/env/core/modified.txt". The false flag marks the appended path as not
					// yet URI-encoded.
					initSvnClientManager().getWCClient().doGetFileContents(SVNURL.parseURIEncoded(branchConflict)
							.appendPath(projectUrl + "/" + leftFile.getProjectRelativePath(), false), SVNRevision.HEAD,
							SVNRevision.HEAD, true, branchContents);
				} catch (Exception ex) {
					// Wrapping lets the SVN failure leave prepareInput through its declared
					// checked exception.
					throw new InvocationTargetException(ex);
				}
				// The bytes are decoded with the platform default charset, and the modification
				// date is 0.
				CompareItem right = new CompareItem(leftFile.getName(), branchContents.toString(), 0);
	
				childWithDiffs.setLeft(left);
				childWithDiffs.setRight(right);
				
				childWithDiffs.addCompareInputChangeListener(new ICompareInputChangeListener() {
					
					@Override
					public void compareInputChanged(ICompareInput source) {
						PluginAdapter.get().info("compareInputChanged! "+source.toString());
						
					}
				});
				
				
				return container;
			}
			
		};
		
		IWorkbenchPage page = EclipseAdapter.get().getOperationPage();
		// Opening the editor runs this input's comparison, and with it the SVN read in
		// prepareInput.
		CompareUI.openCompareEditorOnPage(input, page);
	}
	
	/**
	 * Uses the same labels and editability as above but does not set MIRRORED. The result holds
	 * only the empty folder node, with no file, no listener and no SVN access.
	 */
	public static IEditorInput createCompareInput() {
		CompareConfiguration config = new CompareConfiguration();
		config.setLeftLabel("Local file");
		config.setRightLabel("ENV branch file");
		config.setLeftEditable(true);
		config.setRightEditable(false);
		CompareEditorInput input = new CompareEditorInput(config) {
			@Override
			protected Object prepareInput(IProgressMonitor progressMonitor)
					throws InvocationTargetException, InterruptedException {
				IDiffContainer container = new DiffNode(Differencer.NO_CHANGE);

				DiffNode diffNodeFolder = new DiffNode(container,Differencer.NO_CHANGE) {

					@Override
					public Image getImage() {
						return PluginAdapter.get().getImage(ISharedImages.IMG_OBJ_FOLDER);
					}

					@Override
					public String getName() {
						return "generaliTest-tocatejem";
					}

				};	
				return container;
			}
		};
		return input;
	}


}
