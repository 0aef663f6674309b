/*
 * Runs on the Swing event thread when Backup's main passes it to invokeLater. It builds and shows
 * the dialog, then enables the start button and labels it "START BACKUP". On any exception it
 * shows a failure dialog and exits with 2.
 */
package com.braterio.logfaces.server.backup;

import javax.swing.JDialog;

/**
 * Creates and opens backup dialog.
 * 
 */
class BackupDialogLauncher implements Runnable {

	final Backup backup;

	BackupDialogLauncher(Backup b) {
		backup = b;
	}

	@Override
	public void run() {
		try {
			BackupDialog dialog = new BackupDialog(backup);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
			dialog.startButton.setEnabled(true);
			dialog.startButton.setText("START BACKUP");
		} catch (Exception e) {
			ErrorDialogs.showFailureDialog(e);
			System.exit(2);
		}
	}

}
