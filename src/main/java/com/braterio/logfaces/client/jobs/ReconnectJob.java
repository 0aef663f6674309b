/*
 * Optionally tears down and reopens the server connection, then logs in when the connector reports
 * that login is required. Any exception from these steps is logged and shown as a warning naming
 * the current workspace's host and port. The job still returns OK status.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.LoginHandler;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that (re)connects to the server, if requested,
 * and logs in when login is required.
 *
 */
public class ReconnectJob extends Job {

	private LfsConnector connector;
	private boolean reconnect;
	
	private static Logger log = LogManager.getLogger(ReconnectJob.class);
	
	public ReconnectJob(boolean reconnect) {
		super("Connecting to logFaces server");
		
		connector = LfsConnector.getInstance();
		this.reconnect = reconnect;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			
			if(reconnect) { 
				
				// The old connection is terminated before connect is called with this job's
				// monitor.
				connector.terminate();
				connector.connect(monitor);
			}

			// The login check also runs when reconnect is false, so the job can be used just to
			// log in.
			if(connector.isLoginRequired())
				LoginHandler.getInstance().login();
			
		} catch(Exception ex) {

			log.error(ex.getMessage(), ex);
			
			Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace(); 
			// The warning uses the host and port stored in the current workspace, with the
			// exception message as detail.
			Utils.displayWarning(ws.getServerHost() + ":" + ws.getServerPort() + " not available", 
					ex.getMessage());
		}
		
		return Status.OK_STATUS;
	}
}
