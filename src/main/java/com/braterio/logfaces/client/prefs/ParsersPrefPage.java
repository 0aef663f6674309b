/*
 * Preference page where named sets of parsing patterns and time formats are kept, edited through a
 * ParsersEditor. performOk stores the editor, writes the current time in milliseconds under
 * LFS_PARSERS and saves the configuration-scope store. Errors are logged, and super.performOk's
 * result is returned. The Restore Defaults button is hidden once the controls exist.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ParsersPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private static Logger log = LogManager.getLogger(ParsersPrefPage.class);
	
	public static final String id = "com.braterio.logfaces.client.prefs.parsers";
	public static final String LFS_PARSERS = "lfs_parsers"; 
	
	private ScopedPreferenceStore preferences;
	private ParsersEditor editor;
	
	public ParsersPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");		
		setPreferenceStore(preferences);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// getDefaultsButton returns the button only after super.createControl has built it, so
		// hiding must come second; with the button hidden the editor is never switched to
		// presenting defaults, and its inherited store keeps reaching apply.
		getDefaultsButton().setVisible(false);
	}

	protected void createFieldEditors() {
		Label label = new Label( getFieldEditorParent(), SWT.WRAP );
		label.setText("In order to parse log files you will need to define regular expression patterns "
				+ "and time formats. Here you can assign a name to each set of parameters and use it whenever "
				+ "opening raw text file for parsing.");
		
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1);
		gd.widthHint = 200;
		label.setLayoutData(gd);
		
		editor = new ParsersEditor(getFieldEditorParent());
		addField(editor);
	}

	public void init(IWorkbench workbench) {
		setImageDescriptor( MainPlugin.getImageDescriptor("icons/dashboard.gif") );
	}

	@Override
	public boolean performOk() {
		try {
			editor.store();
			// Written after the editor stores, so the new value follows the applied parsers; it
			// changes on every OK, edited or not.
			preferences.putValue(LFS_PARSERS, ""+System.currentTimeMillis());
			preferences.save();			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return super.performOk();
	}
}
