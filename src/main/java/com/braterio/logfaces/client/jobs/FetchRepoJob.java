/*
 * Loads all repository entries from the server into the shared RepositoryModel. When turbo
 * repository is allowed and the client is not in server mode, the model is cleared and entries are
 * streamed as gzip-compressed UTF-8 text, one entry per line. Each line is parsed and added while
 * the model is silent. When the stream ends normally, FetchRepoHostsJob is scheduled to load host
 * names, and finally restores notifications with one context-changed event. Otherwise the full
 * list is fetched in one call and reloaded into the model on the display thread. fetchRepo is the
 * shortcut that schedules this as a user job.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.JsonEventParser;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * A job to load all repository data from LFS server
 * 
 */
public class FetchRepoJob extends Job 
{
	private IProgressMonitor monitor;
	private RepositoryModel repo = RepositoryModel.getInstance();

	private static Logger log = LogManager.getLogger(FetchRepoJob.class);
	
	/**
	 * Convenience method to schedule the act of fetching repository data. 
	 */
	public static void fetchRepo()
	{
		FetchRepoJob job = new FetchRepoJob();
		// Marked as a user job so the platform treats it as started by the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Constructor
	 */
	public FetchRepoJob()
	{
		super("Getting repository data");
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
		LfsRemote connection = LfsConnector.getInstance().getConnection();
		if(connection == null) 
			return Status.OK_STATUS;
		
		String sid = LfsConnector.getInstance().getSid();

		if(Compatibility.canUseTurboRepo() && !Application.isServerMode())
		{
			log.info("fetching repository entries");				

			// Cleared before the stream opens, so a null stream or an early failure leaves the
			// model empty.
			repo.clear();
			BufferedReader decoder = null;
			int count = 0;
			
			try
			{		
				InputStream is = connection.getRepositoryStream(sid);
				// Returning here still runs finally, so silence is lifted and listeners learn of
				// the cleared model.
				if(is == null) 
					return Status.OK_STATUS;
				
				RepositoryEntryVO entry;
				JsonEventParser parser = new JsonEventParser();
				// available gives only the bytes readable without blocking, used as the task size;
				// progress is then shown through sub-task counts.
				monitor.beginTask("Streaming repository data", is.available());
				decoder = new BufferedReader(new InputStreamReader(new GZIPInputStream(is), "UTF-8"));
				// Silenced after the reader is built, so the adds below do not notify listeners
				// one by one.
				repo.setSilent(true);
				
				// Cancel stops reading between lines; entries read so far stay in the model and
				// the hosts job below is still scheduled.
				while(!monitor.isCanceled())
				{
					String line = decoder.readLine();
					if(line == null)
						break;
					
					entry = parser.parseRepositoryEntry(line);
					// Lines for which the parser returns null are skipped and not counted.
					if(entry != null)
					{
						repo.addEntry(entry);

						count++;
						monitor.subTask("" + count);
					}
				}
							
				// next load repository hosts
				FetchRepoHostsJob job = new FetchRepoHostsJob();
				job.setUser(true);
				// Scheduled to start 300 ms later, and only when reading ends without an
				// exception.
				job.schedule(300);
			} 
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				Utils.displayPopup("Failed to get repository data", e.getMessage(), true);
			} 
			finally
			{
				repo.setSilent(false);
				repo.fireContextChanged();
				IOUtils.closeQuietly(decoder);
				log.info("done repository fetching");
			}
		}
		else
		{
			try
			{
				final List<RepositoryEntryVO> entries = connection.getRepositoryData(sid);
				// reload is handed to the display thread with asyncExec, so this job returns
				// without waiting for it.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{
						repo.reload(entries);
					}});
			} 
			catch (RemoteException e)
			{
				// Only RemoteException is caught on this path; the popup carries a fixed message
				// rather than the exception text.
				Utils.displayPopup("Failed", "Unable to obtain repository data", true);
			}
		}
				
		return Status.OK_STATUS;
	}
}
