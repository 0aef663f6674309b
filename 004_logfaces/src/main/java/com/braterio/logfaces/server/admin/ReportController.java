/*
 * Shows one report for editing. It looks up the EmailReportEntryVO by jobName in the session map,
 * copies the job details and the first cron trigger of its Quartz bundle into a model map, and
 * renders it as "params". The level is converted from a name to a list index for the form.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.xml.JobSchedulingBundle;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/*
 * display settings for report being edited
 */
public class ReportController implements Controller {

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) {

		String jobName = request.getParameter("jobName");
		// The cast needs a HashMap, which is the type ReportsController creates.
		Map reports = (HashMap) request.getSession().getAttribute("reports");
		// An unknown jobName gives a null vo, and bundle2Model then fails.
		EmailReportEntryVO vo = (EmailReportEntryVO) reports.get(jobName);

		Map map = new HashMap();

		bundle2Model(map, vo.getBundle());
		// Replaces the job name taken from the bundle with the requested key. The two match while
		// the map stays keyed by job name, as ReportAddController and ReportUpdateController keep
		// it.
		map.put("jobName", jobName);

		return new ModelAndView(successView, "params", map);
	}

	/**
	 * Flattens the bundle into form fields. Job data values are copied as stored:
	 * ReportUpdateController writes them as strings, with "true" or "false" for the two flags.
	 */
	private void bundle2Model(Map map, JobSchedulingBundle bundle) {

		JobDetail jobDetail = bundle.getJobDetail();
		// Only the first trigger is read, and it must be a CronTrigger or the cast throws
		// ClassCastException.
		CronTrigger trigger = (CronTrigger) bundle.getTriggers().get(0);

		map.put("jobName", jobDetail.getName());
		map.put("jobDescription", jobDetail.getDescription());
		map.put("cron", trigger.getCronExpression());
		map.put("mailTo", jobDetail.getJobDataMap().get("mailTo"));
		map.put("layoutFormat", jobDetail.getJobDataMap().get("layoutFormat"));
		map.put("sizeInHours", jobDetail.getJobDataMap().get("sizeInHours"));
		map.put("level", levelToIndex((String) jobDetail.getJobDataMap().get("level")));
		map.put("matchDomains", jobDetail.getJobDataMap().get("matchDomains"));
		map.put("matchHosts", jobDetail.getJobDataMap().get("matchHosts"));
		map.put("matchLoggers", jobDetail.getJobDataMap().get("matchLoggers"));
		map.put("matchMessage", jobDetail.getJobDataMap().get("matchMessage"));
		map.put("onlyThrown", jobDetail.getJobDataMap().get("onlyThrown"));
		map.put("enabled", jobDetail.getJobDataMap().get("enabled"));

	}

	/**
	 * Maps level names to positions 0 to 4 in the order DEBUG, INFO, WARN, ERROR, FATAL; any other
	 * name gives 0. Matching is case-sensitive, so "warn" also gives 0, and a null level throws
	 * NullPointerException.
	 */
	private int levelToIndex(String level) {
		if (level.equals("DEBUG")) {
			return 0;

		} else if (level.equals("INFO")) {
			return 1;

		} else if (level.equals("WARN")) {
			return 2;

		} else if (level.equals("ERROR")) {
			return 3;

		} else if (level.equals("FATAL")) {
			return 4;

		} else {
			return 0;
		}
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
