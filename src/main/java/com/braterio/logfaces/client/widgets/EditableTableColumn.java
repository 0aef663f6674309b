package com.braterio.logfaces.client.widgets;

import org.eclipse.swt.widgets.TableColumn;

/**
 * A column of an {@link EditableTable} whose cells can be edited in place.
 */
public class EditableTableColumn extends TableColumn {

	public EditableTableColumn(EditableTable parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// marks a column as editable
	}
}
