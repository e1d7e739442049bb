// Stand-in for m2e's ProjectImportConfiguration: projects are named after their folders.
package org.eclipse.m2e.core.project;

public class ProjectImportConfiguration {
}
