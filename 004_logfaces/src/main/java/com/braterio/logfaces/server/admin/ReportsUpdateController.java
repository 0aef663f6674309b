/*
 * Passes every EmailReportEntryVO in the session map to e.a().a(...). It then removes the map and
 * clears reportsDirty, so the next ReportsController visit rebuilds the map from e.a().b().
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.e;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/*
 * use new report settings and reschedule reports
 */
public class ReportsUpdateController implements Controller {

	private static Logger log = Logger.getLogger(ReportsUpdateController.class
			.getName());

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("user from " + request.getRemoteAddr()
				+ " reschedules reports");

		Map reports = (Map) request.getSession().getAttribute("reports");

		// If this call throws, the session map and the dirty flag stay as they were, so the edits
		// remain in the session.
		e
				.a().a(reports.values());

		// clear session attributes
		request.getSession().removeAttribute("reports");
		request.getSession().setAttribute("reportsDirty", new Boolean(false));

		response.sendRedirect(successView);

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
