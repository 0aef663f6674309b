/*
 * Mirrors a saved query to the server as a pin, in a background non-user job. If the query still
 * exists in QueryModel under its name, its XML is added as a pin; otherwise the pin with its id is
 * removed. Nothing is sent when there is no connection, when pins are not supported, or in server
 * mode, and the job always returns OK_STATUS.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.remoting.LfsRemote;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdatePinJob extends Job {
	/**
	 * Saved by run so that canceling can flag the monitor of the running job.
	 */
	private IProgressMonitor monitor;
	private QueryVO query;
	private static Logger log = LogManager.getLogger(UpdatePinJob.class);

	/**
	 * @param query
	 */
	public static void run(QueryVO query) {
		UpdatePinJob job = new UpdatePinJob(query);
		job.setUser(false);
		job.schedule();
	}

	/**
	 * @param query
	 */
	public UpdatePinJob(QueryVO query) {
		super("Updaing pin");
		this.query = query;
	}

	@Override
	protected void canceling() {
		if (monitor != null) {
			monitor.setCanceled(true);
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.monitor = monitor;
		LfsRemote lfs = LfsConnector.getInstance().getConnection();
		if (lfs == null) {
			return Status.OK_STATUS;
		} else if (!Compatibility.canUsePins() || Application.isServerMode()) {
			return Status.OK_STATUS;
		}

		try {
			String sid = LfsConnector.getInstance().getSid();
			// A query that is no longer found by name is treated as deleted.
			if (QueryModel.getInstance().getQuery(query.getName()) == null) {
				lfs.removePin(sid, query.getPinID());
			} else {
				lfs.addPin(sid, query.getPinID(), query.toXml());
			}
			log.info("updated {} pin", query.getName());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			Utils.displayPopup("Failed to get repository data", ex.getMessage(), true);
		}
		return Status.OK_STATUS;
	}
}
