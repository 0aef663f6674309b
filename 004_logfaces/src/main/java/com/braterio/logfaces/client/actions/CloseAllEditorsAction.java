/*
 * Menu and toolbar action that closes every editor on the active page of its window; passing true
 * to closeAllEditors lets the workbench prompt the user to save modified editors.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Closes all perspectives in current window.
 */
public class CloseAllEditorsAction extends Action {
	private final IWorkbenchWindow window;
	
	/**
	 * The constructor.
	 */
	public CloseAllEditorsAction(IWorkbenchWindow window) {
		this.window = window;
		setText("Close all");
		setToolTipText("Close all active log perspectives");
		setId("com.braterio.logfaces.client.plugin.closeAllViews");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_remove.gif")); //$NON-NLS-1$
	}

	/**
	 * Runs closeAllEditors.
	 */
	public void run() {
		// With no window the action does nothing.
		if (window != null) {
			window.getActivePage().closeAllEditors(true);
		}
	}
}
