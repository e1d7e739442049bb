// Stand-in for m2e's MavenProjectInfo: a pom to import.
package org.eclipse.m2e.core.project;

import java.io.File;

import org.apache.maven.model.Model;

public class MavenProjectInfo {

	private final File pomFile;

	public MavenProjectInfo(String label, File pomFile, Model model, MavenProjectInfo parent) {
		this.pomFile = pomFile;
	}

	public File getPomFile() {
		return pomFile;
	}
}
