/*
 * An Eclipse background job that asks the server connector to acknowledge alerts, then runs an
 * optional callback on the UI thread.
 */
package com.braterio.logfaces.client.jobs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.AlertVO;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class AckAlertsJob extends Job {
    /**
     * Alert ids, taken from each alert's time. The first constructor leaves the list empty, which
     * the log reports as acknowledging all.
     */
    private List<Long> aids =Lists.newArrayList();
    private Runnable callback;
    private static Logger log = LogManager.getLogger(AckAlertsJob.class);

    public AckAlertsJob(Runnable callback) {
        super("Acknowledge all alerts");
        this.callback=callback;
        // A user job, so the platform shows its progress to the user.
        setUser(true);
    }

    public AckAlertsJob(AlertVO alert, Runnable callback) {
        super("Acknowledge selected alerts");
        if (alert != null)
            this.aids.add(alert.getTime());
        this.callback=callback;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            LfsConnector connector = LfsConnector.getInstance();
            // While disconnected, nothing is sent and the callback does not run.
            if (connector.isConnected()) {
                connector.ackAlerts(aids);
                log.info("acknowledged {} alert(s)", aids.isEmpty() ? "all" : aids.size());
                if (callback!=null)
                    Display.getDefault().asyncExec(callback);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Failures go to Utils.displayException with the underlying cause when there is one,
            // and the job still returns OK status.
            Utils.displayException("AckAlertsJob", "Unable to acknowledge alert", ex.getCause()!=null ? ex.getCause() : ex);
        }
        return Status.OK_STATUS;
    }
}
