/*
 * Asks for a new workspace's name and server settings in NewWorkspaceDialog, has WorkspaceHolder
 * create it, then closes all editors, terminates the connection and switches to it. Creation
 * happens before editors are closed, so cancelling the close leaves the workspace created but not
 * active. Any exception shows its message in an error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.dialogs.NewWorkspaceDialog;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NewWorkspaceAction extends Action {

	public NewWorkspaceAction() {
		setText("New workspace");
		setToolTipText("Create new workspace");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
		setId(getClass().getName());
	}

	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			Shell shell = window.getShell();
			try {

				WorkspaceHolder wsh = WorkspaceHolder.getInstance();
				NewWorkspaceDialog dialog = new NewWorkspaceDialog(shell);
				// Every value passed to createNew comes from the dialog after OK, so a cancelled
				// dialog creates nothing.
				if (dialog.open() == Dialog.OK) {
					wsh.createNew(dialog.getName(), dialog.getHost(), dialog.getPort(), dialog.getUser(), dialog.getPassword(), dialog.isSsl(), dialog.isCopy());
					// closeAllEditors(true) prompts to save dirty editors; false means the user
					// cancelled, and the current workspace stays active.
					if (!window.getActivePage().closeAllEditors(true)) {
						return;
					}
					LfsConnector.getInstance().terminate();
					wsh.switchTo(dialog.getName());
				}
				return;
			} catch (Exception ex) {
				MessageDialog.openError(shell, "Failed", ex.getMessage());
			}
		}
	}
}
