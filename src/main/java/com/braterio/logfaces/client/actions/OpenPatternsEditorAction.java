/*
 * Opens the regex patterns library editor in the active workbench page and shows a popup with the
 * exception message if opening fails. dispose is empty because the action holds no resources.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.PatternsEditorInput;
import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class OpenPatternsEditorAction extends Action implements ActionFactory.IWorkbenchAction {

	public OpenPatternsEditorAction() {
		setText("Patterns library");
		setToolTipText("Open regex patterns library");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/dashboard.gif"));
		setId(getClass().getName());
	}

	public void dispose() {
	}

	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try {
			// An exception here, such as from a missing window or page, is reported by the same
			// popup as a failing openEditor.
			IWorkbenchPage page = window.getActivePage();
			// A new PatternsEditorInput is passed on each run; whether the workbench reuses an
			// open editor depends on how that input compares for equality.
			page.openEditor(new PatternsEditorInput(),"com.braterio.logfaces.client.editors.PatternsEditor");
		} catch (Exception e) {
			Utils.displayPopup("Error", "Error opening view:" + e.getMessage(), true);
		}

	}
}
