package com.braterio.logfaces.client.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A table whose cells in {@link EditableTableColumn} columns are edited in place: a click on such a
 * cell opens a text field over it; Enter or leaving the field keeps the text, Escape drops it.
 */
public class EditableTable extends Table {

	private final TableEditor editor;

	public EditableTable(Composite parent, int style) {
		super(parent, style);
		editor = new TableEditor(this);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		addListener(SWT.MouseDown, this::edit);
	}

	private void edit(Event e) {
		Point pt = new Point(e.x, e.y);
		TableItem item = getItem(pt);
		if (item == null) {
			return;
		}
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumn(i) instanceof EditableTableColumn && item.getBounds(i).contains(pt)) {
				open(item, i);
				return;
			}
		}
	}

	private void open(TableItem item, int column) {
		Text text = new Text(this, SWT.NONE);
		text.setText(item.getText(column));
		text.addListener(SWT.FocusOut, e -> {
			item.setText(column, text.getText());
			text.dispose();
		});
		text.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				item.setText(column, text.getText());
				text.dispose();
			} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
				text.dispose();
				e.doit = false;
			}
		});
		editor.setEditor(text, item, column);
		text.selectAll();
		text.setFocus();
	}

	@Override
	protected void checkSubclass() {
		// a table with in-place editing
	}
}
