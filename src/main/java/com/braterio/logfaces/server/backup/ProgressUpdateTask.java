/*
 * Posted by ProgressDialog to replay a change event on the Swing event thread, where stateChanged
 * then updates or disposes the dialog.
 */
package com.braterio.logfaces.server.backup;

import javax.swing.event.ChangeEvent;

class ProgressUpdateTask implements Runnable {

	final ChangeEvent e;
	final ProgressDialog dialog;

	ProgressUpdateTask(ProgressDialog dialog, ChangeEvent e) {
		this.dialog = dialog;
		this.e = e;
	}

	@Override
	public void run() {
		dialog.stateChanged(e);
	}
}
