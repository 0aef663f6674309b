/*
 * Dialog with a message label and a progress bar that mirror a ProgressModel. Binding copies the
 * model's current state once and then registers the dialog as a listener. Every later change
 * refreshes the label and bar, and the change that brings current to total disposes the dialog.
 * The window ignores its close button, so only completion closes it.
 */
package com.braterio.logfaces.server.backup;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressDialog extends JDialog implements ChangeListener {

	JLabel messageLabel    = new JLabel();
	JProgressBar progressBar = new JProgressBar();

	ProgressModel progress;

	public ProgressDialog(Frame frame, ProgressModel model) {
		super(frame, "Progress", true);
		bindProgress(model);
	}

	/**
	 * Unlike the Frame constructor, this one leaves the dialog modeless.
	 */
	public ProgressDialog(Dialog dialog, ProgressModel model) {
		super(dialog);
		bindProgress(model);
	}

	private void bindProgress(ProgressModel progress)
	{
		this.progress = progress;
		progressBar   = new JProgressBar(0, progress.getTotal());

		// An indeterminate bar animates without a value, so only determinate bars track current.
		if (progress.isIndeterminate()) {
			progressBar.setIndeterminate(true);
		}
		else {
			progressBar.setValue(progress.getCurrent());
		}

		messageLabel.setText(progress.getMessage());

		JPanel panel = (JPanel) getContentPane();
		panel.setBorder (
			BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(progressBar);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		progress.addChangeListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {

		// Changes arrive on whichever thread called update. Off the event thread, the event is
		// re-posted through ProgressUpdateTask and handled there later.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new ProgressUpdateTask(this, e));
			return;
		}

		if (progress.getCurrent() != progress.getTotal()) {
			messageLabel.setText(progress.getMessage());
			if (!progress.isIndeterminate()) {
				progressBar.setValue(progress.getCurrent());
			}
		}
		else {
			dispose();
		}
	}
}
