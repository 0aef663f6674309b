/*
 * Opens the license dialog from the workbench menu, with a busy cursor shown while it is open.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.LicenseDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * application license management
 */
public class LicenseAction extends Action implements IAction {

	public LicenseAction() {
        setId(getClass().getName());
        setText("&License info");
        setToolTipText("Licensing operations");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/tipoftheday.gif"));
	}

	@Override
	public void run() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		// showWhile runs the runnable on the calling UI thread and keeps the busy cursor until it
		// returns, which for a modal dialog is when the dialog closes.
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			@Override
			public void run() {
				if (window != null) {
					try {
						LicenseDialog dialog = new LicenseDialog();
						if (dialog.open() != Window.OK) {  // cancelled
							return;
						}

					} catch (Exception e) {
						e.printStackTrace();
						MessageDialog.openError(window.getShell(), "Error", "Unable to open support page: " + e.getMessage());
					}
				}
			}
		});
	}
}
