package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.widgets.PluginsComposite;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor around a PluginsComposite. It is never given a preference name. The composite
 * adds and removes plugins as the user asks; storing writes the workspace that lists them.
 */
public class PluginsEditor extends FieldEditor {

	PluginsComposite composite;
	public PluginsEditor(Composite parent) {
		createControl(parent);
	}
	@Override
	protected void adjustForNumColumns(int numColumns) {}

	@Override
	protected void createControl(Composite parent) {
		composite = new PluginsComposite( parent, SWT.NULL );
		GridLayout layout = new GridLayout();
		layout.numColumns = getNumberOfControls();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 8;
		// Replaces the parent's layout with a one-column grid with no margins, which makes the
		// composite the parent's only grid cell.
		parent.setLayout(layout);
		doFillIntoGrid(parent, layout.numColumns);
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData gd = new GridData();		
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// The same GridData instance goes to both parent and composite. Both fill and grab
		// horizontal space.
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
		try {
			WorkspaceHolder.getInstance().save();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}
}
