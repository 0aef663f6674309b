/*
 * Opens the support page. The address comes from the lfs_support_url preference, or a built-in
 * default when that is unset, and is read while a busy cursor is shown. On systems other than
 * Windows the address goes to the default browser, with an error dialog if the launch fails. On
 * Windows any open SupportEditor is activated and a SupportEditor is then opened on a SupportInput
 * carrying the address.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.SupportEditor;
import com.braterio.logfaces.client.editors.SupportInput;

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
 * opens web browser in support mode.
 */
public class ShowSupportAction extends Action implements IAction {
	private IWorkbenchWindow window;

	public ShowSupportAction(IWorkbenchWindow window) {
		this.window = window;
		setId("com.braterio.logfaces.client.plugin.support");
		setText("&Report bug / request feature");
		setToolTipText("Open support ticket");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_debug3.gif"));
	}

	
	/**
	 * Unlike the admin console action, no server connection is checked, since the address comes
	 * from local preferences.
	 */
	public void run() {

		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			public void run() {

				String url = Application.getPrefs().get("lfs_support_url", "http://www.vendor.example/helpdesk");
				// outside Windows the system browser is launched, on Windows an editor is used
				if (! Application.isWindows()) {
					if (!Program.launch(url)) {
						MessageDialog.openError(window.getShell(), "Error", "Unable to run default browser. Please navigate to this url manually: " + url);
					}
				} else {
					if (window != null) {
						try {
							// activate open support editors, then open the support editor
							IWorkbenchPage page = window.getActivePage();
							IEditorReference[] all = page.getEditorReferences();
							IEditorPart editor;
							// openEditor runs only when the page returns a reference array;
							// otherwise the action ends silently.
							if (all != null) {
								for (int i = 0; i < all.length; i++) {
									editor = all[i].getEditor(false);
									if (editor instanceof SupportEditor) {
										page.activate(editor);
									}
								}
								IEditorInput input = new SupportInput(url);
								page.openEditor(input, "com.braterio.logfaces.client.editors.SupportEditor");
							}
						} catch (Exception e) {
							e.printStackTrace();
							MessageDialog.openError(window.getShell(), "Error",
									"Unable to open support page: " + e.getMessage());
						}
					}
				}

			}
		});
	}
}
