/*
 * Opens the exception view and passes it the logging event given at construction, so the view can
 * show that event's stack trace.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.views.ExceptionView;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ShowExceptionAction extends Action
{
	private final IWorkbenchWindow window;
	private LoggingEventVO event;

	public ShowExceptionAction(LoggingEventVO event)
	{
		// The window is captured once, when the action is built. If no window was active then, it
		// is null and run does nothing.
		this.window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		this.event = event;
		setText("Exeption");
		setToolTipText("Shows exception stack trace");
		setId("com.braterio.logfaces.client.plugin.showRepository");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.showRepository");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/columns.gif"));
	}

	@Override
	public void run()
	{
		if (window != null)
		{
			try
			{
				IViewPart viewPart = window.getActivePage().showView("com.braterio.logfaces.client.ExceptionView");
				((ExceptionView)viewPart).display(event);
			}
			catch (Exception e)
			{
				MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
			}
		}
	}
}
