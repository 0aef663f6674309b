/*
 * Sends a test e-mail in the background, using the server, port, account and security settings
 * from the configuration. It reports success or the failure cause through the command's status and
 * message. The messages are HTML-escaped because the progress text is shown as HTML.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ConfigManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

public class CommandTestEmail extends Command {

	private String address;
	private Logger log = Logger.getLogger(getClass().getName());

	public CommandTestEmail(String view, String email) {
		this.continueView = view;
		this.address = email;
		setStatus(STATUS.BUSY);
		// String.valueOf makes a null address show as "null" instead of throwing.
		setProgressInfo("Sending email to '" + HtmlUtils.htmlEscape(String.valueOf(email)) + "', please stand by...");
	}

	protected void process() {
		try {
			ConfigManager cfg = ConfigManager.getInstance();
			String emailServer = cfg.getEmailServer();
			int emailPort = cfg.getEmailPort();
			String emailUser = cfg.getEmailAccount();
			String emailPassword = cfg.getEmailPassword();
			String security = cfg.getEmailSecurity();

			MultiPartEmail email = new MultiPartEmail();
			email.setDebug(log.isTraceEnabled());

			// Credentials are set only when both the account and the password are non-empty.
			if (emailUser.length() > 0 && emailPassword.length() > 0) {
				email.setAuthentication(emailUser, emailPassword);
			}
			email.setHostName(emailServer);
			email.setSmtpPort(emailPort);
			email.addTo(address);
			email.setFrom("no-reply@" + InetAddress.getLocalHost().getCanonicalHostName(), "logFaces test");
			email.setSubject("logFaces email test");
			email.setMsg(getMessageText());

			// setting security type
			if (security != null) {
				if (security.compareToIgnoreCase("tls") == 0) {
					email.setTLS(true);
				} else if (security.compareToIgnoreCase("ssl") == 0) {
					email.setSSL(true);
				}
			}

			log.info("sending test mail to " + address);
			email.send();
			log.info("test mail sent to " + address);
			setStatus(STATUS.OK);
			setProgressInfo("Testing e-mail is sent to '" + HtmlUtils.htmlEscape(String.valueOf(address)) + "'<br>" + "Please check if test e-mail is received.");

		} catch (Throwable e) {
			// The wrapped cause is preferred because it usually names the underlying mail or
			// network error.
			String cause = "";
			if (e.getCause() != null) {
				cause = e.getCause().toString();
			} else {
				cause = e.getMessage();
			}
			log.error(cause);

			setStatus(STATUS.FAILED);
			setProgressInfo("Failed sending test email to '" + HtmlUtils.htmlEscape(String.valueOf(address)) + "', cause: <br>"
					+ HtmlUtils.htmlEscape(String.valueOf(cause)));
		}
	}

	/**
	 * Three explanation lines, a blank line and a "----" separator, then the server's IP address.
	 */
	private String getMessageText() throws UnknownHostException {
		return String.format("%s%n%s%n%s%n%n----%n" + "logFaces server at %s", "This e-mail is sent to you to verify outgoing e-mail settings on logFaces server.",
				"If you received this message, it means that your settings are correct", "and you are ready to receive e-mails.", InetAddress.getLocalHost().getHostAddress());
	}

}
