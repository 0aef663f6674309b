/*
 * Prepares the filter editor for whichever perspective the session holds under "perspective". With
 * an "id" parameter it looks up that filter in the perspective's settings and keeps it in the
 * session as "filter" for FilterUpdateController. Without one it shows the filter already in the
 * session, such as the new one made by FilterAddController.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.AbstractPerspective;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.alerts.TriggerAppender;
import com.braterio.logfaces.server.vo.FilterEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FilterController implements Controller
{

	private String successView;
	

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res)
	{
		Map<Object, Object> map = new HashMap<Object, Object>();
		AbstractPerspective persp = (AbstractPerspective)req.getSession().getAttribute("perspective");
		// The cancel target follows the perspective type: "/trigger" for a TriggerAppender,
		// "/databaseTab" for a DatabasePerspective, and no oncancel entry for any other type.
		if (persp instanceof TriggerAppender) map.put("oncancel", "/trigger");			
		if (persp instanceof DatabasePerspective) map.put("oncancel", "/databaseTab");			
		String filterId = req.getParameter("id");		
		if (filterId != null) {
			FilterEntryVO filter = persp.getSettings().getFilter(filterId);
			req.getSession().setAttribute("filter", filter);
			map.put("filter", filter);
			filter.getRegex();
			map.put("title", "MODIFY FILTER" );
		} else {
			map.put("filter", req.getSession().getAttribute("filter"));
			map.put("title", "NEW FILTER" );
		}
		return new ModelAndView(successView, "params", map);
	}

	public void setSuccessView(String successView)
	{
		this.successView = successView;
	}
}
