/*
 * Lists the workspaces shared on the connected server, lets the user pick one in a list dialog,
 * downloads it and hands the stream to WorkspaceHolder for import. The steps run in a fixed order:
 * check the connection, list, choose, download, close all editors, terminate the connection, then
 * import. Cancelling the editor close abandons the download and keeps the current workspace. An
 * UndeclaredThrowableException from any call in the try block is reported as a server without
 * shared-workspace support; other failures show the cause's message when there is one, else the
 * exception's own.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.net.LfsConnector;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

public class LoadSharedWorkspaceAction extends Action {

	public LoadSharedWorkspaceAction() {
		setText("Import workspace from server");
		setToolTipText("Lets selecting and loading server shared workspace");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
		setId(getClass().getName());
	}

	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The connection must already be up: the listing and download both use the current
		// connection and its session id.
		LfsConnector connector = LfsConnector.getInstance();
		if (!connector.isConnected()) {
			MessageDialog.openError(window.getShell(), "No connection", "Unable to list shared workspaces because there is no connection to logFaces server");
			return;
		}
		if (window != null) {
			try {
				connector = LfsConnector.getInstance();
				List<String> list = connector.getConnection().listWorkspaces(connector.getSid());
				// An empty list ends the action with an information box instead of showing an
				// empty chooser.
				if (list.isEmpty()) {
					MessageDialog.openInformation(window.getShell(), "Nothing to import", "This server doesn't have any shared workspaces.");
					return;
				}
				ListDialog dlg = new ListDialog(window.getShell());
				dlg.setContentProvider(new ArrayContentProvider());
				// Preselecting the first name means pressing OK straight away imports that
				// workspace, which getResult()[0] below reads.
				dlg.setInitialSelections(new Object[] { list.get(0) });
				dlg.setLabelProvider(new LabelProvider());
				dlg.setInput(list);
				dlg.setTitle("Server shared workspaces");
				dlg.setMessage(String.format("Those are workspaces shared on server %s,\nselect one to import into your environment", ConnectionProfile.getInstance().getServerHost()));
				if (dlg.open() == Dialog.OK) {
					String name = (String) dlg.getResult()[0];
					InputStream is = connector.getConnection().downloadWorkspace(connector.getSid(), name);
					// closeAllEditors(true) lets the user save or cancel; on false the user
					// cancelled, so the downloaded stream is closed and nothing is imported.
					if (!window.getActivePage().closeAllEditors(true)) {
						is.close();
						return;
					}
					// The current session ends before importNew, the same order NewWorkspaceAction
					// uses before switching workspaces.
					LfsConnector.getInstance().terminate();
					WorkspaceHolder.getInstance().importNew(name, is);
				}
				return;
			} catch (UndeclaredThrowableException e) {
				MessageDialog.openError(window.getShell(), "Not supported", "This server version doesn't support shared workspaces.\nConsider upgrading.");
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				// Failures are often wrapped, so the cause's message is preferred for the dialog
				// when present.
				Throwable cause = ex.getCause();
				MessageDialog.openError(window.getShell(), "Import failed", cause != null ? cause.getMessage() : ex.getMessage());
			}
		}
	}
}
