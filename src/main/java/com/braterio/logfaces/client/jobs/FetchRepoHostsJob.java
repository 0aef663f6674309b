/*
 * Loads repository host names from the server and adds them to the shared RepositoryModel. The
 * model is set silent while hosts are added. In finally it is made audible again and fires one
 * context-changed event, so listeners get a single update whether the load succeeded or failed.
 * Without a connection the job returns OK at once. Errors are logged and shown in a popup that
 * uses the cause's message when the exception's own message is empty.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.io.BufferedReader;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job to load all repository hosts data from LFS server
 * 
 */
public class FetchRepoHostsJob extends Job 
{
	private IProgressMonitor monitor;
	/**
	 * Shared singleton model; hosts are added to it without clearing it first.
	 */
	private RepositoryModel repo = RepositoryModel.getInstance();

	private static Logger log = LogManager.getLogger(FetchRepoHostsJob.class);
	
	/**
	 * Constructor
	 */
	public FetchRepoHostsJob()
	{
		super("Getting repository host names");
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
		
		log.info("fetching repository hosts");				
		// Silencing starts before the try, so the finally block always has a matching reset.
		repo.setSilent(true);

		String sid = LfsConnector.getInstance().getSid();
		BufferedReader decoder = null;
		int count = 0;
		
		try
		{		
			List<String> hosts = connection.getRepositoryHosts(sid);
			// Total work is 1, and progress is shown only as sub-task text with the running count,
			// e.g. "3" after the third host.
			monitor.beginTask("Streaming repository host names", 1);

			for(String host : hosts)
			{
				repo.getHosts().addHost(host);
				count++;
				monitor.subTask("" + count);
			}
		} 
		catch (Exception e)
		{
			Throwable cause = e.getCause();
			String message = e.getMessage();
			
			// Example: an exception with an empty message wrapping a cause whose message is
			// "Connection refused" shows "Connection refused".
			message = StringUtils.isEmpty(message) && cause != null ? cause.getMessage() : message;
			log.error(e.getMessage(), e);
			Utils.displayPopup("Failed to get repository host names", message, true);
		} 
		finally
		{
			repo.setSilent(false);
			// Fired after silence is lifted so listeners see one change covering every added host.
			repo.fireContextChanged();
			IOUtils.closeQuietly(decoder);
			log.info("done repository hosts fetching");
		}
				
		return Status.OK_STATUS;
	}
}
