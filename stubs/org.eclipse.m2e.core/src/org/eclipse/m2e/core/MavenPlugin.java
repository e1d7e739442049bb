// Stand-in for m2e's MavenPlugin: the managers and members the plug-in calls. Importing a pom makes and opens
// a workspace project at the pom's folder, named after it; the pom is read with maven-model.
package org.eclipse.m2e.core;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.m2e.core.project.MavenProjectInfo;
import org.eclipse.m2e.core.project.MavenUpdateRequest;
import org.eclipse.m2e.core.project.ProjectImportConfiguration;

public class MavenPlugin {

	public static final String NATURE_ID = "org.eclipse.m2e.core.maven2Nature";

	public static class ProjectConfigurationManager {
		public void importProjects(Collection<MavenProjectInfo> projects, ProjectImportConfiguration configuration,
				IProgressMonitor monitor) throws CoreException {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// Each pom just gets a project named after its folder, created if absent and then
			// opened; unlike m2e's import, no Maven nature is added.
			for (MavenProjectInfo info : projects) {
				File folder = info.getPomFile().getParentFile();
				IProject project = workspace.getRoot().getProject(folder.getName());
				IProjectDescription description = workspace.newProjectDescription(project.getName());
				if (!folder.getParentFile().equals(workspace.getRoot().getLocation().toFile())) {
					description.setLocation(new Path(folder.getAbsolutePath()));
				}
				if (!project.exists()) {
					project.create(description, monitor);
				}
				project.open(monitor);
			}
		}

		public void disableMavenNature(IProject project, IProgressMonitor monitor) throws CoreException {
			IProjectDescription description = project.getDescription();
			description.setNatureIds(Arrays.stream(description.getNatureIds()).filter(n -> !NATURE_ID.equals(n))
					.toArray(String[]::new));
			project.setDescription(description, monitor);
		}
	}

	public static class MavenProjectRegistry {
		/** Reads the projects again from disk. */
		public void refresh(MavenUpdateRequest request, IProgressMonitor monitor) throws CoreException {
			for (IProject project : request.getProjects()) {
				// Only the workspace resources are refreshed, whereas m2e's registry also reads
				// the poms again into Maven models.
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			}
		}
	}

	public static class MavenModelManager {
		public Model readMavenModel(File pomFile) throws CoreException {
			try (Reader reader = new FileReader(pomFile)) {
				return new MavenXpp3Reader().read(reader);
			} catch (Exception ex) {
				throw new CoreException(Status.error("Error reading " + pomFile, ex));
			}
		}
	}

	public static ProjectConfigurationManager getProjectConfigurationManager() {
		// A new manager is made on each call, whereas m2e returns a shared one.
		return new ProjectConfigurationManager();
	}

	public static MavenProjectRegistry getMavenProjectRegistry() {
		return new MavenProjectRegistry();
	}

	public static MavenModelManager getMavenModelManager() {
		return new MavenModelManager();
	}
}
