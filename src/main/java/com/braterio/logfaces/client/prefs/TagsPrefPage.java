/*
 * Preference page that hosts the TagsEditor under a wrapping description label. Tag edits reach
 * the TagsModel through the editor. The page's configuration-scope store only receives LFS_TAGS,
 * set to the current time in milliseconds on each OK, and is then saved. init removes the Defaults
 * and Apply buttons, so OK is the page's only commit path.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class TagsPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	public static final String id = "com.braterio.logfaces.client.prefs.tags";

	public static final String LFS_TAGS = "lfs_tags";
	
	/**
	 * Same store and node as QueryPrefPage.
	 */
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");
	
	/**
	 * Set in createFieldEditors; performOk depends on it.
	 */
	private TagsEditor tagsEditor;

	public TagsPrefPage() {
		super(GRID);
		setPreferenceStore(preferences);
	}

	@Override
	protected void createFieldEditors() {
		Label label = new Label(getFieldEditorParent(), SWT.WRAP);
		label.setText("Tags allow additonal form of colored annotation for log events. Tags are "
				+ "named, have color and criteria filter. Events matching tag criteria will be assigned "
				+ "corresponding tags.");
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 3, 1);
		// A small width hint with SWT.WRAP makes the label wrap to the width the grid gives it,
		// instead of widening the page to fit one line.
		gd.widthHint = 100;
		label.setLayoutData(gd);
		tagsEditor = new TagsEditor(getFieldEditorParent());
		addField(tagsEditor);
	}

	@Override
	public void init(IWorkbench workbench) {
		noDefaultAndApplyButton();
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/tag.gif"));
	}
	
	@Override
	public boolean performOk() {
		// Any exception from storing or saving is printed, and super.performOk still runs.
		try {
			tagsEditor.store();
			// A new timestamp makes the stored value differ on every OK, even though the tags
			// themselves are not written to this store.
			preferences.putValue(LFS_TAGS, "" + System.currentTimeMillis());
			preferences.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.performOk();
	}
	
}
