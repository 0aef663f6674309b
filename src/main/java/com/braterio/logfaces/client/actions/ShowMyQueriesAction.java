/*
 * Hides the admin view if it is open, then shows the queries view on the window's active page.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

public class ShowMyQueriesAction extends Action {

	private final IWorkbenchWindow window;

	public ShowMyQueriesAction(IWorkbenchWindow window)
	{
		this.window = window;
		// The text is needed for the menu item, tooltip for the
		// toolbar button
		setText("My Queries");
		setToolTipText("Shows My Queries");
		setId("com.braterio.logfaces.client.plugin.showMyQueries");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.showMyQueries"); 
		// Both ids equal the command id, so the action answers key bindings for the queries
		// command.
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
	}

	public void run()
	{
		if (window != null)
		{
			try
			{
				// Removing the admin view first leaves only the queries view shown; if either call
				// throws, an error dialog shows the exception message.
				hideAdmin();
				window.getActivePage().showView("com.braterio.logfaces.client.DBQ");
			}
			catch (Exception e)
			{
				MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
			}
		}
	}

	private void hideAdmin() 
	{
		// Hides the view only when findView finds it open; a null result means there is nothing to
		// do.
		IViewPart adminview = window.getActivePage().findView("com.braterio.logfaces.client.AdminView");
		if (adminview != null) {
			window.getActivePage().hideView(adminview);
		}
	}
}
