/*
 * Fetches distribution statistics for a dashboard widget from the server and stores them in the
 * widget's model. The query map comes from the widget itself, and its fromTime and toTime entries
 * are passed along with the data as the range bounds. On any failure the model receives null data,
 * a zero range and a false flag, and the job returns CANCEL_STATUS.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.dashboard.Widget;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * generate widget data
 * 
 */
public class WidgetJob extends Job {
	private Widget widget;
	private static Logger log = LogManager.getLogger(WidgetJob.class);

	/**
	 * @param widget
	 */
	public WidgetJob(Widget widget) {
		super(String.format("Getting data for '%s' widget", widget.getName()));
		this.widget = widget;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus run(IProgressMonitor monitor) {
		try {
			LfsConnector conn = LfsConnector.getInstance();
			LfsRemote server = conn.getConnection();
			// Without a connection the job cancels and leaves the widget's model untouched.
			if (server == null) {
				return Status.CANCEL_STATUS;
			}
			String sid = conn.getSid();
			Map<String, Object> query = widget.buildQuery();
			// A missing or non-Long entry throws during the cast or the unboxing and lands in the
			// failure branch.
			long min = (Long) query.get("fromTime");
			long max = (Long) query.get("toTime");
			List<StatVO> response = server.queryDistribution(sid, query);
			widget.getModel().setData(response, min, max, true);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			widget.getModel().setData(null, 0, 0, false);
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}
}
