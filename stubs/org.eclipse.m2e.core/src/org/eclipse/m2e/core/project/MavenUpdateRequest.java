// Stand-in for m2e's MavenUpdateRequest: the projects to refresh.
package org.eclipse.m2e.core.project;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class MavenUpdateRequest {

	private final List<IProject> projects;

	/**
	 * The offline and forceDependencyUpdate flags are ignored here, unlike m2e's request, which
	 * keeps them.
	 */
	public MavenUpdateRequest(IProject project, boolean offline, boolean forceDependencyUpdate) {
		this.projects = List.of(project);
	}

	public List<IProject> getProjects() {
		return projects;
	}
}
