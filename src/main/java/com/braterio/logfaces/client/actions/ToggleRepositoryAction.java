/*
 * Check-box action that shows or hides the repository navigation view and the workspace view as a
 * pair. Each time it runs, it sets its checked state to match the outcome.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

public class ToggleRepositoryAction extends Action {

	private final IWorkbenchWindow window;

	public ToggleRepositoryAction(IWorkbenchWindow window)
	{
		// AS_CHECK_BOX makes this a toggle action whose checked state is drawn in the menu and
		// toolbar.
		super("Sideview", IAction.AS_CHECK_BOX);
		this.window = window;
		setToolTipText("Toggle repository view");
		setId("com.braterio.logfaces.client.plugin.toggleNavView");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.toggleNavView");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/tree.gif"));
		// This is only the initial display state; run decides from the real visibility of the
		// views, not from this flag.
		setChecked(true);
	}

	public void run()
	{
		if (window != null)
		{
			try
			{
				IViewPart navView = window.getActivePage().findView("com.braterio.logfaces.client.navigationView");
				IViewPart perspsView = window.getActivePage().findView("com.braterio.logfaces.client.WorkspaceView");
				// Both views are shown only when neither is visible. If even one of them is
				// visible, the else branch hides both, so a half-shown pair ends up hidden and
				// unchecked.
				if (!window.getActivePage().isPartVisible(navView) && 
						!window.getActivePage().isPartVisible(perspsView))
				{
					window.getActivePage().showView("com.braterio.logfaces.client.navigationView");
					window.getActivePage().showView("com.braterio.logfaces.client.WorkspaceView");
					setChecked(true);
				}
				else
				{
					window.getActivePage().hideView(navView);
					window.getActivePage().hideView(perspsView);
					setChecked(false);
				}
			}
			catch (Exception e)
			{
				// An exception from finding, showing or hiding a view is reported here, and the
				// checked state keeps its previous value.
				MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
			}
		}
	}

}
