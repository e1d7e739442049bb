// Stand-in for Mylyn's Task List view: lists the tasks of the setting "mylyn.tasks" (entries "URL summary"
// separated by ';'), activates and deactivates the selected one, and offers its context menu to contributions.
package org.eclipse.mylyn.internal.tasks.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskActivityManager;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class TaskListView extends ViewPart {

	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		// A flat single-selection table, whereas Mylyn's Task List is a tree with categories.
		viewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return (((ITask) element).isActive() ? "* " : "") + element;
			}
		});
		List<ITask> tasks = new ArrayList<>();
		// Tasks come from this system property instead of from Mylyn's task repositories.
		for (String entry : System.getProperty("mylyn.tasks", "").split(";")) {
			String[] parts = entry.trim().split(" ", 2);
			if (!parts[0].isEmpty()) {
				tasks.add(TasksUi.createTask(parts[0], parts.length > 1 ? parts[1] : ""));
			}
		}
		viewer.setInput(tasks);
		ITaskActivityManager manager = TasksUi.getTaskActivityManager();
		MenuManager menu = new MenuManager();
		menu.add(new Action("Activate") {
			public void run() {
				manager.activateTask(selected());
				viewer.refresh();
			}
		});
		menu.add(new Action("Deactivate") {
			public void run() {
				manager.deactivateTask(selected());
				viewer.refresh();
			}
		});
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		getSite().setSelectionProvider(viewer);
	}

	private ITask selected() {
		return (ITask) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
