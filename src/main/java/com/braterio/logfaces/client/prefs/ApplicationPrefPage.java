/*
 * Preference page with two checkboxes, minimize to tray and show server alerts, backed by a
 * configuration-scope store under the plugin's node. The constructor registers the defaults and
 * the store before the field editors are created, so the editors load from that store.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * preferences for the application, including minimize to tray. 
 */
public class ApplicationPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static Logger log = LogManager.getLogger(ApplicationPrefPage.class);
	public static final String MINIMIZE_TRAY = "minimize_to_tray";
	public static final String SHOW_ALERTS = "show_alerts";
	/**
	 * Configuration scope keeps these values for the whole installation rather than for a single
	 * workspace.
	 */
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE,"com.braterio.logfaces.client.plugin");
	private BooleanFieldEditor minimize;
	private BooleanFieldEditor showAlerts;
	
	public ApplicationPrefPage() {
		super(FieldEditorPreferencePage.FLAT);
		// Minimizing to the tray defaults to on everywhere except Linux, where createFieldEditors
		// also disables its checkbox.
		preferences.setDefault(MINIMIZE_TRAY, !Util.isLinux());
		preferences.setDefault(SHOW_ALERTS, true);
		setPreferenceStore(preferences);
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
	}
	
	@Override
	protected void createFieldEditors() {
		// a FLAT page gives each call of getFieldEditorParent a new parent, so each editor keeps its own
		Composite parent = getFieldEditorParent();
		minimize = new BooleanFieldEditor(MINIMIZE_TRAY, "Minimize to tray", parent);
		// On Linux the checkbox is shown greyed out, so the stored default of false stays in
		// place.
		minimize.setEnabled(!Util.isLinux(), parent);
		addField(minimize);
		parent = getFieldEditorParent();
		showAlerts = new BooleanFieldEditor(SHOW_ALERTS, "Show server Alerts", parent);
		showAlerts.setEnabled(true, parent);
		addField(showAlerts);
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// Errors from saving are logged, and the method still returns true so the dialog can
		// close.
		try {
			preferences.save();
			super.performOk();
		} catch (Exception e) {
			log .error(e.getMessage(),e);
		}
		return true;
	}

	@Override
	public void dispose() {
		super.dispose();
	}
	
}
