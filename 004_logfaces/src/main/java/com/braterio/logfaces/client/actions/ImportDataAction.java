/*
 * Imports an .lfb file into the server database. run first checks for a connection, then asks for
 * a file, then asks for an optional domain name, and finally schedules an ImportDataJob.
 * Cancelling either dialog ends the action without importing anything.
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

/**
 * Imports data from logFaces-formatted file into database.
 */
public class ImportDataAction extends Action {
	private final IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public ImportDataAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Import data into database");
		setToolTipText("Import external data into the database manually");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
		setId("com.braterio.logfaces.client.plugin.importData");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.importData");
	}

	/**
	 * Runs action.
	 */
	public void run() {
		// ensure connected
		if (LfsConnector.getInstance().getConnection() == null) {
			// Without a connection no dialog for the file is shown and nothing is imported.
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}

		// select file
		Shell shell = new Shell(window.getShell());
		shell.setLayout(new FillLayout());
		FileDialog dialog = new FileDialog(shell);
		dialog.setText("Import data from...");
		dialog.setFilterExtensions(new String[]{"*.lfb", "*.*"});
		dialog.setFilterNames(new String[]{"logFaces export files (*.lfb)", "All files (*.*)"});
		String fileName = dialog.open();
		// The temporary shell is disposed as soon as the file dialog closes; the domain prompt
		// that follows is parented to the window's own shell instead.
		shell.dispose();
		if (fileName == null) {
			return;
		}
		// With a null initial value and a null validator, any text, including an empty string, is
		// accepted when OK is pressed.
		InputDialog domainDialog = new InputDialog(window.getShell(), "Replace domain name?", "Specify a domain name if you want to associate this import with particular domain (application). Otherwise leave this field blank and data will be imported unmodified.", null, null);
		if (domainDialog.open() != Dialog.OK) {
			return;
		}
		String domain = domainDialog.getValue();
		// An empty entry becomes null, so the job gets null whenever no domain was typed; text
		// made only of spaces is not trimmed and is passed through unchanged.
		if (domain != null && domain.length() == 0) {
			domain = null;
		}

		ImportDataJob job = new ImportDataJob(window.getShell(), fileName, domain);
		// Runs as a user job, so its progress is visible to the user.
		job.setUser(true);
		job.schedule();
	}
}
