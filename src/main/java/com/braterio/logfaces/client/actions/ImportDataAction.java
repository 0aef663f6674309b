/*
 * Lets the user pick an export file or a log4j XML file and an optional domain name, then imports
 * the file into the server database in a background job. run checks for a server connection first,
 * then asks for the file and then the domain, and stops silently if either dialog is cancelled.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.ImportDataJob;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * imports external data into logfaces db
 * 
 */
public class ImportDataAction extends Action {

	public ImportDataAction() {
        setText("Import data into database");
        setToolTipText("Import external data into the database manually");
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
        setId(getClass().getName());
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (LfsConnector.getInstance().getConnection() == null) {
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}
		// A temporary child shell parents the file dialog and is disposed as soon as the dialog
		// returns, before the chosen path is checked.
		Shell shell = new Shell(window.getShell());
		shell.setLayout(new FillLayout());

        FileDialog dialog = new FileDialog(shell);
        dialog.setText("Import data from...");

        dialog.setFilterExtensions(new String[] {"*.lfb", "*.xml", "*.*"});
        dialog.setFilterNames(new String[] {"logFaces export files (*.lfb)", "log4j xml files (*.xml)", "All files (*.*)"});
        String path = dialog.open();
        shell.dispose();
        if (path == null) return;  // cancelled

        InputDialog dlg = new InputDialog(window.getShell(), "Replace domain name?",
        		"Specify a domain name if you want to associate this import with particular domain (application)."
            + " Otherwise leave this field blank and data will be imported unmodified.", null, null);
        if (dlg.open() != Dialog.OK) return;  // cancelled
        String domain = dlg.getValue();
        // A blank field becomes null, which the prompt describes as importing the data unmodified;
        // any non-empty value is passed to ImportDataJob as typed.
        if (domain != null && domain.length() == 0) domain = null;

        ImportDataJob job = new ImportDataJob(path, domain);
        // Marked as a user job so the platform shows its progress to the user.
        job.setUser(true);
        job.schedule();
	}
}
