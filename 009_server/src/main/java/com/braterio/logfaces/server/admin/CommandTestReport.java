/*
 * Runs a stored e-mail report once on demand, outside its schedule, and reports progress through
 * the command status and message. The constructor marks the command busy. process then looks up
 * the entry by name, runs the job's test path and ends as OK or FAILED.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ReportScheduler;
import com.braterio.logfaces.server.jobs.EmailReportJob;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import org.springframework.web.util.HtmlUtils;

/**
 * Test report command, runs the same job as a scheduled report.
 */
public class CommandTestReport extends Command {

    private String reportName;

    public CommandTestReport(String returnView, String reportName) {
        this.returnView = returnView;
        this.reportName = reportName;
        setStatus(STATUS.BUSY);
        // The report name is HTML-escaped because the progress text is shown as markup, so a name
        // containing < or & displays literally.
        setProgressInfo("Testing report '" + HtmlUtils.htmlEscape(reportName) + "', please stand by...");
    }

    @Override
    protected void process() {
        try
        {
            EmailReportEntryVO entry = ReportScheduler.getInstance().getEntry(reportName);
            new EmailReportJob().test(entry);
            setStatus(STATUS.OK);
            setProgressInfo(
                    "Report was executed.<br>Resulting e-mail is sent to " + entry.getMailTo() + 
                    "<br>Please check if e-mail is received and contains expected log data."
                );
        }
        catch(Throwable t) {
            // Any Throwable, whether from the lookup or from the mail job, ends the command as
            // FAILED with the throwable's message, which may be null.
            setStatus(STATUS.FAILED);
            setProgressInfo(t.getMessage());
        }
    }
}
