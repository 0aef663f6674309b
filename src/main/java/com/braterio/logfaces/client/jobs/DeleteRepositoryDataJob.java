package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DeleteRepositoryDataJob extends Job {


	private RepositoryEntryVO[] todelete;
	private boolean includeData;

	public DeleteRepositoryDataJob(RepositoryEntryVO[] todelete, boolean includeData) {
		super(includeData ? "Removing repository entries and related log data" :
			"Removing repository entries");
		this.todelete = todelete;
		this.includeData = includeData;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		Eraser eraser = new Eraser();

		try {
			eraser.run(monitor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (eraser.returnEx != null) {

			Utils.displayPopup("Operation failed", 
					eraser.returnEx.getMessage() != null ? eraser.returnEx.getMessage()
							: eraser.returnEx.toString(), 
							true);

			// Failures are reported through the popup rather than the job status, so OK is
			// returned in every case.
			return Status.OK_STATUS;

		}

		if (monitor.isCanceled()) {
			return Status.OK_STATUS;
		}

		if (includeData) {
			// The deleted-event count is shown only when log data was removed along with the
			// entries.
			Utils.displayPopup("Done", "Removed " + eraser.deleted + " logging events", false);
		}

		return Status.OK_STATUS;
	}


	class Eraser implements IRunnableWithProgress {

		Throwable returnEx;
		long deleted = 0;

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException {

			try {

				LfsConnector connection = LfsConnector.getInstance();
				String sid = connection.getSid();

				deleted += connection.getConnection().removeRepositoryData(
						sid, 
						Arrays.asList(todelete), 
						includeData);
				
				// Reached only after the removal call succeeds; refreshes the client's repository
				// copy.
				connection.reloadRepository();

			} catch (Throwable e) {
				returnEx = e;
				// One level of wrapping is stripped so the popup shows the underlying cause.
				Throwable cause = e.getCause();
				if (cause != null) {
					returnEx = cause;
				}
			}

		}

	}
}
