/*
 * Preference page with one text field for the support URL. The value lives in the plugin's
 * configuration-scope store under the same key as the support URL field on the connectivity page,
 * so both pages edit one value.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class LinksPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String LFS_SUPPORT_URL = "lfs_support_url";

	/**
	 * The store is created when the fields initialize, before the constructor body registers its
	 * default and attaches it to the page.
	 */
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(new ConfigurationScope(),
			"com.braterio.logfaces.client.plugin");
	StringFieldEditor supportUrl;

	public LinksPrefPage() {
		super(FieldEditorPreferencePage.GRID);

		preferences.setDefault(LFS_SUPPORT_URL, "http://support.example/helpdesk");
		setPreferenceStore(preferences);
	}

	protected void createFieldEditors() {
		supportUrl = new StringFieldEditor(LFS_SUPPORT_URL, "Support URL  :", getFieldEditorParent());
		addField(supportUrl);
	}

	public void init(IWorkbench workbench) {
	}

	protected void initialize() {
		super.initialize();
	}

	@Override
	public boolean performOk() {
		try {
			// Save failures are only printed, and the page still returns the result of
			// super.performOk().
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.performOk();
	}
}
