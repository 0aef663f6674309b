/*
 * Builds the license tab from the content returned by b.a().h(). It shows the holder, issue and
 * expiry dates, type and id, or a dash for each field when that call returns null. The map is
 * rendered directly under the model name "params", with no redirect.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.l.b;

import de.schlichtherle.license.LicenseContent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class LicenseTabController implements Controller {

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) {

		LicenseContent lc = b.a().h();

		Map r = new HashMap();

		if (lc != null) {
			// The pattern gives a two-digit day, a short month name, a four-digit year and 24-hour
			// time. Month names follow the server's default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			r.put("licenseHolder", lc.getHolder());
			// A null not-after date means the license does not expire, and it is shown as
			// "unlimited".
			r.put("validUntil", lc.getNotAfter() == null ? "unlimited" : sdf
					.format(lc.getNotAfter()));
			r.put("validSince", sdf.format(lc.getIssued()));
			// getExtra() must be a Properties. If the licenseType key is missing, the value put
			// here is null.
			r.put("licenseType", ((Properties) lc.getExtra())
					.getProperty("licenseType"));
			String id = ((Properties) lc.getExtra()).getProperty("id");
			// The id is optional, and "-" stands in when it is missing.
			r.put("licenseID", id == null ? "-" : id);
		} else {
			// licenseID is not put in this branch, so the view finds no value for it when there is
			// no license.
			r.put("licenseHolder", "-");
			r.put("validUntil", "-");
			r.put("validSince", "-");
			r.put("licenseType", "-");
		}

		return new ModelAndView(successView, "params", r);
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
