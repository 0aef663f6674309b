/*
 * Gives the user three query settings, all kept in the plug-in's configuration-scope preference
 * store: whether results are streamed, whether streaming is compressed, and the page size. The
 * constructor registers defaults and then binds the store to the page. createFieldEditors ties one
 * editor to each key. performOk saves the store to disk and then returns the base page's result.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class QueryPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * The same store and node name are used by TagsPrefPage, so both pages read and write one set
	 * of plug-in preferences.
	 */
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");
	
	public static final String LFS_QUERY_STREAM = "lfs_query_stream";
	public static final String LFS_QUERY_COMPRESS = "lfs_query_compress";
	public static final String LFS_QUERY_PAGE = "lfs_query_page";
	
	public QueryPrefPage() {
		super(GRID);
		// Defaults are registered before setPreferenceStore so that the editors and Restore
		// Defaults find them. Streaming and compression start enabled, and the page size starts at
		// 100.
		preferences.setDefault(LFS_QUERY_STREAM, true);
		preferences.setDefault(LFS_QUERY_COMPRESS, true);
		preferences.setDefault(LFS_QUERY_PAGE, 100);
		setPreferenceStore(preferences);
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(LFS_QUERY_STREAM, "Stream query results", getFieldEditorParent()));
		addField(new BooleanFieldEditor(LFS_QUERY_COMPRESS, "Use compression when streaming", getFieldEditorParent()));
		addField(new IntegerFieldEditor(LFS_QUERY_PAGE, "Page size", getFieldEditorParent()));
	}
	
	@Override
	public boolean performOk() {
		// A failed save is only printed. The page still closes through super.performOk.
		try {
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.performOk();
	}
}
