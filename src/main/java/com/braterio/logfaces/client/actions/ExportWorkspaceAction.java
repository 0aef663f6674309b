/*
 * Exports the current workspace to an .lfs file chosen in a save dialog and reports success or
 * failure in a message box. If no workbench window is active, run does nothing.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ExportWorkspaceAction extends Action {


	/** Constructor */
	public ExportWorkspaceAction() {
		setText("Export workspace to file");
		setToolTipText("Export current workspace into a file");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
		setId(this.getClass().getName());
	}


	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			// A child shell of the active window is the parent of the dialogs. It is disposed on
			// the cancel path and again after the export attempt.
			Shell shell = new Shell(window.getShell());
			shell.setLayout(new FillLayout());
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setText("Export workspace file name");
			dialog.setFilterExtensions(new String[]{"*.lfs", "*.*"});
			dialog.setFilterNames(new String[]{"logFaces Workspace files (*.lfs)", "All files (*.*)"});
			// The suggested file name is the current workspace name plus .lfs.
			dialog.setFileName(WorkspaceHolder.getInstance().getCurrentWorkspace().getName() + ".lfs");
			String path = dialog.open();
			if (path == null) {
				shell.dispose();
				return;
			}
			// A missing extension is appended, so backup becomes backup.lfs.
			if (!path.endsWith(".lfs")) {
				path = path + ".lfs";
			}
			try {
				WorkspaceHolder.getInstance().export(new File(path));
				MessageDialog.openInformation(shell, "Success", "Workspace successfully exported");
			} catch (Exception ex) {
				// Any exception from the export is shown with its message, and the shell is still
				// disposed afterwards.
				MessageDialog.openError(shell, "Export failed", ex.getMessage());
			}
			shell.dispose();
		}
	}
}
