/*
 * Handles the admin form that turns directory authentication off or on. Turning it off updates the
 * settings at once. Turning it on copies the LDAP fields into Properties, checks them in validate,
 * then proves them in trySecurityContext by building a Spring LDAP context and searching the user
 * and group bases; only when all of that succeeds are the settings stored through c.a(). Every
 * handled outcome ends in a redirect to resultView, with a params map in the session for that
 * page.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.access.a;
import com.braterio.logfaces.server.conf.b;
import com.braterio.logfaces.server.conf.c;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

public class AuthenticationUpdateController implements Controller {

	/**
	 * Redirect target for success and failure alike; continueView travels to it inside params as
	 * returnView.
	 */
	private String resultView;

	private String continueView;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		c app = c.a();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("returnView", continueView);

		// select authentication tab
		request.getSession().setAttribute("subtab", 0);

		String tmp = request.getParameter("authenticationEnabled");
		// Only the value yes, in any case, enables authentication; a missing parameter or any
		// other value takes the disable path.
		boolean enableAuthentication = (tmp != null) && tmp.equalsIgnoreCase("yes");

		if (!enableAuthentication) {
			a.a().f();
			app.b(false);
			app.c(false);
			app.d();

			params.put("progressInfo", "Authentication is now disabled");
			params.put("failed", false);
			params.put("returnView", continueView);
			request.getSession().setAttribute("params", params);

			response.sendRedirect(resultView);

		} else {// it's enabled, need to store properties
			// store all params to properties for application context system
			Properties pro = new Properties();
			// Gathered before validation so that, on failure, exactly what was entered can be kept
			// in the session as ldapSettings.
			pro.put("com.logfaces.ldap.serverHost", request.getParameter("com.logfaces.ldap.serverHost"));
			tmp = request.getParameter("com.logfaces.ldap.encryption");
			// Any encryption value containing ldaps selects SSL: it gives encryption true and
			// protocol ldaps, while a value without it gives false and ldap.
			boolean sslEnabled = tmp.contains("ldaps");
			pro.put("com.logfaces.ldap.encryption", Boolean.toString(sslEnabled));
			pro.put("com.logfaces.ldap.protocol", sslEnabled ? "ldaps" : "ldap");
			pro.put("com.logfaces.ldap.serverPort", request.getParameter("com.logfaces.ldap.serverPort"));
			pro.put("com.logfaces.ldap.managerDn", request.getParameter("com.logfaces.ldap.managerDn"));
			pro.put("com.logfaces.ldap.managerPw", request.getParameter("com.logfaces.ldap.managerPw"));
			pro.put("com.logfaces.ldap.userSearchBase", request.getParameter("com.logfaces.ldap.userSearchBase"));
			pro.put("com.logfaces.ldap.userSearchFilter", request.getParameter("com.logfaces.ldap.userSearchFilter"));
			pro.put("com.logfaces.ldap.groupSearchBase", request.getParameter("com.logfaces.ldap.groupSearchBase"));
			pro.put("com.logfaces.ldap.groupSearchFilter", request.getParameter("com.logfaces.ldap.groupSearchFilter"));

			try {
				// The field checks come first, so an incomplete form is rejected before any file
				// is written or connection made.
				validate(request);

				Collection users = new TreeSet();
				Collection groups = new TreeSet();

				// The settings are stored only if this test succeeds; any exception skips the
				// storing below and lands in the catch.
				trySecurityContext(pro, users, groups);

				// validation passed, store stuff
				app.b(true);
				app.a(pro);
				app.d();

				// reconfigure access members context according to current settings
				a.a().g();

				params.put("progressInfo", "Authentication settings applied. Don't forget to test them before actual use.");
				params.put("failed", false);
				params.put("returnView", continueView);
				request.getSession().setAttribute("params", params);

				// The session stays usable after the redirect, so the leftovers of an earlier
				// failed attempt are removed afterwards.
				response.sendRedirect(resultView);

				// clear previously failed settings from the session
				request.getSession().removeAttribute("ldapSettings");
				request.getSession().removeAttribute("ldapFailed");

			} catch (Exception ex) {
				// Escaped so characters such as < in the exception text are not read as markup on
				// the result page.
				params.put("progressInfo", HtmlUtils.htmlEscape(ex.getMessage()));
				params.put("failed", true);
				request.getSession().setAttribute("params", params);
				// Kept with the ldapFailed flag in the session; the success path removes both.
				request.getSession().setAttribute("ldapSettings", pro);
				request.getSession().setAttribute("ldapFailed", true);

				response.sendRedirect(resultView);
			}
		}

		return null;
	}

	/**
	 * Checks the fields in a fixed order and throws on the first one that is absent or empty; the
	 * message becomes progressInfo.
	 */
	protected void validate(HttpServletRequest request) throws Exception {

		String param = request.getParameter("com.logfaces.ldap.serverHost");
		if (param == null || param.length() == 0) {
			throw new Exception("LDAP server host name is a mandatory parameter");
		}
		param = request.getParameter("com.logfaces.ldap.serverPort");
		if (param == null || param.length() == 0) {
			throw new Exception("LDAP port number is a mandatory parameter.");
		}
		// Port must parse and lie in 1 to 65535: 0 and 70000 fail the range test, abc fails
		// parsing, and both throws land in this catch, so the user sees this one message.
		try {
			int port = Integer.parseInt(param);
			if (port <= 0 || port > 0xffff) {
				throw new Exception();
			}
		} catch (Exception ex) {
			throw new Exception("LDAP port number must be positive number in range 1 - 65535.");
		}
		param = request.getParameter("com.logfaces.ldap.managerDn");
		if (param == null || param.length() == 0) {
			throw new Exception("Binding user DN is a mandatory parameter used for connecting to your organization directory.");
		}

		param = request.getParameter("com.logfaces.ldap.managerPw");
		if (param == null || param.length() == 0) {
			throw new Exception("Binding user passowrd is a mandatory parameter used for connecting to your organization directory.");
		}

		param = request.getParameter("com.logfaces.ldap.userSearchBase");
		if (param == null || param.length() == 0) {
			throw new Exception("User base DN is a mandatory parameter used for searching incoming users.");
		}

		param = request.getParameter("com.logfaces.ldap.userSearchFilter");
		if (param == null || param.length() == 0) {
			throw new Exception("User filter is a mandatory parameter used for searching incoming users.");
		}

		param = request.getParameter("com.logfaces.ldap.groupSearchBase");
		if (param == null || param.length() == 0) {
			throw new Exception("Group base DN is a mandatory parameter, if you don't intend to use authorization, leave default value");
		}

		param = request.getParameter("com.logfaces.ldap.groupSearchFilter");
		if (param == null || param.length() == 0) {
			throw new Exception("Group filter is a mandatory parameter, if you don't intend to use authorization, leave default value");
		}
	}

	/**
	 * Writes pro to ldaptest.properties in the directory from b.a(), points the ldap.properties
	 * system property at it and builds the context named by a.a().b(), whose ContextSource bean
	 * drives both searches; users and groups receive the cn values found.
	 */
	protected void trySecurityContext(final Properties pro, final Collection users, final Collection groups) throws Exception {

		AbstractApplicationContext ctx = null;
		File file = new File(b.a() + File.separator + "ldaptest.properties");

		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				pro.store(out, "ldap test properties");
			} finally {
				out.close();
			}
			System.setProperty("ldap.properties", "file:" + file.getPath());

			String contextFile = a.a().b();
			ctx = new ClassPathXmlApplicationContext(contextFile);
			// getBean by type needs exactly one ContextSource bean in that context; none or
			// several throw, and the catch turns that into the user message.
			ContextSource cs = (ContextSource) ctx.getBean(ContextSource.class);

			SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(cs);
			// prevent quite common PartialResultException
			template.setIgnorePartialResultException(true);

			// collect users from user base
			AndFilter andFilt = new AndFilter();
			// Encodes as (&(objectclass=person)(cn=*)(sn=*)) and is searched over the whole
			// subtree under the user base; each match is reduced to its cn by
			// AuthenticationUpdateControllerMapper.
			andFilt.and(new EqualsFilter("objectclass", "person"));
			// only entries having both cn and sn
			andFilt.and(new LikeFilter("cn", "*"));
			andFilt.and(new LikeFilter("sn", "*"));

			Collection result = template.search(pro.getProperty("com.logfaces.ldap.userSearchBase"), andFilt.encode(), SearchControls.SUBTREE_SCOPE, new AuthenticationUpdateControllerMapper());
			users.addAll(result);

			// collect user groups from group base
			OrFilter orFilt = new OrFilter();
			// Encodes as (|(objectclass=group)(objectclass=groupOfNames)), so either group class
			// counts.
			orFilt.or(new EqualsFilter("objectclass", "group"));
			orFilt.or(new EqualsFilter("objectclass", "groupOfNames"));

			result = template.search(pro.getProperty("com.logfaces.ldap.groupSearchBase"), orFilt.encode(), SearchControls.SUBTREE_SCOPE, new AuthenticationUpdateControllerMapper());
			groups.addAll(result);

		} catch (Exception ex) {
			// Only text is passed on: the cause's toString when there is a cause, otherwise the
			// message.
			throw new Exception(ex.getCause() != null ? ex.getCause().toString() : ex.getMessage());
		} finally {
			// Runs on success and failure alike: the context is closed if it was built and the
			// file, which holds the binding password, is deleted.
			if (ctx != null) {
				ctx.close();
			}
			file.delete();
		}
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}
}
