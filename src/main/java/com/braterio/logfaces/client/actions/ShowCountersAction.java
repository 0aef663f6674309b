/*
 * Toggles the counters dashboard view: run hides the view when it is open and shows it otherwise.
 * As a part listener, the action is disabled while a DashboardEditor is active and re-enabled
 * whenever any part closes.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.DashboardEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * "Show Counters" view
 */
public class ShowCountersAction extends Action implements IPartListener {

	/**
	 * Captured when the instance is created, so the action depends on a window being active at
	 * that moment.
	 */
	private IWorkbenchWindow window = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow();
	private static final Logger log = LogManager
			.getLogger(ShowCountersAction.class);

	public ShowCountersAction() {
		super();
		setText("Counters");
		setToolTipText("Shows counters dashboard view");
		setId(this.getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/or.gif"));
	}

	@Override
	public void run() {
		if (window != null) {
			try {
				IViewPart view = window.getActivePage().findView(
						"com.braterio.logfaces.client.countersView");
				// The same view id is used for lookup and for showing, which keeps the toggle
				// consistent.
				if (view == null) {
					window.getActivePage().showView(
							"com.braterio.logfaces.client.countersView");
				} else {
					window.getActivePage().hideView(view);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// The error is both logged with its stack trace and shown to the user.
				MessageDialog.openError(window.getShell(), "Error",
						"Error opening view:" + e.getMessage());
			}
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		// Enabled for any active part other than the dashboard editor.
		setEnabled(!(part instanceof DashboardEditor));
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {

	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// Re-enabled when any part closes, without checking which one it was.
		setEnabled(true);
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {

	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}
}
