/*
 * Lets the user choose items from a caller-supplied ListModel by checking rows in a check-box
 * table. Each row is built from a model item, shows its toString text, starts checked when the
 * item is selected and keeps the item as data. Check and Uncheck only change the boxes of
 * highlighted rows. okPressed then copies every row's box state into its model item, so the
 * caller's model reflects the choice only after OK. As in the ignore list, the table stands in as
 * the site's selection provider until it is disposed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ListModel;
import com.braterio.logfaces.client.model.ListModelItem;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ListSelectionDialog extends Dialog {

	private String title;
	private String message;
	private TableViewer tableViewer;
	private ListModel model;
	private IWorkbenchPartSite site;

	/**
	 * The model is the caller's own object, and its items' selected flags are overwritten when OK
	 * is pressed.
	 */
	public ListSelectionDialog(IWorkbenchPartSite site, String title, String message, ListModel model) {
		super(site.getShell());
		this.site = site;
		this.title = title;
		this.message = message;
		this.model = model;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		GridData labelData = new GridData();
		labelData.horizontalSpan = 1;
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalAlignment = GridData.FILL;

		Label label = new Label(composite, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(labelData);
		
		Label l2 = new Label(composite, SWT.WRAP);
		// Tells the user that leaving every row unchecked makes the parameter ignored.
		l2.setText("(if none selected, this parameter will be ignored)");
		l2.setLayoutData(labelData);

		// SWT.CHECK adds a box to each row, separate from the highlight selection that SWT.MULTI
		// allows for several rows at once.
		tableViewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);

		tableViewer.setContentProvider(new BaseWorkbenchContentProvider());
		tableViewer.setLabelProvider(new WorkbenchLabelProvider());
		tableViewer.setInput(model);

		// The previous provider is restored when the table is disposed, so the site does not keep
		// pointing at a disposed table.
		final ISelectionProvider previousProvider = site.getSelectionProvider();
		site.setSelectionProvider(tableViewer);
		tableViewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				site.setSelectionProvider(previousProvider);
			}
		});

		GridData tableData = new GridData();
		tableData.horizontalSpan = 1;
		tableData.grabExcessHorizontalSpace = true;
		tableData.grabExcessVerticalSpace = true;
		tableData.horizontalAlignment = GridData.FILL;
		tableData.verticalAlignment = GridData.FILL;
		tableData.verticalSpan = 1;
		tableData.heightHint = 200;

		tableViewer.getTable().setLayoutData(tableData);

		// Keeping the model item as row data lets okPressed map each row back to its item without
		// relying on row order.
		ListModelItem[] items = model.getItems();
		for (int i = 0; i < items.length; i++) {
			TableItem item = new TableItem(tableViewer.getTable(), SWT.NONE);
			item.setText(0, items[i].toString());
			item.setChecked(items[i].isSelected());
			item.setData(items[i]);
		}

		return composite;
	}

	/**
	 * Same centering as in the ignore list: with a 1920x1080 area at (0,0) and a 420x380 shell the
	 * origin is (750, 350).
	 */
	private void setCentered() {
		Display display = getShell().getDisplay();
		int screenWidth = display.getClientArea().width;
		int screenHeight = display.getClientArea().height;
		int x = (screenWidth - getShell().getSize().x) / 2 + display.getClientArea().x;
		int y = (screenHeight - getShell().getSize().y) / 2 + display.getClientArea().y;
		getShell().setLocation(x, y);
	}

	/**
	 * Check and Uncheck reuse the select-all and deselect-all ids, which JFace's buttonPressed
	 * leaves alone, so they act only through their listeners and keep the dialog open. OK is the
	 * default button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		Button sel = createButton(parent, IDialogConstants.SELECT_ALL_ID, "Check", false);
		sel.addSelectionListener(new SelectListener());
		Button uns = createButton(parent, IDialogConstants.DESELECT_ALL_ID, "Uncheck", false);
		uns.addSelectionListener(new DeselectListener());
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// The size is set before centering because setCentered reads it.
		getShell().setSize(420, 380);
		setCentered();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
		shell.setImage(MainPlugin.getImageDescriptor("icons/add.gif").createImage());
	}

	@Override
	protected void okPressed() {
		// Cancel skips this copy, so changes made by Check or Uncheck stay out of the model.
		TableItem[] items = tableViewer.getTable().getItems();
		// Both checked and unchecked rows are written, so an item that started selected becomes
		// unselected if its box was cleared.
		for (int i = 0; i < items.length; i++) {
			ListModelItem modelItem = (ListModelItem) items[i].getData();
			modelItem.setSelected(items[i].getChecked());
		}
		super.okPressed();
	}

	/**
	 * Checks the box of every highlighted row; rows that are checked but not highlighted are left
	 * as they are.
	 */
	class SelectListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			TableItem[] tableItems = tableViewer.getTable().getSelection();
			Object[] selArray = sel.toArray();

			for (int i = 0; i < selArray.length; i++) {
				// The model item is left for okPressed to update.
				tableItems[i].setChecked(true);
			}
		}
	}

	/**
	 * Mirror of SelectListener: clears the box of every highlighted row and leaves other rows
	 * alone.
	 */
	class DeselectListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			Object[] selArray = sel.toArray();
			TableItem[] tableItems = tableViewer.getTable().getSelection();

			for (int i = 0; i < selArray.length; i++) {
				// The model item is left for okPressed to update.
				tableItems[i].setChecked(false);
			}
		}
	}

}
