/*
 * Toggles the statistical distributions view in the active workbench window: run shows the view
 * when the page lacks it and hides it when it is found. The constructor enables the action only if
 * the active page already holds at least one editor, and that state is not updated elsewhere in
 * this class.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ShowStatsAction extends Action
{
	/**
	 * Captured once when the action is built; run toggles the view in this window even if another
	 * window has become active.
	 */
	private IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

	private static final Logger log = LogManager.getLogger(ShowStatsAction.class);


	public ShowStatsAction()
	{
		setText("Distributions");
		setToolTipText("Shows statistical distributions");
		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/bars.gif"));
		
		IWorkbenchPage page = window.getActivePage();
		// No page, or a page without editor references, leaves the action disabled.
		boolean editors = (page != null) && page.getEditorReferences().length > 0;
		setEnabled(editors);
	}


	public void run()
	{
		if (window != null)
		{
			try
			{
				// A null result means the view is not open, so it is shown; otherwise the existing
				// view is hidden.
				IViewPart view = window.getActivePage().findView("com.braterio.logfaces.client.statsView");
				
				if (view == null)
				{
					window.getActivePage().showView("com.braterio.logfaces.client.statsView");
				}
				else
				{
					// Already visible, close it
					window.getActivePage().hideView(view);
				}
			}
			catch (Exception e)
			{
				// Errors are logged with their stack trace and reported in an error dialog.
				log.error(e.getMessage(), e);
				MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
			}
		}
	}

}
