/*
 * Sets defaults in the plugin's preference store for two settings, the Jira REST base URL and the
 * Subversion ignored resources; the user and password keys get no default here.
 */
package es.zalmetia.met.eclipse.preferences;

import es.zalmetia.met.eclipse.plugin.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * PreferenceInitializer class 
 * <p>
 * Default values: jira REST base url and default subversion ignored resources 
 * 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.P_JIRA_REST_BASE_URL, "/rest/met-jira/latest/met-jira/");
		store.setDefault(PreferenceConstants.P_SVN_IGNORED_RESOURCES, ".project,.svn,.settings,target,.classpath,bin,*.merge-left.r*,*.merge-right.r*,*.working,*.class,pom.properties,*/WEB-INF/classes/*,*/META-INF/maven/*,*/META-INF/MANIFEST.MF,.apt_generated,.factorypath,src/main/resources/application.xml");

	}

}
