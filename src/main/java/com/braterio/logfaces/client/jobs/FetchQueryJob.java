/*
 * Runs a Fetcher as a background job and reports the outcome: an error popup, a "No data found"
 * popup, or the result display. The fetcher is reset in the constructor, so every job starts from
 * an empty result container. A canceled run never shows results; it only warns when an error
 * occurred.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job to perform fetching operation (query). Works in background, fully
 * cancellable.
 * 
 */
public class FetchQueryJob extends Job
{
	// ensures UI displays query results once operation is complete
	private Fetcher fetcher;

	/**
	 * Constructor
	 * 
	 * @param fetcher the fetchers to run
	 */
	public FetchQueryJob(Fetcher fetcher)
	{
		super("Getting '" + fetcher.getName() + "' data");
		this.fetcher = fetcher;
		// Resetting at construction keeps rows from an earlier pass out of this job's result
		// check.
		this.fetcher.dispose();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{		
		try
		{
			fetcher.run(monitor);
		} catch (Exception ex)
		{
			// An exception thrown by run ends the job after a popup, without checking getError or
			// the results.
			Utils.displayPopup(fetcher.getName(), ex.getMessage(), true);
			return Status.OK_STATUS;
		}
		
		Throwable error = fetcher.getError(); 
		// Cancel is checked before the error branch, so a canceled run with an error gets a
		// warning rather than the error popup.
		if(monitor.isCanceled())
		{
			if(error == null && fetcher.getResults().getSize() == 0)
				return Status.OK_STATUS;
			
			if(error != null)
				Utils.displayWarning(fetcher.getName(), error.getMessage());
				
			return Status.OK_STATUS;
		}
		
		// Falls back to toString when the error has no message, so the popup never gets null text.
		if(fetcher.getError() != null)
			Utils.displayPopup(fetcher.getName(), 
					error.getMessage() == null ? error.toString() : error.getMessage(),  
					true);
		
		else if(fetcher.getResults().isEmpty())
			Utils.displayPopup(fetcher.getName(), "No data found", false);

		else
			Utils.displayQueryResults(fetcher);

		return Status.OK_STATUS;
	}
}
