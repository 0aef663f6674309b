/*
 * Uploads the current workspace to the connected server under a name the user chooses. run checks
 * the connection and fetches the names already shared. It then repeats the name prompt until the
 * name is new or the user confirms replacing the existing one. Finally it serializes the workspace
 * into memory and uploads the bytes. An UndeclaredThrowableException is reported as a server
 * without shared-workspace support, and any other failure shows the cause's message when there is
 * one.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.LfsConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Saves current workspace on a server
 */
public class ShareWorkspaceAction extends Action {

	public ShareWorkspaceAction() {
		super();
		setText("Share this workspace");
		setToolTipText("Sends current workspace to logFaces server to be visible for other users");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/contacts.png"));
		setId(this.getClass().getName());
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		Workspace workspace = WorkspaceHolder.getInstance()
				.getCurrentWorkspace();
		LfsConnector connector = LfsConnector.getInstance();
		if (!connector.isConnected()) {
			MessageDialog
					.openError(
							window.getShell(),
							"No connection",
							"Unable to share workspace because there is no connection to logFaces server");
			return;
		}
		// A null window or null current workspace ends the action silently.
		if (window != null && workspace != null) {
			InputStream is = null;
			try {
				String wsname = null;
				// Fetched once before prompting, so names shared by others during the prompt are
				// not detected.
				List<String> list = connector.getConnection().listWorkspaces(
						connector.getSid());
				// The loop repeats only when the name is already listed and the user declines
				// replacement. For example, with "a" and "b" already shared, typing "a" and
				// answering No prompts again, while typing "c" exits. Cancel at any point ends the
				// whole action.
				do {

					InputDialog input = new InputDialog(
							window.getShell(),
							"Workspace name",
							"Give a shared name to this workspace\n"
									+ "Other users will be able to use this workspace by this name:",
							workspace.getName(), null);
					if (input.open() != 0) {
						return;
					}
					wsname = input.getValue();
				} while (list.contains(wsname)
						&& !MessageDialog.openQuestion(
								window.getShell(),
								"Please confirm",
								"Workspace with such name already shared on this server.\n"
										+ "Note that replacing it will affect other users.\n\n"
										+ "OK to replace?"));

				// The workspace is written to memory. toString and getBytes use the platform
				// default charset, and trim strips surrounding whitespace before upload.
				OutputStream os = new ByteArrayOutputStream();
				workspace.save(wsname, os, false);
				is = new ByteArrayInputStream(os.toString().trim().getBytes());
				connector.getConnection().uploadWorkspace(connector.getSid(),
						wsname, true, is);
				MessageDialog
						.openInformation(
								window.getShell(),
								"Done",
								"Workspace is uploaded to your logFaces server.\n"
										+ "Others may now use it by doing 'File/Import workspace from server' ");
			} catch (UndeclaredThrowableException e) {
				// This exception is taken to mean the server lacks the shared-workspace call; the
				// exception itself is not shown.
				MessageDialog
						.openError(
								window.getShell(),
								"Not supported",
								"This server version doesn't support shared workspaces.\n"
										+ "Consider upgrading.");
			} catch (Exception ex) {
				// The cause's message is preferred because the failure is usually wrapped by the
				// connection layer.
				Throwable cause = ex.getCause();
				MessageDialog.openError(window.getShell(), "Export failed",
						cause != null ? cause.getMessage() : ex.getMessage());
			} finally {
				// Tolerates a null stream when the failure happened before the upload bytes were
				// created.
				IOUtils.closeQuietly(is);
			}
		}
	}
}
