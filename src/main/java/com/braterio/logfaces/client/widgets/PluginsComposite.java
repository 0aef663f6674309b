/*
 * Shows the workspace plugins in a single-column table with four buttons above it: add local
 * files, import from the server, remove the selected rows and synchronize with the server. Each
 * action disables the controls while it runs, changes plugins through the PluginsDelegate
 * singleton, and then rebuilds the table from getWorkspacePlugins. Add and remove refresh the
 * table directly. Import and sync re-enable the controls and refresh the table only when the
 * Runnable handed to their action or job is run. Which buttons become enabled depends on server
 * mode and Compatibility.canUsePlugins, and this is worked out again on every enableControls call.
 */
package com.braterio.logfaces.client.widgets;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.actions.ImportPluginsAction;
import com.braterio.logfaces.client.jobs.SyncPluginsJob;
import com.braterio.logfaces.client.model.PluginVO;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The top row holds a label and the four action buttons, and the plugin table sits below them.
 */
public class PluginsComposite extends Composite {
    private static Logger log = LogManager.getLogger(PluginsComposite.class);
    private ImageHolder images = ImageHolder.getInstance();
    private Button buttonAdd;
    private Button buttonImport;
    private Button buttonRemove;
    private Button buttonSync;
    private Table table;

    /**
     * Five grid columns fit the label plus four buttons in one row, and the table's horizontal
     * span of 5 in createView must match this count. createView runs before populateTable because
     * populateTable writes into the table field that createView assigns.
     */
    public PluginsComposite(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 5;
        setLayout(gridLayout);
        createView();
        populateTable();
        pack();
    }

    private void createView() {
        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
        label.setText("Currently used plugins:");

        buttonAdd = new Button(this, SWT.NONE);
        buttonAdd.setToolTipText("Add plugin from local files");
        buttonAdd.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        buttonAdd.setImage(images.getImage("icons/add.gif"));
        buttonAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addPlugin();
            }
        });

        buttonImport = new Button(this, SWT.NONE);
        buttonImport.setToolTipText("Import plugins from server");
        buttonImport.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        buttonImport.setImage(images.getImage("/icons/eclipse3_import.gif"));
        buttonImport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importPlugins();
            }
        });

        buttonRemove = new Button(this, SWT.NONE);
        buttonRemove.setToolTipText("Remove selected plugins");
        buttonRemove.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        buttonRemove.setImage(images.getImage("icons/close.gif"));
        buttonRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removePlugins();
            }
        });

        buttonSync = new Button(this, SWT.NONE);
        buttonSync.setToolTipText("Synchronize local plugins with server");
        buttonSync.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        buttonSync.setImage(images.getImage("/icons/eclipse3_update.gif"));
        buttonSync.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                syncPlugins();
            }
        });

        // SWT.MULTI lets several rows be selected so removePlugins can drop them in one click, and
        // FULL_SELECTION highlights the whole row.
        table = new Table(this, SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.BORDER);
        // The table spans all five columns and grabs spare space both ways, while heightHint 200
        // sets its preferred height.
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 5, 1);
        gridData.heightHint = 200;
        table.setLayoutData(gridData);
        table.setLinesVisible(false);
        table.setHeaderVisible(false);

        enableControls(true);
    }

    /**
     * Rebuilds the rows from scratch; removeAll comes first so repeated calls do not duplicate
     * rows. Each row keeps its PluginVO as item data, which removePlugins reads back to know what
     * to delete.
     */
    private void populateTable() {
        ImageHolder images = ImageHolder.getInstance();
        table.removeAll();

        for (PluginVO pvo : PluginsDelegate.getInstance().getWorkspacePlugins()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setImage(0, images.getImage("/icons/plugin.gif"));
            item.setText(0, pvo.getName());
            item.setData(pvo);
        }
    }

    /**
     * Passing true does not enable everything. Add needs non-server mode, and import and sync also
     * need Compatibility.canUsePlugins(); only remove and the table follow the flag alone. For
     * example, in server mode enableControls(true) still leaves add, import and sync disabled.
     */
    private void enableControls(boolean enable) {
        buttonAdd.setEnabled(enable && !Application.isServerMode());
        buttonImport.setEnabled(enable && !Application.isServerMode() && Compatibility.canUsePlugins());
        buttonSync.setEnabled(enable && !Application.isServerMode() && Compatibility.canUsePlugins());
        buttonRemove.setEnabled(enable);
        table.setEnabled(enable);
    }

    private void addPlugin() {

	Utils.displayOneTimeTipModal("tip_addplugin",
	"You will be prompted to select plugin files for storing in this workpsace.\n" +
	        "Make sure to select ALL dependencies relevant for the plugin.\n\n" +
	        "(this message will not appear again)");

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN | SWT.MULTI);
        dialog.setText("Select plugin files");
        dialog.setFilterExtensions(new String[] { "*.*" });
        dialog.setFilterNames(new String[] { "All files (*.*)" });
        // A null result means the dialog was cancelled; it returns before the controls are
        // disabled, so there is nothing to restore.
        if (dialog.open() == null) {
            return;
        }

        try {
            enableControls(false);

            List<File> files = Lists.newArrayList();
            // getFileNames gives bare names relative to getFilterPath, so each full path is the
            // folder, the separator and the name, e.g. "/tmp" with "a.jar" becomes "/tmp/a.jar".
            for (String name: dialog.getFileNames()) {
                files.add(new File(String.format("%s%s%s", dialog.getFilterPath(), File.separator, name)));
            }
            
            // All chosen files go to the delegate in one call, and the table is refreshed only if
            // that call does not throw.
            PluginsDelegate.getInstance().addPlugin(files);
            populateTable();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            Utils.displayException("Failed", e.getMessage(), e);
        }

        // Reached after both success and a caught failure, so the controls never stay disabled
        // after an add.
        enableControls(true);
    }

    /**
     * The controls stay disabled until ImportPluginsAction invokes the callback, which re-enables
     * them and reloads the table.
     */
    private void importPlugins() {
        enableControls(false);
        
        new ImportPluginsAction(new Runnable() {public void run() {
            enableControls(true);
            populateTable();
        }}).run();
    }

    /**
     * Asks for confirmation first because the sync replaces existing plugins; declining changes
     * nothing.
     */
    private void syncPlugins() {
	  if (!MessageDialog.openQuestion(getShell(), "Please confirm", "This will download and replace all existing plugins from server")) {
	      return;
	  }
	  
        enableControls(false);
        SyncPluginsJob job = new SyncPluginsJob(new Runnable() {public void run() {
            enableControls(true);
            populateTable();
        }});
        // Marks the job as user-initiated for the Eclipse job framework. schedule() returns at
        // once, so the re-enable and refresh happen later in the callback.
        job.setUser(true);
        job.schedule();
    }

    /**
     * Removes each selected plugin from the delegate one by one and rebuilds the table once at the
     * end. It does not disable the controls, and an empty selection returns without touching
     * anything.
     */
    private void removePlugins() {
        TableItem[] selection = table.getSelection();

        if (selection == null || selection.length == 0) {
            return;
        }

        for (TableItem i: selection) {
            PluginVO pvo = (PluginVO)i.getData();
            PluginsDelegate.getInstance().remove(pvo);
        }

        populateTable();
    }
}
