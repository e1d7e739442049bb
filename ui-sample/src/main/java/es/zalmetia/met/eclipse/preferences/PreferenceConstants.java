/*
 * Key names under which the plugin keeps its Jira and Subversion settings in the preference store;
 * each constant is a key, not the setting's value.
 */
package es.zalmetia.met.eclipse.preferences;

/**
 * PreferenceConstants class
 * <p>
 * Preferences constants.
 *
 * @see "PreferencePage <code>PreferencePage</code>"
 */
public class PreferenceConstants {
	public static final String P_JIRA_REST_BASE_URL = "jiraRestBaseUrl";
	public static final String P_JIRA_USR = "jiraUsr";
	public static final String P_JIRA_PWD = "jiraPwd";
	public static final String P_SVN_USR = "svnUsr";
	public static final String P_SVN_PWD = "svnPwd";
	public static final String P_SVN_IGNORED_RESOURCES = "svnIgnoredResources";
}
