/*
 * Lets the user tick entries of a ChoiceModel in a checkbox table, optionally narrowed by a filter
 * field. The model holds the selection: model2table copies it onto the rows, and clicks and the
 * select/deselect-all buttons push row states back through selectItem. okPressed writes each shown
 * row's check into its ChoiceModelItem before closing. In single-selection mode the all-buttons
 * are left out, and each click re-syncs every row from the model.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.ChoiceModelItem;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ListSelectionDialog extends Dialog {
	private String title;
	private String image;
	private TableViewer tableViewer;
	private ChoiceModel model;
	private Text filterText;
	private boolean filter = true;
	/**
	 * The parent shell's bounds, set only by the first constructor; the others leave it null, and
	 * placement then falls back to the mouse pointer.
	 */
	private Rectangle bounds;
	private ImageHolder images = ImageHolder.getInstance();

	public ListSelectionDialog(Shell shell, String title, String image,
			ChoiceModel model) {
		super(shell);
		this.title = title;
		this.image = image;
		this.model = model;
		this.bounds = shell.getBounds();
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	public ListSelectionDialog(String title, String image, ChoiceModel model) {
		super(Application.getShell());
		this.title = title;
		this.image = image;
		this.model = model;
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	/**
	 * The filter flag must be set before open, since createDialogArea decides once whether to
	 * build the filter row.
	 */
	public ListSelectionDialog(String title, String image, ChoiceModel model,
			boolean filter) {
		this(title, image, model);
		this.filter = filter;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);

		if (filter) {
			Label label = new Label(container, SWT.NONE);
			label.setText("Filter :");

			filterText = new Text(container, SWT.BORDER);
			filterText.setLayoutData(new GridData(GridData.FILL,
					GridData.FILL, false, false, 1, 1));
			filterText.addKeyListener(new FilterListener());
		}

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.CHECK
				| SWT.V_SCROLL | SWT.H_SCROLL);

		tableViewer.setContentProvider(new ThisContentProvider());
		tableViewer.setLabelProvider(new ThisTableLabelProvider());
		// The model itself is the input; the content provider ignores the argument and reads the
		// model field directly.
		tableViewer.setInput(model);

		tableViewer.getTable().addMouseListener(new ClickListener());

		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.verticalSpan = 1;
		// A 200 px height hint keeps the table from collapsing while it still grows with the
		// window.
		gd.heightHint = 200;
		tableViewer.getTable().setLayoutData(gd);
		tableViewer.getTable().setFocus();

		// Rows exist once setInput has run, so their check marks can now be taken from the model.
		model2table();
		
		return container;
	}

	class ThisContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			return model.getItems();
		}

	}

	class ThisTableLabelProvider implements ITableLabelProvider {

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Every column shows the element's toString, which is the same string used as the key in
		 * model2table, table2model and the click handler.
		 */
		public String getColumnText(Object element, int columnIndex) {
			return element.toString();
		}

	}

	/**
	 * Only valid once the shell exists. Example: a 1920x1080 client area at (0, 0) and a 400x300
	 * shell give (760, 390).
	 */
	public void setCentered() {
		Display display = getShell().getDisplay();
		int width = display.getClientArea().width;
		int height = display.getClientArea().height;
		getShell().setLocation(
				(width - getShell().getSize().x) / 2
						+ display.getClientArea().x,
				(height - getShell().getSize().y) / 2
						+ display.getClientArea().y);
	}

	/**
	 * Select all and Deselect all are built only for multiple choice, so single-selection models
	 * get just OK and Cancel, with OK as the default button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		if (!model.isSingleSelection()) {
			Button button = createButton(parent, IDialogConstants.SELECT_ALL_ID,
					"Select all", false);
			button.addSelectionListener(new SelectListener());
			button = createButton(parent, IDialogConstants.DESELECT_ALL_ID,
					"Deselect all", false);
			button.addSelectionListener(new DeselectListener());
		}
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
		newShell.setImage(images.getImage(image));

		// Grows the parent's bounds by 10 px on each side, e.g. a parent at (100, 50) sized
		// 800x600 gives (90, 40) sized 820x620.
		if (bounds != null)
			newShell.setBounds(bounds.x - 10, bounds.y - 10, bounds.width + 20,
					bounds.height + 20);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Uses the same 10 px offset as configureShell when parent bounds are known; otherwise the
		// window opens at the mouse pointer.
		return bounds != null ? new Point(bounds.x - 10, bounds.y - 10) : Display.getCurrent().getCursorLocation();
	}
	
	@Override
	protected void okPressed() {
		// Each row's data is cast to ChoiceModelItem, so the model's items must be of that type;
		// rows hidden by the filter are not visited by this loop.
		for (TableItem ti : tableViewer.getTable().getItems()) {
			ChoiceModelItem item = (ChoiceModelItem)ti.getData();
			item.setSelected(ti.getChecked());
		}
		super.okPressed();
	}
	
	class SelectListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			for (TableItem item : tableViewer.getTable().getItems())
				item.setChecked(true);
			table2model();
		}
	}

	class DeselectListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			for (TableItem item : tableViewer.getTable().getItems())
				item.setChecked(false);
			table2model();
		}
	}
	
	class ClickListener extends MouseAdapter {
		public void mouseUp(MouseEvent e) {
			// A mouse-up over empty table space finds no row and is ignored; otherwise the row's
			// current check state is passed to the model under the row's text.
			TableItem item = tableViewer.getTable().getItem(new Point(e.x, e.y));
			if (item == null)
				return;

			model.selectItem(item.getData().toString(), item.getChecked());
			
			// In single-selection mode every row is re-checked from the model and the viewer
			// refreshed, so the table shows the model's state for all rows, not just the clicked
			// one.
			if (model.isSingleSelection()) {
				model2table();
				tableViewer.refresh();
			}
		}
	}
	
	class FilterListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
		}

		/**
		 * Runs on key release so the text already holds the typed character; the viewer is
		 * refreshed for the new filter, and check marks are then reapplied from the model to the
		 * rows now shown.
		 */
		public void keyReleased(KeyEvent e) {
			model.setFilter(filterText.getText());
			tableViewer.refresh();
			model2table();
		}
	}

	/**
	 * Copies the selection from the model onto each row, keyed by the string of the row's data.
	 */
	private void model2table() {
		for (TableItem item : tableViewer.getTable().getItems()) {
			String name = item.getData().toString();
			item.setChecked(model.isItemSelected(name));
		}
	}
	
	/**
	 * The opposite direction: pushes each row's check state into the model under the same key.
	 */
	private void table2model() {
		for (TableItem item : tableViewer.getTable().getItems()) {
			model.selectItem(item.getData().toString(), item.getChecked());
		}
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}
}
