package es.zalmetia.met.eclipse.preferences;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * ReadOnlyFieldEditor class
 * <p>
 * Shows a preference value that can't be edited.
 */
public class ReadOnlyFieldEditor extends StringFieldEditor {

	public ReadOnlyFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		getTextControl().setEditable(false);
	}
}
