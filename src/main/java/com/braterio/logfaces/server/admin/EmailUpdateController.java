/*
 * Saves the SMTP settings from the form and, when a test address is given, sends a test e-mail
 * with the submitted values. The request passes three stages in order: validate, save to
 * ConfigManager, then the optional test send. The first stage that fails stores its message in the
 * session "params" map and redirects to resultView; success does the same with failed set to
 * false. The test mail is built from the request parameters, not read back from the configuration.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ConfigManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

public class EmailUpdateController implements Controller
{

	private String resultView;
	private String continueView;

	private Logger log = Logger.getLogger(this.getClass().getName());

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		log.info("user from " + req.getRemoteAddr() + " updates email settings");
		Map<String, Object> map = new HashMap<String, Object>();
		// returnView is added before any stage runs, so every outcome page can offer the way back.
		map.put("returnView", continueView);
		try
		{
			validate(req);
		}
		catch (Exception exc)
		{
			log.error(exc.getMessage(), exc);
			map.put("progressInfo", exc.getMessage());
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		}

		try
		{
			ConfigManager config = ConfigManager.getInstance();
			config.setEmailServer(req.getParameter("emailServer"));
			config.setEmailAccount(req.getParameter("emailAccount"));
			config.setEmailPassword(req.getParameter("emailPassword"));
			config.setEmailSecurity(req.getParameter("emailSecurity"));
			// The port is parsed again here; validate has already confirmed it lies in 1 to 65535.
			config.setEmailPort(Integer.parseInt(req.getParameter("emailPort").trim()));
			config.save2();
			map.put("progressInfo", "Email settings are successfully applied.");
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			map.put("progressInfo", "Failed to commit settings: " + e.getMessage());
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		}

		String testAddress = req.getParameter("testEmail");
		if (testAddress != null && testAddress.length() > 0)
		{
			try
			{
				testEmail(req);
				// Both the address and the error text are HTML-escaped because progressInfo is
				// shown with markup such as <br>.
				map.put("progressInfo", "Email settings are successfully applied.<br>Testing e-mail is sent to " + HtmlUtils.htmlEscape(testAddress) + "<br>Please check if test e-mail is received.");
			}
			catch (Exception exc)
			{
				// The cause's toString is preferred because it carries the underlying exception's
				// class as well as its message. With no cause the exception's own message is used,
				// which may be null and then appears as "null".
				String message = exc.getCause() != null?exc.getCause().toString():exc.getMessage(); 
				log.error(message);
				map.put("progressInfo", "Failed sending test email to " + HtmlUtils.htmlEscape(testAddress) + ", cause: <br>" + (message != null ? HtmlUtils.htmlEscape(message) : message));
				map.put("failed", true);
				req.getSession().setAttribute("params", map);
				res.sendRedirect(resultView);
				return null;
			}
		}
		map.put("failed", false);
		req.getSession().setAttribute("params", map);
		res.sendRedirect(resultView);
		return null;
	}

	/**
	 * Checks run in order, and the first failing one decides the message. For example, port "0" or
	 * "abc" gives the SMTP port message, while a test address without "@" fails before the server
	 * or port is looked at.
	 */
	private void validate(HttpServletRequest req) throws Exception
	{
		// if testing e-mail is specified--validate
		String testAddress = req.getParameter("testEmail");
		if (testAddress != null && testAddress.trim().length() > 0)
		{
			if (!testAddress.contains("@"))
				throw new Exception("Invalid testing e-mail address");
		}

		String host = req.getParameter("emailServer");
		if (host.trim().length() == 0)
			throw new Exception("Server name must be specified");

		int port = 0;
		try
		{
			port = Integer.parseInt(req.getParameter("emailPort").trim());
			// The accepted port range is 1 to 65535. Parse and range failures are both rethrown
			// with the same message.
			if (port <= 0 || port > 65535)
				throw new Exception();
		}
		catch (Exception nfe)
		{
			throw new Exception("SMTP port must be numeric value in range 1 - 65535");
		}
	}

	/**
	 * Builds a MultiPartEmail from the same request parameters that were just saved and sends it
	 * within the request, so a slow or unreachable server delays the response.
	 */
	private void testEmail(HttpServletRequest req) throws Exception
	{
		String host = req.getParameter("emailServer");
		String login = req.getParameter("emailAccount");
		String password = req.getParameter("emailPassword");
		String security = req.getParameter("emailSecurity");
		String testAddress = req.getParameter("testEmail");
		int port = Integer.parseInt(req.getParameter("emailPort").trim());

		MultiPartEmail email = new MultiPartEmail();
		// Mail session debug output is turned on only when this logger is at trace level.
		email.setDebug(log.isTraceEnabled());

		// Authentication is set only when both login and password are non-empty; otherwise the
		// mail is sent without login.
		if (login.length() > 0 && password.length() > 0)
			email.setAuthentication(login, password);
		email.setHostName(host);
		email.setSmtpPort(port);
		email.addTo(testAddress);
		// The sender is no-reply at this machine's canonical host name.
		email.setFrom("no-reply@" + InetAddress.getLocalHost().getCanonicalHostName(), "logFaces test");
		email.setSubject("logFaces email test");
		email.setMsg(getMessageText());
		// Security is matched case-insensitively: "tls" or "TLS" enables TLS, "ssl" enables SSL,
		// and any other value, or none, leaves a plain SMTP connection.
		if (security != null)
		{
			if (security.compareToIgnoreCase("tls") == 0)
			{
				email.setTLS(true);
			}
			else if (security.compareToIgnoreCase("ssl") == 0)
			{
				email.setSSL(true);
			}
		}

		log.info("sending test mail to " + testAddress);
		email.send();
		log.info("test mail sent to " + testAddress);
	}

	private String getMessageText() throws UnknownHostException
	{
		// The body is three sentence lines, a blank line, a "----" separator and a line with this
		// host's IP address; %n gives the platform line separator.
		return String.format("%s%n%s%n%s%n%n----%nlogFaces server at %s", "This e-mail is sent to you to verify outgoing e-mail settings on logFaces server.", "If you received this message, it means that your settings are correct",
		        "and you are ready to receive e-mails.", InetAddress.getLocalHost().getHostAddress());
	}

	public void setResultView(String resultView)
	{
		this.resultView = resultView;
	}

	public void setContinueView(String continueView)
	{
		this.continueView = continueView;
	}
}
