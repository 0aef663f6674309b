/*
 * Saves the report form. It takes the EmailReportEntryVO from the session, checks the submitted
 * parameters with validate, copies them onto the report with accept, and asks ReportScheduler to
 * save it before redirecting to successView. validate must run first because accept parses
 * zipLimit without its own check. Any failure, including a missing session report, is logged and
 * turned into a session params map with failed set to TRUE. The browser is then redirected to the
 * result page, which gets a link back to the report.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ReportScheduler;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Updates report using parameters passed.
 * 
 */
public class ReportUpdateController implements Controller {

	private static Logger log = Logger.getLogger(ReportUpdateController.class.getName());
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		EmailReportEntryVO report = (EmailReportEntryVO)request.getSession().getAttribute("report");
		try {
			if (report == null)
				throw new Exception("No report is selected for update, please open the report again");
			log.info("user from " + request.getRemoteAddr() + " modifies report: " + report.getOriginalName());
			validate(request);
			accept(request, report);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			Map params = new HashMap();
			// The return link reopens the report by the original name posted with the form.
			params.put("returnView", "report?tab=reports&jobName=" + request.getParameter("originalName"));
			params.put("progressInfo", e.getMessage());
			params.put("failed", Boolean.TRUE);		
			request.getSession().setAttribute("params", params);
			response.sendRedirect("result");
			return null;
		}
		// Reached only when validate and accept both succeeded, because the catch block returns
		// first.
		ReportScheduler.getInstance().saveReport(report);
		response.sendRedirect(successView);
		return null;
	}

	private void validate(HttpServletRequest request) throws Exception {
		if (request.getParameter("name").trim().length() == 0)
			throw new Exception("Please specify report name");
		String cron = request.getParameter("cron").trim();
		if (!CronExpression.isValidExpression(cron))
			throw new Exception("<b>'" + HtmlUtils.htmlEscape(cron) + "'</b> doesn't appear to be a valid cron expression");
		String mailTo = request.getParameter("mailTo").trim();
		if (mailTo.length() == 0)
			throw new Exception("Please specify at least one e-mail recipient");
		// Recipients are comma-separated; tokenizing trims each token and drops empty ones, so a
		// trailing comma adds no entry, and the only check per address is that it contains "@".
		String[] addresses = StringUtils.tokenizeToStringArray(mailTo, ",");
		for (int i=0; i<addresses.length; i++)
			if (addresses[i].indexOf("@") == -1)
				throw new Exception("<b>'" + HtmlUtils.htmlEscape(addresses[i]) + "'</b> doesn't appear to be a valid e-mail address");
		try {
			// The value is parsed here only to prove it is an integer; accept parses it again.
			Integer.parseInt(request.getParameter("zipLimit").trim());
		}
		catch (Exception e) {
			throw new Exception("Please specify <b>'zip attachments limit'</b> as numeric value");
		}
	}

	private void accept(HttpServletRequest request, EmailReportEntryVO report) {
		report.setName(request.getParameter("name").trim());
		report.setCron(request.getParameter("cron").trim());
		report.setEnabled(request.getParameter("enabled") != null);
		report.setMailTo(request.getParameter("mailTo").trim());
		report.setMailPriority(request.getParameter("mailPriority").trim());
		// The mail description always equals the report name just set.
		report.setMailDescription(report.getName());
		report.setZipLimit(Integer.parseInt(request.getParameter("zipLimit").trim()));
		report.setLayoutFormat(request.getParameter("layoutFormat").trim());
		// Called after all setters, so it sees the final field values.
		report.updateBundle();
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
