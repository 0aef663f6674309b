/*
 * On a click, opens a stack-trace dialog for the stored throwable, owned by the JDialog that
 * contains the button, packed, centred on that owner and disposed when closed.
 */
package com.braterio.logfaces.server.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Alternative version of the ErrorDetailsListener
 */
class ErrorDetailsAltListener implements ActionListener {

	final JButton button;
	final Throwable error;

	ErrorDetailsAltListener(JButton button, Throwable error) {
		this.button = button;
		this.error = error;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Yields null when the button is not inside a JDialog, leaving the new dialog without an
		// owner.
		JDialog owner = (JDialog)SwingUtilities.getAncestorOfClass(
				JDialog.class, button);

		ErrorDetailsDialog d = new ErrorDetailsDialog(owner, error);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		d.pack();

		d.setLocationRelativeTo(owner);
		d.setVisible(true);
	}
}
