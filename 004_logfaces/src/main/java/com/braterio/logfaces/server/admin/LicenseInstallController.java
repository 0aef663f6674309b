/*
 * Installs a license uploaded as a multipart form. The bytes of the first uploaded item are passed
 * to b.a().a(...). Every exception thrown while parsing or installing becomes the message "Not a
 * valid license file.". Either way the request ends with a redirect to the result view, with
 * "params" in the session and failed set to match the outcome.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.l.b;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class LicenseInstallController implements Controller {

	private static Logger log = Logger.getLogger(LicenseInstallController.class
			.getName());

	private String resultView;
	private String continueView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("user from " + request.getRemoteAddr()
				+ " tries to install license");

		Map r = new HashMap();
		// Put before the try, so both the success and the failure result carry the return view.
		r.put("returnView", continueView);

		try {
			// Setting a session attribute to null removes it, so no message from an earlier
			// attempt is left over.
			request.getSession().setAttribute("licenseInstallMessage", null);

			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload up = new ServletFileUpload(factory);
			// parseRequest needs a multipart/form-data request; any other request type throws and
			// lands in the catch.
			List items = up.parseRequest(request);

			// Only the first item is used. An empty list makes next() throw
			// NoSuchElementException, which is also reported as an invalid file.
			FileItem file = (FileItem) items.iterator().next();

			// file.get() returns the whole upload as a byte array in memory.
			b.a().a(file.get());

			log.info("new license installed successfully");

			r.put("progressInfo",
					"License is installed successfully, thank you for using logFaces!<br><br>Please restart the engine from status tab.");
			// The success text asks for an engine restart, because installing does not restart the
			// engine.
			r.put("failed", false);
		} catch (Exception e) {

			// Only the exception message is logged; the user sees the same fixed text whatever the
			// cause.
			log.error("failed to install license: " + e.getMessage());

			r.put("progressInfo", "Not a valid license file.");
			r.put("failed", true);
		}

		request.getSession().setAttribute("params", r);
		response.sendRedirect(resultView);

		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}
}
