/*
 * Runs one backup as a Runnable. It asks the dialog for a target file, counts the events and
 * starts a progress model with no delay. The backup then reports each saved count through
 * onProgress, which feeds the model. Whatever the outcome, it re-enables the start button and
 * drives the model to its total so any progress dialog closes.
 */
package com.braterio.logfaces.server.backup;

import javax.swing.JOptionPane;

import com.braterio.logfaces.server.util.ProgressListener;

class BackupTask implements ProgressListener, Runnable {

	final BackupDialog panel;

	ProgressModel progress;

	BackupTask(BackupDialog panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		String filePath = panel.chooseBackupFile();
		// A cancelled file choice leaves the button usable and starts nothing.
		if (filePath == null) {
			panel.startButton.setEnabled(true);
			return;
		}

		int total = panel.backup.countEvents();
		panel.startButton.setEnabled(false);

		progress = ProgressFactory.createProgress(
				panel,
				total,
				false, 0);
		progress.start("Backing up " + total + " from logFaces database");

		try {
			panel.backup.applyFilter(this);
			panel.backup.performBackup(filePath);
			if (!panel.backup.backupFailed)
				JOptionPane.showMessageDialog(null,
					"Successfully backed up " + total + " records",
					"Backup is complete",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			ErrorDialogs.showFailureDialog(e);
		} finally {
			panel.startButton.setEnabled(true);
			// Setting current to total disposes the progress dialog and unregisters the launcher,
			// including after a failure.
			if (progress.getCurrent() != progress.getTotal())
				progress.update(null, progress.getTotal());
		}
	}

	@Override
	public void onProgress(int count) {
		progress.update("Saved so far " + count + " records", count);
	}
}
