package es.zalmetia.met.eclipse.preferences;

import es.zalmetia.met.eclipse.plugin.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * PreferencePage class 
 * <p>
 * Gait rest base url, subversion username, password and ignored resources and gait username and password have been stored.
 * 
 */
public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	/*keyring realm for the stored passwords*/
	static final String KEYRING_REALM = "metodologyrealm";

	public PreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Metodology needed parameters");
	}

	/**
	 * Create the field editors.  
	 */
	public void createFieldEditors() {
		addField(new ReadOnlyFieldEditor(PreferenceConstants.P_JIRA_REST_BASE_URL, "Gait REST base url:",getFieldEditorParent()));
		addField(new ReadOnlyFieldEditor(PreferenceConstants.P_SVN_IGNORED_RESOURCES, "Subversion ignored resources:", getFieldEditorParent()));

		addField(new StringFieldEditor(PreferenceConstants.P_SVN_USR, "Subversion username:", getFieldEditorParent()));
		addField(new PasswordFieldEditor(PreferenceConstants.P_SVN_PWD , "Subversion password:",getFieldEditorParent(), KEYRING_REALM));
		
		addField(new StringFieldEditor(PreferenceConstants.P_JIRA_USR, "Gait username:", getFieldEditorParent()));
		addField(new PasswordFieldEditor(PreferenceConstants.P_JIRA_PWD , "Gait password:",getFieldEditorParent(), KEYRING_REALM));

	}

	/**
	 * Initialize the preference page.
	 */
	public void init(IWorkbench workbench) {
	}

}
