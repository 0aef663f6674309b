/*
 * Opens the server's web administration pages. It first checks that LfsConnector has a connection.
 * It then builds the page URL from three plugin preferences while a busy cursor is shown. On
 * systems other than Windows the URL goes to the default browser through SWT Program.launch. On
 * Windows it activates any open SupportEditor on the active page, then opens an AdminConsoleEditor
 * on an AdminConsoleInput that holds the URL, and reports a failed launch or any exception in an
 * error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.AdminConsoleInput;
import com.braterio.logfaces.client.editors.SupportEditor;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * opens web browser in admin console mode.
 */
public class ShowAdminConsoleAction extends Action implements IAction {
	/**
	 * Set once in the constructor; its shell parents every dialog and its active page receives the
	 * editor.
	 */
	private IWorkbenchWindow window;

	public ShowAdminConsoleAction(IWorkbenchWindow window) {
		this.window = window;
		setId("com.braterio.logfaces.client.plugin.adminconsole");
		setText("&Administration console");
		setToolTipText("Open administration console");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_task.gif"));
	}

	
	public void run() {
		// The connection is checked before anything else, so while it is missing no URL is built
		// and nothing is opened; the user only sees a retry message.
		if (LfsConnector.getInstance().getConnection() == null) {
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			public void run() {
				IPreferencesService prefs = Platform.getPreferencesService();
				String host = prefs.getString("com.braterio.logfaces.client.plugin", "lfs_host_name", "localhost", null);
				int port = prefs.getInt("com.braterio.logfaces.client.plugin", "lfs_port_num", -1, null);
				String adminHome = prefs.getString("com.braterio.logfaces.client.plugin", "lfs_admin_home", "/admin", null);
				String url = "http://" + host + ":" + port + adminHome;
				// outside Windows the system browser is launched, on Windows an editor is used
				if (! Application.isWindows()) {
					if (!Program.launch(url)) {
						MessageDialog.openError(window.getShell(), "Error", "Unable to run default browser. Please navigate to this url manually: " + url);
					}
				} else {
					if (window != null) {
						try {
							// activate open support editors, then open the admin console editor
							IWorkbenchPage page = window.getActivePage();
							IEditorReference[] all = page.getEditorReferences();
							IEditorPart editor;
							// The editor is opened only inside this check, so if the page returns
							// no reference array, nothing opens and no error is shown.
							if (all != null) {
								for (int i = 0; i < all.length; i++) {
									editor = all[i].getEditor(false);
									if (editor instanceof SupportEditor) {
										page.activate(editor);
									}
								}
								IEditorInput input = new AdminConsoleInput(url);
								page.openEditor(input, "com.braterio.logfaces.client.editors.AdminConsoleEditor");
							}
						} catch (Exception e) {
							e.printStackTrace();
							MessageDialog.openError(window.getShell(), "Error",
									"Unable to open admin page: " + e.getMessage());
						}
					}
				}

			}
		});
	}
}
