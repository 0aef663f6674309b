/*
 * Opens the server's administration web console at a URL built from the connection preferences.
 * run checks the connection and then does its work under a busy cursor. On Linux it hands the URL
 * to the system's default program. On other platforms it activates an already open
 * AdminConsoleEditor or opens a new one for the URL. The second constructor supplies a path offset
 * that is appended to the URL and uses a different label.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.AdminConsoleEditor;
import com.braterio.logfaces.client.editors.AdminConsoleInput;
import com.braterio.logfaces.client.net.LfsConnector;
import org.springframework.util.StringUtils;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Opens server administration console
 */
public class ShowAdminConsoleAction extends Action implements IAction {

	/**
	 * Path appended after the port; when it is empty or blank, the URL ends at host:port.
	 */
	private String offset = "";
	

	public ShowAdminConsoleAction() {
		super();
		setId(this.getClass().getName());
		setText("&Server administration");
		setToolTipText("Open server administration console");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_task.gif"));
	}
	
	public ShowAdminConsoleAction(String offset) {
		super();
		this.offset = offset;
		setId(this.getClass().getName());
		setText("&Administration console");
		setToolTipText("Open administration console");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_task.gif"));
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (LfsConnector.getInstance().getConnection() == null) {
			MessageDialog.openError(window.getShell(),
					"Not connected to server",
					"Please try again when connection regained");
			return;
		}
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			@Override
			public void run() {
				IEclipsePreferences prefs = Application.getPrefs();
				String adminUrl = String.format("%s://%s:%d%s", prefs.getBoolean("lfs_ssl", false)?"https":"http", prefs.get("lfs_host_name", "localhost"), 
						prefs.getInt("lfs_port_num", 80), StringUtils.hasText(offset)?offset:"");
				// Linux always returns after this branch, so the embedded editor is never used
				// there.
				if (Util.isLinux() ) {
					if (!Program.launch(adminUrl)) {
						MessageDialog.openError(window.getShell(), "Error",
								"Unable to run default browser. Please navigate to this url manually: "+adminUrl);					
					}
					return;
				}
				if (window != null) {
					try {
						IWorkbenchPage page = window.getActivePage();
						IEditorReference[] refs = page.getEditorReferences();
						if (refs == null) {
							return;
						}
						for (int i = 0; i < refs.length; i++) {
							// getEditor(false) does not restore editors that have not been created
							// yet, so such editors return null and are not matched.
							IEditorPart editor = refs[i].getEditor(false);
							if (editor instanceof AdminConsoleEditor) {
								// An existing console is only brought to front; its URL is not
								// changed, even if this instance's offset differs.
								page.activate(editor);
								return;
							}
						}		
						AdminConsoleInput input = new AdminConsoleInput(adminUrl);
						// The id must match the editor id registered for AdminConsoleEditor.
						page.openEditor(input, "com.braterio.logfaces.client.editors.AdminConsoleEditor");
					} catch (Exception e) {
						e.printStackTrace();
						MessageDialog.openError(window.getShell(), "Error",
								"Unable to open admin page: "+e.getMessage());
					}
				}
			}
		});
	}
}
