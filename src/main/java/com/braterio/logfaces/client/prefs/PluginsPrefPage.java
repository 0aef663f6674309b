/*
 * Preference page for Groovy plugins that extend the application, edited through a PluginsEditor.
 * On OK the editor stores its content, LFS_PLUGINS is set to the current time in milliseconds, and
 * the configuration-scope store is saved. Any exception is logged, and super.performOk's result is
 * returned. The Restore Defaults button is hidden once the page's controls are built.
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

public class PluginsPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private static Logger log = LogManager.getLogger(PluginsPrefPage.class);
	
	public static final String id = "com.braterio.logfaces.client.prefs.parsers";
	public static final String LFS_PLUGINS = "lfs_plugins"; 
	
	private ScopedPreferenceStore preferences;
	private PluginsEditor editor;
	
	public PluginsPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");		
		setPreferenceStore(preferences);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// This must follow super.createControl, which is where the Defaults button is created;
		// before that getDefaultsButton has nothing to hide.
		getDefaultsButton().setVisible(false);
	}

	protected void createFieldEditors() {
		Label label = new Label( getFieldEditorParent(), SWT.WRAP );
		label.setText("Plugins are custom made modules for extending logFaces functionality. Plugins are written in "
				+ "Groovy language following certain implementation instructions which you can find in user manual.");
		
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1);
		gd.widthHint = 200;
		label.setLayoutData(gd);
		
		editor = new PluginsEditor(getFieldEditorParent());
		addField(editor);
	}

	public void init(IWorkbench workbench) {
		setImageDescriptor( MainPlugin.getImageDescriptor("/icons/plugin.gif") );
	}

	@Override
	public boolean performOk() {
		try {
			editor.store();
			// The timestamp differs on every OK, whether or not a plugin entry changed, and is
			// written only after the editor has stored.
			preferences.putValue(LFS_PLUGINS, ""+System.currentTimeMillis());
			preferences.save();			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return super.performOk();
	}
}
