/*
 * Toggles the GIS view, hiding it when it is open and showing it otherwise. The enabled state is
 * decided once, in the constructor, by whether any editor is open at that moment.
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

/**
 * "Show GIS" view
 * 
 */
public class ShowGisAction extends Action {

	/**
	 * Captured when the instance is created; a null window makes run do nothing.
	 */
	private IWorkbenchWindow window = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow();
	private static final Logger log = LogManager.getLogger(ShowGisAction.class);

	public ShowGisAction() {
		super();
		setText("GIS");
		setToolTipText("Shows GIS view");
		setId(this.getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/map.gif"));

		// Example: with no open editors, or no active page, the action starts disabled. This class
		// never re-enables it.
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		boolean editors = page != null && page.getEditorReferences().length > 0;
		setEnabled(editors);
	}

	@Override
	public void run() {
		if (window != null) {
			try {
				IViewPart view = window.getActivePage().findView(
						"com.braterio.logfaces.client.gisView");
				// The same view id serves both lookup and show, keeping the toggle consistent.
				if (view == null) {
					window.getActivePage().showView(
							"com.braterio.logfaces.client.gisView");
				} else {
					window.getActivePage().hideView(view);
				}
			} catch (Exception e) {
				// The error is both logged and shown to the user in a dialog.
				log.error(e.getMessage(), e);
				MessageDialog.openError(window.getShell(), "Error",
						"Error opening view:" + e.getMessage());

			}
		}
	}
}
