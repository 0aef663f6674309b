package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.actions.StatusLineContribution;
import com.braterio.logfaces.client.net.LfsConnector;

import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class DatabaseSizeJob extends Job {

	
	private StatusLineContribution statusLine;

	public DatabaseSizeJob(StatusLineContribution contribution) {
		super("Counting database records");
		this.statusLine = contribution;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		String status = "N/A";
		
		try {
			
			LfsConnector connector = LfsConnector.getInstance();
			
			if (connector.isConnected()) {
				
				long size = connector.getConnection().getDatabaseSize();
				// A negative size means the server has record counting disabled. A client that is
				// not connected keeps showing N/A.
				status = size >= 0 ? size + " rec" : "count disabled";
				
			}
			
		} catch (RemoteException e) {
			status = "Error";
		}
		
		updateStatusBar(status);
		
		return Status.OK_STATUS;

	}
	
	private void updateStatusBar(final String text) {
		// The status line is a UI widget, so the text is posted to the display thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				statusLine.setText(text);
			}
		});
	}

}
