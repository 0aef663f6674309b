/*
 * Runs a Fetcher in rapid mode as a background job and keeps the monitor so canceling can flag it.
 * Unlike FetchQueryJob, a canceled run still displays whatever rows arrived, with a warning if an
 * error was recorded. On normal completion this job only reports an error or an empty result and
 * does not call displayQueryResults itself.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job to perform fetching operation (query) in rapid mode. Works in background, fully
 * cancellable.
 * 
 */
public class FetchQueryRapidJob extends Job
{
	// ensures UI displays query results once operation is complete
	private Fetcher fetcher;
	/**
	 * Set at the start of run; null before that, which canceling checks.
	 */
	private IProgressMonitor monitor;


	/**
	 * Constructor
	 * 
	 * @param fetcher the fetchers to run
	 */
	public FetchQueryRapidJob(Fetcher fetcher)
	{
		super("Getting '" + fetcher.getName() + "' data");

		this.fetcher = fetcher;
		this.fetcher.dispose();
	}

	@Override
	protected void canceling()
	{
		if(monitor != null) 
			monitor.setCanceled(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{		
		this.monitor = monitor;		
		
		try
		{
			getState();
			fetcher.run(monitor);
		} catch (Exception ex)
		{
			Utils.displayPopup(fetcher.getName(), ex.getMessage(), true);
			return Status.OK_STATUS;
		}
		
		Throwable error = fetcher.getError(); 
	
		// On cancel, partial results are kept: with no rows the job ends silently, otherwise any
		// error becomes a warning and the rows are displayed.
		if(monitor.isCanceled())
		{
			if(fetcher.getResults().getSize() == 0)
				return Status.OK_STATUS;
			
			if(error != null)
				Utils.displayWarning(fetcher.getName(), error.getMessage());
			
			Utils.displayQueryResults(fetcher);
			return Status.OK_STATUS;
		}
		
		// Falls back to toString when the error message is null, so the popup text is never null.
		if(fetcher.getError() != null)
			Utils.displayPopup(fetcher.getName(), 
					error.getMessage() == null ? error.toString() : error.getMessage(),  
					true);
		
		else if(fetcher.getResults().isEmpty())
			Utils.displayPopup(fetcher.getName(), "No data found", false);

		return Status.OK_STATUS;			
	}
}
