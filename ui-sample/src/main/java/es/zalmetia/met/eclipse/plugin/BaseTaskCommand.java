package es.zalmetia.met.eclipse.plugin;

import es.zalmetia.met.eclipse.jira.JiraModelFactory;
import es.zalmetia.met.eclipse.svn.SVNAdapterFactory;
import es.zalmetia.met.eclipse.ui.EclipseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.mylyn.tasks.core.ITask;

public abstract class BaseTaskCommand implements ICommand {

	public String getActiveTaskBranch(ITask task) {
		return JiraModelFactory.get().getActiveTaskBranch(task);
	}

	public List<String> getTaskProjects(ITask task) {
		return JiraModelFactory.get().getTaskProjects(task);
	}

	public String getWorkspaceProjectName(String project) {
		return PluginAdapter.get().getWorkspaceProjectName(project);
	}
	
	public String getProjectBranch(IProject project)
	{
		return SVNAdapterFactory.get().getProjectBranch(project);
	}
	
	public IProject[] getWorkspaceProjects()
	{
		return EclipseAdapter.get().getWorkspaceProjects();
	}
	
	/**
	 * Obtiene los nombres de proyecto en el workspace de los proyectos de la tarea, sin duplicados
	 * @param task
	 * @return
	 */
	public List<String> getTaskProjectNamesInWorkspace(ITask task)
	{
		List<String> list = new ArrayList<String>();
		Map<String, String> cache = new HashMap<String, String>();
		
		// Obtiene todos los proyectos de la tarea
		List<String> taskProjects = getTaskProjects(task);
		if(taskProjects!=null)
		{
			// Los metemos en un mapa para no duplicar los que tienen mismo nombre
			for (String taskProject : taskProjects) {
				String projName = getWorkspaceProjectName(taskProject);
				if(!cache.containsKey(projName))
				{
					list.add(projName);
					cache.put(projName, ""); // el value no se usa
				}
			}
			
			return list;
			
		}
		
		return list;
	}
	
	public boolean isTaskInConflict(ITask task)
	{
		return JiraModelFactory.get().isTaskInConflict(task);
	}

}
