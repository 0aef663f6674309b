/*
 * File field editor that does not require an absolute path (the false passed to super) and whose
 * checkState always reports the value as valid.
 */
package com.braterio.logfaces.client.prefs;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class SimpleFileFieldEditor extends FileFieldEditor {
	
	public SimpleFileFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, false, parent);
	}
	
	protected boolean checkState() { return true; }
}
