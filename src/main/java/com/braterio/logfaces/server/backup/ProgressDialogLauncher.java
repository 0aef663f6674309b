/*
 * Delays showing a progress dialog. The first change that leaves the task unfinished starts a
 * one-shot Swing timer of the model's delay. When the timer fires, a ProgressDialog is built on
 * the owner window. If the task reaches its total first, the timer is stopped and the launcher
 * unregisters, so quick tasks never show a dialog.
 */
package com.braterio.logfaces.server.backup;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ProgressDialogLauncher
	implements ActionListener, ChangeListener {

	Window owner;

	ProgressModel progress;
	Timer timer;

	public ProgressDialogLauncher(Window owner, ProgressModel progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		ProgressModel p = (ProgressModel) e.getSource();

		if (p.getCurrent() != p.getTotal()) {
			if (timer == null) {
				timer = new Timer(p.getDelay(), this);
				timer.setRepeats(false);
				timer.start();
			}
		}
		else {
			if (timer != null && timer.isRunning())
				timer.stop();
			p.removeChangeListener(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Unregisters before building the dialog; from then on the dialog listens to the model
		// itself.
		progress.removeChangeListener(this);
		ProgressDialog dialog;
		// Any owner that is not a Frame is cast to Dialog.
		if (owner instanceof Frame) {
			dialog = new ProgressDialog((Frame)owner, progress);
		}
		else {
			dialog = new ProgressDialog((Dialog)owner, progress);
		}
		// The task may have finished while this action was queued; then no dialog is shown.
		if (progress.getCurrent() == progress.getTotal()) {
			dialog.dispose();
			return;
		}
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
}
