/*
 * Opens the workbench preferences dialog focused on the page id given to the constructor, or does
 * nothing when there is no active window.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenPreferencesAction extends Action {
	private String page;

	public OpenPreferencesAction(String page) {
		this.page = page;
		setText("Preferences");
		setToolTipText("Open preferences");
		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
	}

	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		// The null list of displayed ids leaves every preference page visible, and the null data
		// passes nothing to the selected page.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window.getShell(), page, null, null);
		dialog.open();
	}
}
