/*
 * Opens the server administration view and maximizes it, but only when a server connection exists.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Displays Admin view.
 */
public class ShowAdminAction extends Action {
	private final IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public ShowAdminAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Server admin");
		setToolTipText("Shows logFaces server administration");
		setId("com.braterio.logfaces.client.plugin.showMyViews");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.showMyViews");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
	}

	/**
	 * Shows admin view.
	 */
	public void run() {
		// ensure connected
		if (LfsConnector.getInstance().getConnection() == null) {
			// Without a connection the view is not opened.
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}

		// run action
		try {
			IWorkbenchPage page = window.getActivePage();
			// showView returns the view part, and getReference turns it into the part reference
			// that setPartState needs.
			IWorkbenchPartReference vr = page.getReference(page.showView("com.braterio.logfaces.client.AdminView"));
			window.getActivePage().setPartState(vr, IWorkbenchPage.STATE_MAXIMIZED);
		} catch (Exception e) {
			// Any exception from showing or maximizing the view ends up here, so the user sees an
			// error dialog instead of a failure.
			MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
		}
	}
}
