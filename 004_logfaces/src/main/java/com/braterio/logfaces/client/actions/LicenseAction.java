/*
 * Opens the LicenseDialog while a busy cursor shows on the window's display. Any exception from
 * creating or opening the dialog is printed and then shown to the user in an error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.LicenseDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens a license dialog
 */
public class LicenseAction extends Action  implements IAction {
	private IWorkbenchWindow window;
	
	/**
	 * Constructor
	 */
	public LicenseAction(IWorkbenchWindow window) {
		this.window = window;
		setId("com.braterio.logfaces.client.plugin.licensing");
		setText("&License info");
		setToolTipText("Licensing operations");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/tipoftheday.gif"));
	}
	
	public void run() {
		// BusyIndicator.showWhile runs the runnable synchronously on the calling thread and shows
		// the busy cursor until it returns.
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			public void run() {
				if (window != null) {
					try {
						LicenseDialog ld = new LicenseDialog();
						// Both an OK result and any other result end the runnable, so the dialog's
						// return code has no further effect here.
						if (ld.open() == Dialog.OK)
							return;
					} catch (Exception e) {
						e.printStackTrace();
						MessageDialog.openError(window.getShell(), "Error", "Unable to open support page: " + e.getMessage());
					}
				}
			}
		});
	}
	
}
