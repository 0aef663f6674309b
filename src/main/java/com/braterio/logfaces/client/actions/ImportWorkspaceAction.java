/*
 * Replaces the current workspace with one loaded from a workspace file chosen by the user. After
 * the file is picked, it asks for a workspace name unless the application runs in server mode. It
 * then closes all editors without saving, terminates the server connection and hands the name and
 * path to WorkspaceHolder.importNew. Success or failure is reported in a dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.LfsConnector;
import org.springframework.util.StringUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ImportWorkspaceAction extends Action {

	public ImportWorkspaceAction() {
        setText("Import workspace from file");
        setToolTipText("Import workspace from file");
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
        setId(getClass().getName());
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			Shell shell = new Shell(window.getShell());
			shell.setLayout(new FillLayout());

	        FileDialog dialog = new FileDialog(shell);
	        dialog.setText("Import workspace file name");

	        dialog.setFilterExtensions(new String[] {"*.lfs", "*.*"});
	        dialog.setFilterNames(new String[] {"logFaces Workspace files (*.lfs)", "All files (*.*)"});
	        String path = dialog.open();
	        if (path != null) {

	        	// In server mode the name prompt is skipped and the import always uses this fixed
	        	// name.
	        	String wsname = "My workspace";
	        	if (!Application.isServerMode()) {
	        		// The suggested name is the file name up to its first dot, so prod.backup.lfs
	        		// gives prod. tokenizeToStringArray drops empty tokens, so the whole file name
	        		// is used only when no token remains.
	        		String[] split = StringUtils.tokenizeToStringArray(dialog.getFileName(), ".");
		        	String defaultName = split.length == 0 ? dialog.getFileName() : split[0];
		        	InputDialog input = new InputDialog(shell, "Workspace name", "Give a friendly name to new workspace:", defaultName, null);
		        	if (input.open() != Dialog.OK) {  // cancelled
		        		shell.dispose();
		        		return;
		        	}
		        	wsname = input.getValue();
	        	}

				try {
					// Closing the editors and ending the connection both happen before importNew.
					// If either throws, the import is not attempted and the error dialog shows the
					// message.
					window.getActivePage().closeAllEditors(false);

					LfsConnector.getInstance().terminate();
					WorkspaceHolder.getInstance().importNew(wsname, path);

					MessageDialog.openInformation(shell, "Done", "Workspace successfully imported");

				} catch (Exception ex) {
					MessageDialog.openError(shell, "Import failed", ex.getMessage());
				}
	        }
	        shell.dispose();
		}
	}
}
