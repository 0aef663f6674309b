/*
 * Closes every editor on the active workbench page, and the page asks to save unsaved ones first.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CloseAllEditorsAction extends Action {
	private IWorkbenchWindow window;

	public CloseAllEditorsAction() {
		this.setText("Close all");
		this.setToolTipText("Close all editors");
		// The id matches the action definition id, which lets a command binding trigger it.
		this.setId("com.braterio.logfaces.client.plugin.closeAllViews");
		this.setActionDefinitionId("com.braterio.logfaces.client.plugin.closeAllViews");
		this.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_remove.gif"));
	}

	public void run() {
		// the window that is active when the action runs
		this.window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null when no window is active, so nothing is closed
		// then.
		if (this.window != null) this.window.getActivePage().closeAllEditors(true);
	}
}
