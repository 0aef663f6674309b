/*
 * Static helpers that show errors through JOptionPane. Two of them offer OK beside a Details
 * button that opens the stack-trace dialog and is disabled when no throwable is given. The third
 * opens the stack-trace dialog directly as a modal window.
 */
package com.braterio.logfaces.server.backup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ErrorDialogs {

	private ErrorDialogs() {

	}

	/**
	 * The same as showFailureDialog but
	 * customizable text
	 */
	public static void showErrorDialog (
			Component parent,
			Object   message,
			Throwable cause) {

		JButton detailsButton = new JButton ("Details");
		detailsButton.setEnabled(cause != null);
		detailsButton.addActionListener(new ErrorDetailsListener(detailsButton, cause));

		// The beep uses the parent's toolkit, so it only sounds when a parent is given.
		if (parent != null) {
			Toolkit tk = parent.getToolkit();
			tk.beep();
		}

		Object [] options = new Object [] {"OK", detailsButton};
		JOptionPane.showOptionDialog(parent,
				message,
				"Error",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE,
				null,
				options,
				options[0]);
	}

	/**
	 * Creates and shows the dialog informing the
	 * operation failure. Provides default error message
	 * but allows to show the detailed cause trace.
	 */
	public static void showFailureDialog (Throwable cause) {

		JButton detailsButton = new JButton ("Details");
		detailsButton.setEnabled(cause != null);
		detailsButton.addActionListener(new ErrorDetailsAltListener(detailsButton, cause));

		Object [] options = new Object [] {"OK", detailsButton};
		String message = "Operation failed, see 'Details' to trace the cause...";

		// Keeps only the text after the last "Exception:" in the message. For
		// "java.io.IOException: disk full", adding 10 skips the marker and leaves " disk full". A
		// throwable with no message keeps the default text.
		if (cause != null && cause.getMessage() != null) {
			int i = cause.getMessage().lastIndexOf("Exception:");
			if (i != -1) {
				message = cause.getMessage().substring(i + 10);
			}
			else {
				message = cause.getMessage();
			}
		}
		JOptionPane.showOptionDialog(null,
				message,
				"Error",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE,
				null,
				options,
				options [0]);
	}

	public static void showStackTraceDialog (Throwable cause) {

		ErrorDetailsDialog ted = new ErrorDetailsDialog (cause);
		ted.setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);

		Toolkit tk = Toolkit.getDefaultToolkit ();
		Dimension dim = tk.getScreenSize ();
		Dimension sz = new Dimension (600, 400);
		ted.setSize (sz);
		// This point centres a 600 by 400 box, but the following pack resizes the dialog to its
		// preferred size while keeping this top-left corner.
		ted.setLocation ((dim.width-sz.width)/2, (dim.height-sz.height)/2);
		ted.pack ();

		// Being modal, setVisible blocks the caller until the dialog is closed.
		ted.setModal(true);
		ted.setVisible (true);
	}
}
