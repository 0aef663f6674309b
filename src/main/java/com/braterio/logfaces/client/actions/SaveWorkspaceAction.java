/*
 * Menu action that asks for a name, saves the current workspace under it through the shared
 * WorkspaceHolder singleton, and then offers to switch to the saved copy. A failure in either
 * saving or switching is reported in an error dialog that shows the exception message.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Saves current workspace under new name
 */
public class SaveWorkspaceAction extends Action {

	/**
	 * Parent for both dialogs; when it is null, run does nothing at all.
	 */
	private final IWorkbenchWindow window;

	public SaveWorkspaceAction(IWorkbenchWindow window) {
		super();
		this.window = window;
		setText("Save workspace as..");
		setToolTipText("Save current workspace with different name");
		setImageDescriptor(MainPlugin
				.getImageDescriptor("/icons/saveas_edit.gif"));
		setId(this.getClass().getName());

	}

	@Override
	public void run() {
		if (window != null) {
			Shell shell = window.getShell();
			InputDialog dialog = new InputDialog(shell, "Save workspace",
					"Workspace name :", "", null);
			// JFace dialogs return 0 (OK) on confirmation, so Cancel or closing the dialog aborts
			// here.
			if (dialog.open() != 0) {
				return;
			}
			String workspaceName = dialog.getValue();
			if (workspaceName == null) {
				return;
			}
			// An empty name aborts silently, without saving and without any message.
			if (workspaceName.length() == 0) {
				return;
			}
			try {
				WorkspaceHolder.getInstance().saveAs(workspaceName);
				if (MessageDialog.openQuestion(shell, "Workspace created",
						"Workspace [" + workspaceName
								+ "]"
								+ " created, would you like to switch to it?")) {
					// Reached only after saveAs returned normally and the user answered Yes.
					WorkspaceHolder.getInstance().switchTo(workspaceName);
				}
			} catch (Exception ex) {
				MessageDialog.openError(shell, "Failed", ex.getMessage());
			}
		}
	}
}
