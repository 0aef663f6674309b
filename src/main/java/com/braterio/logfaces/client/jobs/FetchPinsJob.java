/*
 * Loads shared pin queries from the server into the local query model as a background job. run
 * needs both a connection and a session id from the connector singleton. If either is missing, if
 * the server cannot use pins, or if the client runs in server mode, the job ends quietly with OK.
 * Each pin arrives as an XML string, is converted to a query object and added to QueryModel, and
 * the notify flag can then show a message. Failures are logged and shown as a popup, and the job
 * returns OK on every path.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job to fetch current pins.
 * 
 */
public class FetchPinsJob extends Job 
{
	/**
	 * Kept from run so canceling can flag it; null until run starts.
	 */
	private IProgressMonitor monitor;
	/**
	 * When true, a fetch that returns at least one pin also shows the "Pins updated" message.
	 */
	private boolean notify;

	private static Logger log = LogManager.getLogger(FetchPinsJob.class);
	
	/**
	 * Constructor
	 * @param notify
	 */
	public FetchPinsJob(boolean notify)
	{
		super("Getting pins data");
		this.notify = notify;
	}

	@Override
	protected void canceling()
	{
		// canceling can arrive before run has stored a monitor, hence the null check.
		if(monitor != null) 
			monitor.setCanceled(true);
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		this.monitor = monitor;
		LfsRemote connection = LfsConnector.getInstance().getConnection();
		String sid = LfsConnector.getInstance().getSid();
		if(connection == null || sid == null) 
			return Status.OK_STATUS;
		
		if(Compatibility.canUsePins() && !Application.isServerMode())
		{
			try
			{					
				List<String> pins = connection.listPins(sid);
				// An empty list ends the job here, so neither the log line nor the notification
				// appears.
				if(pins.isEmpty())
					return Status.OK_STATUS;
				
				// Pins are added on top of what QueryModel already holds; nothing is cleared
				// first.
				for(String pinXML : pins)
					QueryModel.getInstance().addQuery(QueryVO.fromXml(pinXML));

				log.info("updated {} pins", pins.size());
	
				if(notify)
				{
					final String title = "Pins updated";
					final String msg = "Pin query was just updated and shared with you by another workspace user.\n" + 
									   "Open 'Queries' view for more details.\n\n" +
									   "Pin queries are created by workspace users to share important information " +
									   "with others. You can execute pin queries just like any regular query, " +
									   "as well as modify or delete them. Keep in mind that all the changes in pin " +
									   "queries will be shared with workspace users instanteneously.\n";
									   
					Utils.displayOptionalMessage(title, msg, "pins-updated");
				}
			} 
			catch (Exception e)
			{
				// The error is logged with its stack trace and then shown to the user with the
				// same message text.
				log.error(e.getMessage(), e);
				Utils.displayPopup("Failed to get repository data", e.getMessage(), true);
			}
		}
				
		return Status.OK_STATUS;
	}
}
