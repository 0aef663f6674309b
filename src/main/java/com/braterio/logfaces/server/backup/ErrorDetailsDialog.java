/*
 * Shows a throwable and its chain of causes, each as a read-only, scrollable text area listing the
 * exception and its stack frames, with a Close button at the bottom. A single throwable gets a
 * plain scroll pane. A chain is shown in tabs.
 */
package com.braterio.logfaces.server.backup;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ErrorDetailsDialog extends JDialog {

	private static final long serialVersionUID = 0L;

	public ErrorDetailsDialog(Throwable cause) {
		super();
		buildContent(cause);
	}

	public ErrorDetailsDialog(JDialog owner, Throwable cause) {
		super(owner);
		buildContent(cause);
	}

	void buildContent(Throwable cause) {

		JComponent content = null;
		JTabbedPane tabbedPane = null;

		// Each pass builds one pane, then steps to the next cause. Example: for A caused by B
		// caused by C, A opens the tab pane as "Exception". B becomes a "Caused by" tab while C is
		// still pending. C is added as "Caused by" in the final branch before the break.
		while (cause != null) {
			JTextArea ta = new JTextArea ();
			ta.append(cause + System.getProperty("line.separator"));

			StackTraceElement[] arr = cause.getStackTrace();
			for (int i=0; i < arr.length; ++i) {
				ta.append("    at " + arr[i] + System.getProperty("line.separator"));
			}

			JScrollPane paneWithTrace = new JScrollPane(ta);
			// Moving the caret to the start keeps the view at the top of the trace rather than the
			// end of the appended text.
			ta.setCaretPosition(0);
			ta.setEditable(false);
			paneWithTrace.setPreferredSize(new Dimension(600, 400));

			cause = cause.getCause();
			if (cause != null) {
				if ((content) == null) {
					content = tabbedPane = new JTabbedPane ();
					tabbedPane.addTab("Exception", paneWithTrace);
				}
				else {
					tabbedPane.addTab("Caused by", paneWithTrace);
				}
			}
			else {
				if (content == null)
					content = paneWithTrace;
				else
					tabbedPane.addTab("Caused by", paneWithTrace);
				break;
			}

		}

		getContentPane().add(content);

		DialogCloseButton close = new DialogCloseButton(this, "Close");
		JPanel panel = new JPanel();
		panel.add(close);

		getContentPane().add(panel, BorderLayout.SOUTH);
	}
}
