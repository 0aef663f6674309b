/*
 * Wraps a NamedRegexComposite as a single-column FieldEditor so a FieldEditorPreferencePage can
 * host it. The editor has no preference name and loads nothing, because the composite keeps its
 * own state, and storing just calls the composite's apply method.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.widgets.NamedRegexComposite;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class NamedRegexEditor extends FieldEditor {

	NamedRegexComposite composite;
	public NamedRegexEditor(Composite parent) {
		// FieldEditor's no-argument constructor builds no controls, so this constructor calls
		// createControl itself.
		createControl(parent);
	}
	@Override
	protected void adjustForNumColumns(int numColumns) {}

	@Override
	protected void createControl(Composite parent) {
		composite = new NamedRegexComposite( parent, SWT.NULL );
		GridLayout layout = new GridLayout();
		// One column with zero margins lets the composite span the full width of the parent it
		// takes over.
		layout.numColumns = getNumberOfControls();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 8;
		parent.setLayout(layout);
		doFillIntoGrid(parent, layout.numColumns);
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData gd = new GridData();		
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		parent.setLayoutData(gd);
		composite.setLayoutData(gd);
		composite.pack();
	}

	@Override
	protected void doLoad() {}

	@Override
	protected void doLoadDefault() {}

	@Override
	protected void doStore() {
		composite.apply();
	}

	// Without a preference name, FieldEditor.store would reset a null name after Defaults.
	@Override
	public void store() {
		doStore();
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}
}
