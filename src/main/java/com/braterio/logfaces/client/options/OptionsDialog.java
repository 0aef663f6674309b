/*
 * Shows a titled dialog in which each option in the list renders its own widgets into the dialog
 * area, with extra vertical spacing between them. Only OK calls save on every option, in list
 * order, before closing.
 */
package com.braterio.logfaces.client.options;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows each option with the widgets it renders; OK copies the edits into the options.
 */
public class OptionsDialog extends Dialog {

	private final String title;
	private final List<Option> options;

	public OptionsDialog(Shell parent, String title, List<Option> options) {
		super(parent);
		this.title = title;
		this.options = options;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on the JFace base dialog area using a GridLayout.
		GridLayout layout = (GridLayout) container.getLayout();
		layout.verticalSpacing = 10;
		for (Option option : options) {
			option.renderComposite(container);
		}
		return container;
	}

	@Override
	protected void okPressed() {
		for (Option option : options) {
			option.save();
		}
		// Closes the dialog only after all saves; a throwing save keeps it open.
		super.okPressed();
	}
}
