/*
 * Shows the page at a given URL in an embedded browser, inside a modal window that can be resized
 * and maximised and has no buttons.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Support dialog.
 * 
 * 
 */

public class SupportDialog extends Dialog {

	private String supportURL;

	public SupportDialog(String supportURL) {
		// A null parent makes this a top-level shell not owned by any other window.
		super((Shell) null);
		this.supportURL = supportURL;
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.MAX | SWT.RESIZE);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		// FillLayout lets the single browser fill the whole dialog area as the window is resized.
		container.setLayout(new FillLayout());

		Browser browser = new Browser(container, SWT.NONE);
		// Loading starts while the dialog area is being built, before the window is shown.
		browser.setUrl(supportURL);

		return container;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {

	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {

		// Presses carrying CANCEL_ID are dropped here; every other id goes on to the default
		// Dialog handling.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell newShell) {
		newShell.setImage(ImageHolder.getInstance().getImage(
				"icons/level_debug3.gif"));
		newShell.setText("logFaces Support");
		super.configureShell(newShell);
	}
}
