/*
 * Keeps a masked preference field's value in Eclipse secure storage instead of the preference
 * store, under the realm's node and the preference name as key. Loading reads that entry, storing
 * writes and flushes it, and the default is an empty field; failures in either direction go to the
 * plugin error log.
 */
package es.zalmetia.met.eclipse.preferences;

import es.zalmetia.met.eclipse.plugin.PluginAdapter;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * PasswordFieldEditor class
 * <p>
 * Masked text whose value is kept in the Eclipse secure storage, under the node of the realm.
 */
public class PasswordFieldEditor extends StringFieldEditor {

	private String realm;

	public PasswordFieldEditor(String name, String labelText, Composite parent, String realm) {
		super(name, labelText, parent);
		this.realm = realm;
		getTextControl().setEchoChar('*');
	}

	protected void doLoad() {
		getTextControl().setText(getPasswordFromKeyRing(getPreferenceName(), realm));
	}

	protected void doLoadDefault() {
		getTextControl().setText("");
	}

	protected void doStore() {
		try {
			ISecurePreferences node = SecurePreferencesFactory.getDefault().node(realm);
			// The third argument asks secure storage to encrypt the value.
			node.put(getPreferenceName(), getStringValue(), true);
			node.flush();
		} catch (Exception ex) {
			PluginAdapter.get().error("Error storing password " + getPreferenceName(), ex);
		}
	}

	public static String getPasswordFromKeyRing(String key, String realm) {
		try {
			// A missing entry, like a failed read, yields the empty string.
			return SecurePreferencesFactory.getDefault().node(realm).get(key, "");
		} catch (Exception ex) {
			PluginAdapter.get().error("Error reading password " + key, ex);
			return "";
		}
	}
}
