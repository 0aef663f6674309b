/*
 * Menu action that opens the regular-expression testing dialog, parented on the application shell.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.PatternsTestDialog;

import org.eclipse.jface.action.Action;

/**
 * Opens regexp tester dialog
 */
public class ShowRegexTesterAction extends Action {

	public ShowRegexTesterAction() {
		super();
		setText("Regular expressions tester");
		setToolTipText("Open regular expression testing tool");
		setId(this.getClass().getName());
		setImageDescriptor(MainPlugin
				.getImageDescriptor("icons/level_debug3.gif"));
	}

	@Override
	public void run() {
		// A new dialog is created on each run, and the result of open is ignored.
		PatternsTestDialog dialog = new PatternsTestDialog(Application
				.getShell());
		dialog.open();
	}
}
