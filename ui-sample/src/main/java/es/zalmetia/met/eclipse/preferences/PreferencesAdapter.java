package es.zalmetia.met.eclipse.preferences;

import es.zalmetia.met.eclipse.plugin.Activator;

/**
 * PreferencesAdapter class
 * <p>
 * Interface to stored preferences.
 * 
 */
public class PreferencesAdapter {
	private static PreferencesAdapter inst;

	public static synchronized PreferencesAdapter get() {
		if(inst == null)
			inst = new PreferencesAdapter();
		return inst;
	}


	/**
	 * Gets the subversion username whose value was defined in preferences.
	 * 
	 * @return the subversion username stored.
	 */
	public String getSvnUsr() {
		return Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_SVN_USR);
	}	

	/**
	 * Gets the subversion password whose value was defined in preferences.
	 * 
	 * @return the subversion password stored.
	 */
	public String getSvnPwd() {
		return PasswordFieldEditor.getPasswordFromKeyRing(PreferenceConstants.P_SVN_PWD, PreferencePage.KEYRING_REALM);
	}		
	
	/**
	 * Gets the subversion ignored resources whose value was defined in preferences.
	 * 
	 * @return the subversion ignored resources stored.
	 */
	public String getSvnIgnoredResources() {
		return Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_SVN_IGNORED_RESOURCES);
	}	
	
	/**
	 * Gets the Gait rest base url whose value was defined in preferences.
	 * 
	 * @return the Gait rest base url stored.
	 */
	public String getJiraRestBaseUrl() {
		return Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_JIRA_REST_BASE_URL);
	}		
	
	
	/**
	 * Gets the Gait username whose value was defined in preferences.
	 * 
	 * @return the Gait username stored.
	 */
	public String getJiraUsr() {
		return Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.P_JIRA_USR);
	}	
	
	/**
	 * Gets the Gait password whose value was defined in preferences.
	 * 
	 * @return the Gait password stored.
	 */
	public String getJiraPwd() {
		return PasswordFieldEditor.getPasswordFromKeyRing(PreferenceConstants.P_JIRA_PWD, PreferencePage.KEYRING_REALM);
	}	
}
