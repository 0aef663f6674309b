/*
 * On a click, opens a stack-trace dialog for the stored throwable. The dialog is owned by the
 * JDialog that encloses the button, such as an option pane's dialog, and is packed, centred on
 * that owner and disposed on close. showErrorDialog attaches this listener to its Details button.
 */
package com.braterio.logfaces.server.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class ErrorDetailsListener implements ActionListener {

	final JButton button;
	final Throwable error;

	ErrorDetailsListener(JButton button, Throwable error) {
		this.button = button;
		this.error = error;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JDialog owner = (JDialog)SwingUtilities.getAncestorOfClass(
				JDialog.class, button);

		ErrorDetailsDialog d = new ErrorDetailsDialog(owner, error);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		d.pack();

		d.setLocationRelativeTo(owner);
		d.setVisible(true);
	}
}
