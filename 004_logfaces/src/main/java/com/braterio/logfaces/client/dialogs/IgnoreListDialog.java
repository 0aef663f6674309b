/*
 * Lists the source locations a perspective's settings currently ignore and lets the user drop some
 * or all of them. Rows are added straight to the table from the settings' ignore list, each
 * carrying its LocationInfo as item data. The two button handlers use that data to remove entries
 * from the settings object itself and then close the dialog through okPressed, so there is no
 * separate confirm step. While the dialog area exists, the table serves as the workbench site's
 * selection provider, and the earlier provider is put back when the table is disposed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ListModel;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.Set;

import org.apache.log4j.spi.LocationInfo;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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

public class IgnoreListDialog extends Dialog {

	private PerspectiveSettingsVO settings;
	private String title;
	private String message;
	private TableViewer tableViewer;
	private ListModel model;
	private IWorkbenchPartSite site;

	public IgnoreListDialog(IWorkbenchPartSite site, PerspectiveSettingsVO settings) {
		super(site.getShell());
		this.settings = settings;
		this.site = site;

		this.title = "Ignore list by location";
		this.message = "Those locations are automatically ignored by this perspective";

		// The model is only handed to the viewer as input; the removal handlers work on the table
		// rows and the settings object, not on it.
		this.model = new ListModel(settings.getIgnoreList());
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

		tableViewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

		tableViewer.setContentProvider(new BaseWorkbenchContentProvider());
		tableViewer.setLabelProvider(new WorkbenchLabelProvider());
		tableViewer.setInput(model);

		// The previous provider is captured first so the dispose listener can restore it; without
		// that the site would keep a provider whose table no longer exists.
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
		// Asks for 200 pixels of table height; the grab flags let the table grow when the
		// resizable shell is enlarged.
		tableData.heightHint = 200;

		tableViewer.getTable().setLayoutData(tableData);

		// The raw cast is unchecked: each element is read as a LocationInfo, and any other element
		// type fails with ClassCastException inside this loop. The full location text fills column
		// 0, and the object itself is kept as data for the remove handler.
		Set<LocationInfo> set = (Set<LocationInfo>) (Set) settings.getIgnoreList();
		for (LocationInfo logInfo : set) {
			TableItem item = new TableItem(tableViewer.getTable(), SWT.NONE);
			item.setText(0, logInfo.getFullInfo());
			item.setData(logInfo);
		}

		return composite;
	}

	/**
	 * Centers the shell in the display's client area using the shell's current size, so the size
	 * must be set first. For a 1920x1080 area at (0,0) and a 420x380 shell: x = (1920 - 420) / 2 =
	 * 750, y = (1080 - 380) / 2 = 350.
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
	 * Only the two removal buttons are created, so there is no OK or Cancel; JFace's default
	 * buttonPressed does nothing for these ids, leaving the listeners to act. The size is fixed
	 * before setCentered, which reads it.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		Button sel = createButton(parent, IDialogConstants.SELECT_ALL_ID, "Remove selected", false);
		sel.addSelectionListener(new RemoveListener());
		Button uns = createButton(parent, IDialogConstants.DESELECT_ALL_ID, "Remove all", false);
		uns.addSelectionListener(new RemoveAllListener());

		getShell().setSize(420, 380);
		setCentered();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
		final Image image = MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif").createImage();
		shell.setImage(image);
		// The icon image is created per dialog and released when the shell is disposed.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
	}

	/**
	 * Reads each highlighted row's LocationInfo and removes it from the settings before the rows
	 * are removed, since getItem by index only works while the rows are still there. The dialog
	 * then closes with OK even when nothing was highlighted.
	 */
	class RemoveListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			int[] selectionIdxs = tableViewer.getTable().getSelectionIndices();
			for (int idx : selectionIdxs) {
				LocationInfo li = (LocationInfo) tableViewer.getTable().getItem(idx).getData();
				settings.removeIgnoreItem(li);
			}
			tableViewer.getTable().remove(selectionIdxs);

			okPressed();
		}
	}

	class RemoveAllListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			tableViewer.getTable().removeAll();
			// Clears both the table and the settings' ignore list, then closes with OK.
			settings.clearIgnoreList();

			okPressed();
		}
	}

}
