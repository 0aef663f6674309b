/*
 * Preference page for the layout pattern used when writing log files and the path of the external
 * text editor. Both are stored in the same configuration-scope plugin node as the connectivity
 * settings. The page shows a note, a text field for the pattern, a spacer, a second note and a
 * file chooser for the editor.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class FilesPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String LFS_PATTERN_LAYOUT = "lfs_pattern_layout";
	public static final String LFS_TEXT_EDITOR = "lfs_text_editor";
	private ScopedPreferenceStore preferences;

	public FilesPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(new ConfigurationScope(), "com.braterio.logfaces.client.plugin");
		// The default uses log4j conversion syntax: the level padded to five characters, a
		// formatted date, the last part of the class name padded to 20 characters, then the
		// message and a newline.
		preferences.setDefault(LFS_PATTERN_LAYOUT, "[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m\n");
		// With an empty default, no editor path is set until the user picks one.
		preferences.setDefault(LFS_TEXT_EDITOR, "");
		setPreferenceStore(preferences);
	}

	public void init(IWorkbench workbench) {
	}

	protected void createFieldEditors() {
		Label note = new Label(getFieldEditorParent(), SWT.NONE);
		note.setText("This layout pattern will be used for generating log files.\n"
				+ "More detailed information on the format can be found in log4j documentation.");
		// The note spans three columns and four rows of the grid above the pattern field.
		note.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4));

		// The label is empty because the note above serves as its caption.
		StringFieldEditor editor = new StringFieldEditor(LFS_PATTERN_LAYOUT, "", getFieldEditorParent());
		editor.getTextControl(getFieldEditorParent());
		addField(editor);

		new Label(getFieldEditorParent(), SWT.NONE).setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false, 3, 4));

		note = new Label(getFieldEditorParent(), SWT.NONE);
		note.setText("This text editor will be launched for working with log files");
		note.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 2));
		// Also has an empty label, captioned by the second note.
		addField(new FileFieldEditor(LFS_TEXT_EDITOR, "", getFieldEditorParent()));

	}

	@Override
	public boolean performOk() {
		// Save errors are only printed. The page still returns the result of super.performOk().
		try {
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.performOk();
	}
}
