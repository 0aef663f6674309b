/*
 * Close button that disposes its error-details dialog; overriding fireActionPerformed means
 * registered action listeners are not called.
 */
package com.braterio.logfaces.server.backup;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

class DialogCloseButton extends JButton {

	private static final long serialVersionUID = 0L;

	final ErrorDetailsDialog dialog;

	DialogCloseButton(ErrorDetailsDialog dialog, String label) {
		super(label);
		this.dialog = dialog;
	}

	@Override
	public void fireActionPerformed(ActionEvent event) {
		dialog.dispose();
	}
}
