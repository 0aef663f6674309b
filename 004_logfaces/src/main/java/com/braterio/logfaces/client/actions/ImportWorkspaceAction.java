/*
 * Lets the user pick a workspace file and loads it through Workspace.loadFromFile, which replaces
 * the perspectives and queries in the shared models. Open editors are closed before loading. The
 * result is reported in a dialog, and the temporary shell is disposed on every path out of run.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Workspace;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Imports workspace from file.
 */
public class ImportWorkspaceAction extends Action {
	private final IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public ImportWorkspaceAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Import workspace");
		setToolTipText("Import workspace from file");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
		setId("com.braterio.logfaces.client.plugin.importWorkspace");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.importWorkspace");
	}

	/**
	 * Runs importer.
	 */
	public void run() {
		if (window != null) {
			// ask for file name
			Shell shell = new Shell(window.getShell());
			shell.setLayout(new FillLayout());
			FileDialog dialog = new FileDialog(shell);
			dialog.setText("Import workspace file name");
			dialog.setFilterExtensions(new String[]{"*.lfs", "*.*"});
			dialog.setFilterNames(new String[]{"logFaces Workspace files (*.lfs)", "All files (*.*)"});
			dialog.setFilterPath("c:/");
			String fileName = dialog.open();
			// Cancelling disposes the shell and leaves the open editors untouched.
			if (fileName == null) {
				shell.dispose();
				return;
			}

			// try to import workspace
			try {
				// The false argument closes editors without prompting to save, so unsaved changes
				// are dropped. Because this happens before loading, the editors are already closed
				// even if the load then fails.
				window.getActivePage().closeAllEditors(false);
				// Unlike the export action, no extension is appended: the file is read exactly as
				// chosen.
				Workspace.getInstance().loadFromFile(new File(fileName));
				MessageDialog.openInformation(shell, "Success", "Workspace successfully imported");
			} catch (Exception e) {
				MessageDialog.openError(shell, "Import failed", e.getMessage());
			}
			shell.dispose();
		}
	}
}
