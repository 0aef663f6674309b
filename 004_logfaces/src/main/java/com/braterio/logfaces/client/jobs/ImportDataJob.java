/*
 * Reads serialized logging events from a local file and uploads them to the server in batches
 * within a background job, optionally reassigning every event to a given domain. run executes
 * BinaryImporter synchronously, reloads the repository, then uses the importer's counters and
 * stored error to choose the closing dialog. BinaryImporter streams objects with ObjectInputStream
 * until end of file, a null object or cancellation, and sends buffered events through importData.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ImportDataJob extends Job {
	
	private Shell shell;
	private String fileName;
	/**
	 * When non-null, this overwrites the domain name of every imported event; null keeps each
	 * event's own domain.
	 */
	private String domain;

	public ImportDataJob(Shell shell, String fileName, String domain) {
		super("Importing");
		this.shell = shell;
		this.fileName = fileName;
		this.domain = domain;
	}
	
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
		final BinaryImporter importer = new BinaryImporter();
		// Taken before the import, so the reported operation time also covers the repository
		// reload.
		final long startTime = System.currentTimeMillis();
		
		try {
			importer.run(monitor);
			LfsConnector.getInstance().reloadRepository();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(importer.returnEx!=null) {
			displayPopup("Query failed", 
					importer.returnEx.getMessage()==null
						? importer.returnEx.toString() : importer.returnEx.getMessage(), true);
			return Status.OK_STATUS;
		}

		// Cancel is checked after the error, so a cancelled import that also failed still reports
		// the error, while a clean cancel shows nothing.
		if(monitor.isCanceled())
			return Status.OK_STATUS;

		Display.getDefault().asyncExec(new Runnable() {
			@Override public void run() {
				// Zero imported records gives an error dialog even when no exception occurred, for
				// example with an empty file.
				if(importer.imported==0L) {
					MessageDialog.openError(shell, "No data was imported", 
							"Nothing could be imported from specified file.\n\n" +
							"1) Please check the validity of data in the file.\n" +
							"2) Please check LFS internal log for more details.");
				} else {
					if(importer.failed==0L) {
						String msg = "Records imported:\t" + importer.imported + "\n" +
									 "Operation time:\t" + ((System.currentTimeMillis()-startTime)/1000) + " sec.";
						MessageDialog.openInformation(shell, "Data is imported successfully", msg);
					} else {
						// Records read is the sum of the imported and failed counts.
						String msg = "Records read:\t" + (importer.imported + importer.failed) + "\n" + 
									 "Records imported:\t" + importer.imported + "\n" + 
								     "Records failed:\t" + importer.failed + "\n" + 
								     "Operation time:\t" + ((System.currentTimeMillis()-startTime)/1000) + " sec.";
						MessageDialog.openWarning(shell, "Data is partially imported", msg);
					}
				}
			}
		});
		
		return Status.OK_STATUS;
	}
	
	class BinaryImporter implements IRunnableWithProgress {
		Throwable returnEx;
		long imported = 0;
		long failed = 0;
		int batch = 50;
		
		@Override public void run(IProgressMonitor monitor) throws InvocationTargetException {
			monitor.beginTask("Importing data..", IProgressMonitor.UNKNOWN);
			List<LoggingEventVO> list = new ArrayList<LoggingEventVO>();
			ObjectInputStream in = null;
			try {
				LfsRemote remote = LfsConnector.getInstance().getConnection();
				String sid = LfsConnector.getInstance().getSid();
				in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)));
				LoggingEventVO vo;
				long millis = System.currentTimeMillis();
				// Cancellation is checked before each read; events already buffered at a cancel
				// are still sent by the final flush below.
				while(!monitor.isCanceled()) {
					try {
						vo = (LoggingEventVO) in.readObject();
						// End of data is signalled either by a null object or by EOFException from
						// readObject; both end the loop normally rather than as an error.
						if(vo==null) break;
					} catch(EOFException eof) {
						break;
					}
					if(domain!=null) {
						vo.setDomainName(domain);
					}
					// don't send each event separately to server, buffer them
					list.add(vo);
					// A batch is sent once the buffer exceeds 100, that is at 101 events. With 250
					// events, two batches of 101 go in the loop and the remaining 48 go in the
					// flush after it.
					if(list.size() > 100) {
						remote.importData(sid, list.toArray(new LoggingEventVO[list.size()]));
						imported += list.size();
						list.clear();
						monitor.subTask("imported: " + imported + " records, avg. speed: " + 
								(imported*1000)/(System.currentTimeMillis()-millis) + " rec/sec");
						monitor.worked((int)imported);
					}
				}
				// Sends the remainder left after the last full batch, including events read before
				// a cancel.
				if(list.size() > 0) {
					remote.importData(sid, list.toArray(new LoggingEventVO[list.size()]));
					imported += list.size();
					list.clear();
					monitor.subTask("imported so far: " + imported  + " records");
					monitor.worked((int)imported);
				}
			} catch (Throwable e) {
				// Any throwable, such as a cast failure on a foreign object or a remote error,
				// stops the import; batches already sent stay counted in imported.
				returnEx = e;
				Throwable t = e.getCause();
				if(t!=null) returnEx = t;
			} finally {
				// Close failures are ignored so they cannot replace the stored error.
				if(in!=null) try {in.close();} catch(IOException ioe) {}
			}
		};
	}	
}
