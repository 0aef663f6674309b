/*
 * Deletes the given repository entries on the server in a background Eclipse job, then tells the
 * user the outcome in a dialog. run executes the inner Eraser synchronously on the job thread.
 * Eraser removes the entries one at a time so the progress monitor can advance per entry, and
 * keeps a running count and any failure in its own fields. run reads those fields afterwards to
 * choose between an error popup, no popup on cancel, or a summary of removed events.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DeleteDataJob extends Job {
	
	private Shell shell;
	private RepositoryEntryVO[] todelete;

	public DeleteDataJob(Shell shell, RepositoryEntryVO[] todelete) {
		super("Deleting data");
		this.shell = shell;
		this.todelete = todelete;
	}
	
	/**
	 * Dialogs must be opened on the UI thread, so the popup is queued with asyncExec and the job
	 * thread returns without waiting for the user.
	 */
	private void displayPopup(final String title, final String message, final boolean error) {
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if(!error)
					MessageDialog.openInformation(shell, title, message);
				else 
					MessageDialog.openError(shell, title, message);
			}
		});
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		final Eraser job = new Eraser();
		try {
			job.run(monitor);
			LfsConnector.getInstance().reloadRepository();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An error takes precedence over cancellation; the job itself returns OK on every path, so
		// failures surface only through this dialog.
		if(job.returnEx!=null) {
			displayPopup("Operation failed", 
					job.returnEx.getMessage()==null
						? job.returnEx.toString() : job.returnEx.getMessage(), true);	
			return Status.OK_STATUS;
		}

		if(monitor.isCanceled())
			return Status.OK_STATUS;
		
		displayPopup("Done", "Removed " + job.deleted + " logging events", false);	
		return Status.OK_STATUS;
	}

	class Eraser implements IRunnableWithProgress {
		Throwable returnEx;
		long deleted = 0;
		
		@Override public void run(IProgressMonitor monitor) throws InvocationTargetException {
			try {
				LfsConnector conn = LfsConnector.getInstance();
				String sid = conn.getSid();
				// Total work equals the entry count, and each entry reports one unit once its
				// server call returns.
				monitor.beginTask("Removing related log data", todelete.length);
				for(RepositoryEntryVO e: todelete) {
					monitor.setTaskName(e.getDomainName() + " - " + e.getLoggerName());
					monitor.subTask("deleted so far " + deleted + " events");
					// Each entry goes in its own one-element array so the task name and count
					// update between calls; the server's return value is added to the running
					// total.
					deleted += conn.getConnection().removeRepositoryEntries(sid, new RepositoryEntryVO[]{e});
					monitor.worked(1);
				}
				conn.reloadRepository();
				
			} catch (Throwable e) {
				// The cause, when there is one, replaces the wrapper so the dialog shows the
				// underlying message.
				returnEx = e;
				Throwable t = e.getCause();
				if(t!=null) returnEx = t;
			}
		};
	}
}
