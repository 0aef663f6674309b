/*
 * Displays one logging event by opening or focusing the details view and the message view, then
 * passing the event to each. The event is fixed when the action is created, so every run shows the
 * same event.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.views.DetailsView;
import com.braterio.logfaces.client.views.MessageView;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * "Show Details" view
 */
public class ShowDetailsAction extends Action {

	/**
	 * Passed unchanged to both views on every run.
	 */
	private LoggingEventVO event;

	public ShowDetailsAction(LoggingEventVO event) {
		super();
		this.event = event;
		setText("Details");
		setToolTipText("Shows logFaces repository view");
		setId(this.getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/columns.gif"));
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window != null) {
			try {
				// The cast assumes that this id maps to DetailsView; a ClassCastException is
				// caught below and shown in the error dialog.
				IViewPart viewPart = window
						.getActivePage()
						.showView(
								"com.braterio.logfaces.client.DetailsView");
				((DetailsView)viewPart).display(event);
				// Shown second, and showView activates the view it shows, so the message view ends
				// up with focus.
				viewPart = window
						.getActivePage()
						.showView(
								"com.braterio.logfaces.client.MessageView");
				((MessageView)viewPart).display(event);
			} catch (Exception e) {
				MessageDialog.openError(window.getShell(), "Error",
						"Error opening view:" + e.getMessage());
			}
		}
	}
}
