/*
 * Preference page that hosts a NamedRegexEditor for named regular expressions. On OK the editor
 * applies its composite, the LFS_REGEX key gets the current time in milliseconds, and the
 * configuration-scope store is saved. The key therefore changes on every OK, whether or not an
 * expression was edited. Errors in that sequence are logged, and the page still returns
 * super.performOk's result.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class NamedRegexPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private static Logger log = LogManager.getLogger(NamedRegexPrefPage.class);
	
	public static final String id = "com.braterio.logfaces.client.prefs.regex";
	public static final String LFS_REGEX = "lfs_regex"; 
	
	private ScopedPreferenceStore preferences;
	private NamedRegexEditor editor;
	
	public NamedRegexPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");		
		setPreferenceStore(preferences);
	}

	protected void createFieldEditors() {
		Label label = new Label( getFieldEditorParent(), SWT.WRAP );
		label.setText("Named regular expressions can be used as custom categories in Distributions and Slices views. "
				+ "Each expression must contain at least one named or unnamed group which are then used to capture text from "
				+ "the log events message body.");
		
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1);
		// The width hint keeps the wrapping label from widening to the full length of its text;
		// with FILL and grab it still stretches with the page.
		gd.widthHint = 200;
		label.setLayoutData(gd);
		
		editor = new NamedRegexEditor(getFieldEditorParent());
		addField(editor);
	}

	public void init(IWorkbench workbench) {
		setImageDescriptor( MainPlugin.getImageDescriptor("icons/dashboard.gif") );
	}

	@Override
	public boolean performOk() {
		try {
			// Storing the editor first means apply has already run when the timestamp key changes
			// and the store is written out.
			editor.store();
			preferences.putValue(LFS_REGEX, ""+System.currentTimeMillis());
			preferences.save();			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return super.performOk();
	}
}
