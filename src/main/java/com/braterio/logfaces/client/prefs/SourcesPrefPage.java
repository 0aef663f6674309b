/*
 * Preference page that shows an explanatory label with the source-directory editor and the
 * source-URL editor below it. Both editors write straight into the SourceMappingModel singleton
 * when the page commits. performOk runs the base commit first. Only if that succeeds and the model
 * reports itself dirty does it run a FileIndexingAction and then clear the dirty flag, so
 * reindexing happens only after the model has flagged a change.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.FileIndexingAction;
import com.braterio.logfaces.client.model.SourceMappingModel;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SourcesPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public final static String ID = "com.braterio.logfaces.client.prefs.sources";

	public SourcesPrefPage() {
		super(GRID);
	}

	public void init(IWorkbench workbench) {
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
	}

	@Override
	protected void createFieldEditors() {
		Label label = new Label(getFieldEditorParent(), SWT.NONE);
		label.setText("Whenever source code will have to be displayed, it will be looked for in those directories and URLs.\n"
				+ "During lookup direcroties are scanned first.");
		// The text spans 3 columns and 4 rows. The blank labels that follow span 2 columns and
		// serve as spacers before each editor.
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4));
		label = new Label(getFieldEditorParent(), SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 4));
		FieldEditor pathEditor = new SourcePathEditor(getFieldEditorParent());
		addField(pathEditor);
		label = new Label(getFieldEditorParent(), SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 4));
		FieldEditor urlsEditor = new SourceUrlsEditor(getFieldEditorParent());
		addField(urlsEditor);
	}

	@Override
	public boolean performOk() {
		// The editors store into the model inside super.performOk, so the dirty check below must
		// come after it.
		boolean ret = super.performOk();
		if (ret && SourceMappingModel.getInstance().isDirty()) {
			new FileIndexingAction(false).run();
			// Dirty is cleared only after indexing has run, so a later OK with no further edits
			// does not index again.
			SourceMappingModel.getInstance().setDirty(false);
		}
		return ret;
	}
	
}
