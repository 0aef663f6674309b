/*
 * Shows the repository navigation view in the active page after hiding the admin view, if it is
 * open.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

public class ShowRepositoryAction extends Action {

	private final IWorkbenchWindow window;

	public ShowRepositoryAction(IWorkbenchWindow window)
	{
		this.window = window;
		// The text is needed for the menu item, tooltip for the
		// toolbar button
		setText("Repository");
		setToolTipText("Shows logFaces repository view");
		setId("com.braterio.logfaces.client.plugin.showRepository");
		// Shares its id with the command id, so key bindings bound to that command trigger this
		// action.
		setActionDefinitionId("com.braterio.logfaces.client.plugin.showRepository"); 
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/repository.gif"));
	}

	public void run()
	{
		if (window != null)
		{
			try
			{
				// showView is reached only if hiding the admin view succeeded; a failure in either
				// step is reported in a dialog with the exception message.
				hideAdmin();
				window.getActivePage().showView("com.braterio.logfaces.client.navigationView");
			}
			catch (Exception e)
			{
				MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
			}
		}
	}

	private void hideAdmin() 
	{
		// A null result means the admin view is not open, so there is nothing to hide.
		IViewPart adminview = window.getActivePage().findView("com.braterio.logfaces.client.AdminView");
		if (adminview != null) {
			window.getActivePage().hideView(adminview);
		}
	}

}
