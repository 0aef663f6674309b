/*
 * Adds a new report built from e.a().d() to the session's "reports" map, keyed by the report's
 * name. It then sets reportsDirty and redirects. Nothing is scheduled here;
 * ReportsUpdateController applies the map later.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.e;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ReportAddController implements Controller {

	private static Logger log = Logger.getLogger(ReportAddController.class
			.getName());

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("user from " + request.getRemoteAddr() + " adds new report");

		// Needs the map that ReportsController puts in the session, or reports is null here.
		Map reports = (Map) request.getSession().getAttribute("reports");

		EmailReportEntryVO vo = EmailReportEntryVO.fromBundle(e
				.a().d());

		// The map is keyed by name, so a new report whose name is already in the map replaces the
		// existing entry.
		reports.put(vo.getName(), vo);

		request.getSession().setAttribute("reportsDirty", new Boolean(true));
		response.sendRedirect(successView);

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
