/*
 * Applies edit-form values to the session copy of a report. It renames the Quartz job and its
 * first cron trigger, sets the cron expression and recomputes the next fire time. It then writes
 * the other fields into the job data map, files the entry under its new name and sets
 * reportsDirty. The scheduler is not touched; ReportsUpdateController applies the map later.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/*
 * modify report settings
 * new values take effect when reports are rescheduled
 */
public class ReportUpdateController implements Controller {

	private static Logger log = Logger.getLogger(ReportUpdateController.class
			.getName());
	
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// find old entry; it is removed only after the update succeeded
		Map reports = (Map) request.getSession().getAttribute("reports");
		// originalName is the map key before editing, which matters because the form may rename
		// the job.
		EmailReportEntryVO vo = (EmailReportEntryVO) reports.get(request
				.getParameter("originalName"));

		// The job detail and its data map are changed in place; they are the same objects held
		// inside vo.
		JobDetail jobDetail = vo.getBundle().getJobDetail();
		JobDataMap dataMap = jobDetail.getJobDataMap();
		jobDetail.setName(request.getParameter("jobName"));
		jobDetail.setDescription(request.getParameter("jobDescription"));
		
		log.info("user from " + request.getRemoteAddr()
				+ " modifies report: " + jobDetail.getName());

		// update crontrigger
		CronTrigger trigger = (CronTrigger) vo.getBundle().getTriggers().get(0);
		// An invalid expression makes setCronExpression throw. By then the new name and
		// description are already on the session object, but the entry is not filed under its new
		// key and reportsDirty is not set.
		trigger.setCronExpression(request.getParameter("cron"));
		trigger.setName(jobDetail.getName());
		// Recomputes the trigger's next fire time from the new expression; the vo's next fire time
		// below is taken from it.
		trigger.computeFirstFireTime(new MonthlyCalendar());

		// update vo with updated values
		vo.setCron(trigger.getCronExpression());
		vo.setName(request.getParameter("jobName"));
		vo.setNextFireTime(Utils.timeStamp(trigger.getNextFireTime()));

		// put settings into job data map
		dataMap.put("mailTo", request.getParameter("mailTo"));
		dataMap.put("layoutFormat", request.getParameter("layoutFormat"));
		// These values are stored as raw strings and are null when the form omits them.
		dataMap.put("sizeInHours", request.getParameter("sizeInHours"));
		dataMap.put("level", request.getParameter("level"));
		dataMap.put("matchDomains", request.getParameter("matchDomains"));
		dataMap.put("matchHosts", request.getParameter("matchHosts"));
		dataMap.put("matchLoggers", request.getParameter("matchLoggers"));
		dataMap.put("matchMessage", request.getParameter("matchMessage"));
		// A checkbox sends its parameter only when ticked, so presence means "true" and absence
		// means "false".
		dataMap.put("onlyThrown", request.getParameter("onlyThrown") != null ? "true" : "false");
		dataMap.put("enabled", request.getParameter("enabled") != null ? "true" : "false");

		// add modified vo to map
		reports.remove(request.getParameter("originalName"));
		// Removing before putting handles a rename. For example, renaming "daily" to "nightly"
		// drops the "daily" key and adds "nightly". A name that is unchanged is simply put back
		// under the same key, and a new name that matches another report replaces that entry.
		reports.put(vo.getName(), vo);

		// The dirty flag tells ReportsController that the session map has changes not yet applied.
		request.getSession().setAttribute("reportsDirty", new Boolean(true));

		response.sendRedirect(successView);

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
