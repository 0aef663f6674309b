/*
 * Builds the notifications page, which lists scheduled e-mail reports and registered triggers. It
 * does this only when the license has the REPORTING feature and the engine is running; otherwise
 * it renders notfeaturedView. Before listing, it drops report-editing state from the session so
 * that a later edit starts fresh. Each scheduler job bundle is converted to an EmailReportEntryVO
 * and stored in a TreeMap keyed by report name, so the view receives the reports sorted by name.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.ReportScheduler;
import com.braterio.logfaces.server.TriggerRegistry;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseService;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quartz.xml.JobSchedulingBundle;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Gets and fills data for the notifications view: reports and triggers.
 * 
 */
public class NotificationsController implements Controller {

	private String notificationsView;
	private String notfeaturedView;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		if (!LicenseService.getInstance().hasFeature(Feature.REPORTING))
			return new ModelAndView(notfeaturedView);
		
		if (!EngineService.getInstance().isRunning())
			return new ModelAndView(notfeaturedView);
		
		HttpSession session = request.getSession();
		// ReportController reloads a report from the scheduler only when "report" is absent, so
		// removing it here makes opening a report from this list start from the scheduled copy.
		session.removeAttribute("report");
		session.removeAttribute("perspective");
		session.removeAttribute("filter");
		Map reports = new TreeMap();
		JobSchedulingBundle[] bundles = ReportScheduler.getInstance().getBundles();
		for (int i=0; i<bundles.length; i++) {
			EmailReportEntryVO report = EmailReportEntryVO.fromBundle(bundles[i]);
			// If two bundles produce the same report name, only the later one stays in the map.
			reports.put(report.getName(), report);
		}
		Map params = new HashMap();
		params.put("reports", reports);
		params.put("triggers", TriggerRegistry.getInstance().getTriggerVOs());
		return new ModelAndView(notificationsView, "params", params);
	}

	public void setNotificationsView(String notificationsView) {
		this.notificationsView = notificationsView;
	}

	public void setNotfeaturedView(String notfeaturedView) {
		this.notfeaturedView = notfeaturedView;
	}
	
}
