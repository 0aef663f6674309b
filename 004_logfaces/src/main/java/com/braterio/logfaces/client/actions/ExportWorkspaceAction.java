/*
 * Asks the user for a file name and writes the current workspace there through Workspace.saveAs.
 * Success or failure is reported in a dialog. A temporary child shell parents the dialogs and is
 * disposed on both the cancel path and the normal path.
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
 * Exports current workspace into a file.
 */
public class ExportWorkspaceAction extends Action {
	private final IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public ExportWorkspaceAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Export workspace");
		setToolTipText("Export current workspace into a file");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
		setId("com.braterio.logfaces.client.plugin.exportWorkspace");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.exportWorkspace");
	}

	/**
	 * Runs exporter.
	 */
	public void run() {
		if (window != null) {
			// ask for file name
			Shell shell = new Shell(window.getShell());
			// The shell exists only to own the dialogs opened in this method.
			shell.setLayout(new FillLayout());
			FileDialog dialog = new FileDialog(shell);
			dialog.setText("Export workspace file name");
			dialog.setFilterExtensions(new String[]{"*.lfs", "*.*"});
			dialog.setFilterNames(new String[]{"logFaces Workspace files (*.lfs)", "All files (*.*)"});
			dialog.setFilterPath("c:/");
			String fileName = dialog.open();
			if (fileName == null) {
				// Cancelling still disposes the temporary shell before returning.
				shell.dispose();
				return;
			}
			// Adds the extension when it is missing, so "ws" becomes "ws.lfs"; the check is
			// case-sensitive.
			if (!fileName.endsWith(".lfs")) {
				fileName += ".lfs";
			}

			// try to export workspace
			try {
				Workspace.getInstance().saveAs(new File(fileName));
				MessageDialog.openInformation(shell, "Success", "Workspace successfully exported");
			} catch (Exception e) {
				// The dialog shows the exception's message, which may be null for exceptions
				// created without one.
				MessageDialog.openError(shell, "Export failed", e.getMessage());
			}
			shell.dispose();
		}
	}
}
