/*
 * Shows a modal, resizable dialog listing the source locations whose log messages the perspective
 * ignores, and lets the user remove some or all of them from the given PerspectiveSettingsVO. Each
 * row shows a LocationInfo's fullInfo text and keeps the LocationInfo object as its item data.
 * Removal therefore hands the same object back to the settings instead of working from the text.
 * Both remove buttons change the settings and then close the dialog with OK. The shell icon is
 * created per dialog and released when the shell is disposed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import org.apache.log4j.spi.LocationInfo;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class IgnoreListDialog extends Dialog {
    private PerspectiveSettingsVO settings;
    private String title;
    private String message;
    /**
     * A plain SWT table, filled once in createDialogArea and read by both remove listeners.
     */
    private Table table;

    public IgnoreListDialog(Shell parentShell, PerspectiveSettingsVO settings) {
        super(parentShell);
        this.settings = settings;
        title = "Ignore list by location";
        message = "Log messages from those locations in source will be ignored by this perspective";
        // The button bar gets only the two remove buttons, so closing the shell is how the user
        // leaves without changes.
        setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        container.setLayout(gridLayout);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;

        Label label = new Label(container, SWT.WRAP);
        label.setText(message);
        label.setLayoutData(gd);

        table = new Table(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

        gd = new GridData();
        gd.horizontalSpan = 1;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.verticalSpan = 1;
        gd.heightHint = 200;
        table.setLayoutData(gd);
      
        // Every ignore list element is cast to LocationInfo, so any other element type fails here
        // with a ClassCastException.
        for (Object o : settings.getIgnoreList()) {
            LocationInfo info = (LocationInfo) o;
            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(0, info.fullInfo);
            // Storing the entry itself lets RemoveListener pass the exact object to
            // removeIgnoreItem.
            ti.setData(info);
        }
        
        return container;

    }

    /**
     * Centres the shell inside the display's client area. For example, a 1600x900 area at (0,0)
     * and the 420x380 size set above give (590, 260).
     */
    private void setCentered() {
        Display display = getShell().getDisplay();
        int width = display.getClientArea().width;
        int height = display.getClientArea().height;

        getShell().setLocation((width - getShell().getSize().x) / 2 + display.getClientArea().x,
                (height - getShell().getSize().y) / 2 + display.getClientArea().y);
    }

    /**
     * The ids only keep the two buttons distinct. The real action comes from the attached
     * listeners, not from buttonPressed.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        Button button = createButton(parent, IDialogConstants.SELECT_ALL_ID, "Remove selected", false);
        button.addSelectionListener(new RemoveListener());

        button = createButton(parent, IDialogConstants.DESELECT_ALL_ID, "Remove all", false);
        button.addSelectionListener(new RemoveAllListener());
        
        getShell().setSize(420, 380);
        setCentered();
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
        // The image is an OS resource owned by this shell, hence the dispose listener that frees
        // it.
        final Image image = MainPlugin.getImageDescriptor("icons/eclipse3_view.gif").createImage();
        newShell.setImage(image);
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
    }

    /**
     * Opens the dialog at the current mouse position.
     */
    protected Point getInitialLocation(Point initialSize) {
        return Display.getCurrent().getCursorLocation();
    }
    
    /**
     * Collects the LocationInfo behind every selected row before table.remove(sel) disposes the
     * items, then closes with OK. An empty selection removes nothing but still closes the dialog.
     */
    class RemoveListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            int[] sel = table.getSelectionIndices();
            for (int index : sel) {
                TableItem ti = table.getItem(index);
                LocationInfo entry = (LocationInfo)ti.getData();
                settings.removeIgnoreItem(entry);
            }
            table.remove(sel);
            okPressed();
        }
    }
    
    /**
     * Clears the visible rows and the settings' location ignore list, then closes with OK.
     */
    class RemoveAllListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            table.removeAll();
            settings.clearIgnoreList();
            okPressed();
        }
    }    
    
    
}
