/*
 * Rebuilds the whole authorization map from the posted form and replaces the stored one. Each
 * "group.<user>" parameter gives that user's comma-separated set, and each "delete.<user>"
 * parameter removes that user afterwards. The result is saved and applied, and a params map
 * holding the outcome message is put in the session before redirecting to the result view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.remoting.LfsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controller for operation with authorization settings
 */
public class AuthorizationUpdateController implements Controller {

	private String resultView;
	private String continueView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		ServerConfig cfg = ServerConfig.getInstance();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("returnView", continueView);
		req.getSession().setAttribute("subtab", 1);

		try {
			// Authorization turns on only when the checkbox was posted and authentication is
			// already enabled, so it cannot be enabled on its own.
			cfg.setAuthorizationEnabled(req.getParameter("authorizationEnabled") != null && cfg.isAuthenticationEnabled());

			// process groups
			Map<String, Set<String>> newAuths = new TreeMap<String, Set<String>>();
			List<String> deletions = new ArrayList<String>();

			for (Object key : req.getParameterMap().keySet()) {
				String paramName = key.toString();
				if (paramName.startsWith("group.")) {
					String paramValue = req.getParameter(paramName).trim();
					// Only the first dot is cut: "group.jo.x" with value "a,b" gives user "jo.x"
					// with set {a, b}.
					paramName = paramName.substring(paramName.indexOf(".") + 1).trim(); // user name
					newAuths.put(paramName, StringUtils.commaDelimitedListToSet(paramValue));
				}
				if (paramName.startsWith("delete.")) {
					paramName = paramName.substring(paramName.indexOf(".") + 1).trim(); // user name
					deletions.add(paramName);
				}
			}

			// process deletions
			for (String del : deletions) {
				newAuths.remove(del);
			}

			cfg.setAuthorizations(newAuths);
			cfg.save();
			LfsService.getInstance().applySecuritySettings();

			params.put("progressInfo", String.format("Authorization settings applied. %s",
					cfg.isAuthenticationEnabled() ? "Don't forget to test before actual use." : "Note that authentication is currently disabled..."));
			params.put("failed", false);
			params.put("returnView", continueView);
			req.getSession().setAttribute("params", params);
			resp.sendRedirect(resultView);
			return null;

		} catch (Exception ex) {
			// Settings changed before the exception, such as the enabled flag, are kept and not
			// rolled back.
			params.put("progressInfo", "Internal error occured: <br><br>" + ex.getMessage());
			params.put("failed", true);
			params.put("returnView", continueView);
			req.getSession().setAttribute("params", params);
			resp.sendRedirect(resultView);
			return null;
		}
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}
}
