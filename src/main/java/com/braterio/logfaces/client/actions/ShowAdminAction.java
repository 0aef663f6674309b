/*
 * Opens the server administration view and maximizes it, but only while the shared connector
 * singleton holds a connection. Any failure is shown in an error dialog rather than thrown to the
 * caller.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

public class ShowAdminAction extends Action
{
	private final IWorkbenchWindow window;

	public ShowAdminAction(IWorkbenchWindow window)
	{
		this.window = window;
		setText("Server admin");
		setToolTipText("Shows logFaces server administration");
		setId("com.braterio.logfaces.client.plugin.showMyViews");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.showMyViews");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
	}

	@Override
	public void run()
	{
		// With no connection the view is never opened: the user sees an error and the action ends.
		if (LfsConnector.getInstance().getConnection() == null)
		{
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}
		try
		{
			IWorkbenchPage page = window.getActivePage();
			// showView may throw if the view cannot be created; that is caught below.
			IWorkbenchPart part = page.showView("com.braterio.logfaces.client.AdminView");
			IWorkbenchPartReference ref = page.getReference(part);
			// setPartState takes a part reference, so the reference is looked up from the page
			// first.
			window.getActivePage().setPartState(ref, IWorkbenchPage.STATE_MAXIMIZED);
		}
		catch (Exception e)
		{
			MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
		}
	}
}
