/*
 * Shows a modal, resizable dialog listing the hosts whose log messages the perspective ignores,
 * and lets the user drop some or all of them from the given PerspectiveSettingsVO. The dialog area
 * puts a wrapped message above a multi-select table viewer, with one row per entry of the
 * settings' host ignore list. While the dialog is open, the table viewer is the workbench site's
 * selection provider, and the old provider comes back when the table is disposed. Each remove
 * button changes the settings object directly and then closes the dialog with OK.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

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
import org.eclipse.swt.graphics.Point;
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

public class IgnoreHostListDialog extends Dialog {
    private PerspectiveSettingsVO settings;
    private String title;
    private String message;
    /**
     * Created in createDialogArea, so the remove listeners must not run before the dialog area
     * exists.
     */
    private TableViewer tableViewer;
    private ChoiceModel model;
    /**
     * Kept so the site's selection provider can be swapped out while the dialog is open and put
     * back afterwards.
     */
    private IWorkbenchPartSite site;

    public IgnoreHostListDialog(IWorkbenchPartSite site, PerspectiveSettingsVO settings) {
        super(site.getShell());
        this.settings = settings;
        this.site = site;
        title = "Ignore hosts";
        message = "Log messages from those hosts will be ignored by this perspective";
        // Built from the location ignore list, not the host list. It only feeds the viewer's
        // input, while the visible rows are added from the host list below.
        model = new ChoiceModel(settings.getIgnoreList());
        // No OK or Cancel button is created, so the shell's close box is the only way to leave
        // without changing anything.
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

        tableViewer = new TableViewer(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        tableViewer.setContentProvider(new BaseWorkbenchContentProvider());
        tableViewer.setLabelProvider(new WorkbenchLabelProvider());
        tableViewer.setInput(model);
        // Captured as final so the dispose listener can put the site's provider back once the
        // table goes away.
        final ISelectionProvider previousProvider = site.getSelectionProvider();
        site.setSelectionProvider(tableViewer);
        tableViewer.getTable().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                site.setSelectionProvider(previousProvider);
            }
        });

        gd = new GridData();
        gd.horizontalSpan = 1;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.verticalSpan = 1;
        gd.heightHint = 200;
        tableViewer.getTable().setLayoutData(gd);
      
        // Each host entry is cast to String and becomes one row, with its text in column 0.
        // Removing a row later matches on this same text.
        for (Object item : settings.getHostIgnoreList()) {
            TableItem ti = new TableItem(tableViewer.getTable(), SWT.NONE);
            ti.setText(0, (String) item);
        }
        
        return container;

    }

    /**
     * Centres the shell in the display's client area, offset by that area's origin. For example, a
     * 1920x1080 area at (0,0) and a 420x380 shell give (750, 350). It uses the shell's current
     * size, so it must run after setSize.
     */
    private void setCentered() {
        Display display = getShell().getDisplay();
        int width = display.getClientArea().width;
        int height = display.getClientArea().height;

        getShell().setLocation((width - getShell().getSize().x) / 2 + display.getClientArea().x,
                (height - getShell().getSize().y) / 2 + display.getClientArea().y);
    }

    /**
     * The SELECT_ALL and DESELECT_ALL ids only tell the two buttons apart. The base buttonPressed
     * acts only on the OK and Cancel ids, so the added listeners do all the work.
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
        final Image image = MainPlugin.getImageDescriptor("icons/host.gif").createImage();
        newShell.setImage(image);
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
    }

    /**
     * Places the dialog at the mouse pointer.
     */
    protected Point getInitialLocation(Point initialSize) {
        return Display.getCurrent().getCursorLocation();
    }
    
    /**
     * Removes each selected host from the settings by its row text, then deletes those rows and
     * closes with OK. The texts must be read before table.remove(sel), because that call disposes
     * the items. With nothing selected, no entries are removed, but the dialog still closes.
     */
    class RemoveListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            int[] sel = tableViewer.getTable().getSelectionIndices();
            for (int index : sel) {
                TableItem ti = tableViewer.getTable().getItem(index);
                settings.removeHostIgnoreItem(ti.getText());
            }
            tableViewer.getTable().remove(sel);
            okPressed();
        }
    }
    
    /**
     * Empties both the table and the settings' host ignore list, then closes the dialog with OK.
     */
    class RemoveAllListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            tableViewer.getTable().removeAll();
            settings.clearHostIgnoreList();
            okPressed();
        }
    }    
    
    
}
