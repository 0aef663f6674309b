/*
 * Shows the reports tab. It returns the not-featured view unless both b.a().a(i.REPORTING) and
 * a_2.a().d() are true. On the first visit in a session it turns the bundles from e.a().b() into
 * EmailReportEntryVO entries keyed by name and caches them in the session as "reports". Later
 * visits and the add and edit controllers work on that cached map until ReportsUpdateController
 * removes it. The model also carries the dirty flag and the email settings from c.d().
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a_2;
import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.e;
import com.braterio.logfaces.server.l.b;
import com.braterio.logfaces.server.l.i;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.xml.JobSchedulingBundle;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ReportsController implements Controller {

	private String reportsView;
	private String notfeaturedView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) {

		if (!b.a().a(i.REPORTING)) {
			return new ModelAndView(notfeaturedView);
		}

		if (!a_2.a().d()) {
			return new ModelAndView(notfeaturedView);
		}

		// show actual reports
		boolean dirty = false;
		// The attribute is missing until a report is added or edited, in which case dirty stays
		// false.
		if (request.getSession().getAttribute("reportsDirty") != null) {
			dirty = ((Boolean) request.getSession().getAttribute(
					"reportsDirty")).booleanValue();
		}

		Map reports = (HashMap) request.getSession().getAttribute("reports");

		// convert and store settings in map if it not done yet
		if (reports == null) {
			JobSchedulingBundle[] bundles = e
					.a().b();

			reports = new HashMap();

			for (int i = 0; i < bundles.length; i++) {
				EmailReportEntryVO vo = EmailReportEntryVO
						.fromBundle(bundles[i]);

				// Two bundles with the same name collapse into one entry, and the later bundle
				// wins.
				reports.put(vo.getName(), vo);
			}

			request.getSession().setAttribute("reports", reports);
		}

		c ss = c.d();

		Map map = new HashMap();
		map.put("reports", reports);
		// dirty is true after an add or edit and false again once ReportsUpdateController has
		// applied the map.
		map.put("dirty", dirty);
		map.put("emailServer", ss.k());
		map.put("emailAccount", ss.l());
		map.put("emailPassword", ss.m());

		return new ModelAndView(reportsView, "params", map);
	}

	public void setReportsView(String reportsView) {
		this.reportsView = reportsView;
	}

	public void setNotfeaturedView(String notfeaturedView) {
		this.notfeaturedView = notfeaturedView;
	}

}
