/*
 * Accepts a multipart license upload and installs the bytes of its first item through
 * LicenseManager. Success or failure is written into one params map, which is stored in the
 * session under "params". The browser is then redirected to resultView. Both views are set through
 * the setters before requests arrive, and handleRequest always returns null because the redirect
 * has already answered the request.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.license.LicenseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Uploads a file and tries to install it as a new license, redirects to resultView 
 * with outcome.
 * 
 */
public class LicenseInstallController implements Controller {

	private static Logger log = Logger.getLogger(LicenseInstallController.class.getName());
	
	private String resultView;
	private String continueView;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("user from " + request.getRemoteAddr() + " tries to install license");
		Map params = new HashMap();
		params.put("returnView", continueView);
		try {
			request.getSession().setAttribute("licenseInstallMessage", null);
			FileItemFactory factory = DiskFileItemFactory.builder().get();
			JakartaServletFileUpload upload = new JakartaServletFileUpload(factory);			
			List items = upload.parseRequest(request);
			// Only the first uploaded item is used. An upload with no items throws here and is
			// reported through the catch block.
			FileItem file = (FileItem)items.iterator().next();
			LicenseManager.getInstance().installLicenseData(file.get());
			log.info("new license installed successfully");
			// The hint to start the engine is added only when the engine is not running; the br
			// tag means the text is rendered as HTML.
			params.put("progressInfo", "License is installed successfully, thank you for using logFaces!" + (EngineManager.getInstance().isRunning() ? "" : "<br>Please start the engine from status tab."));
			params.put("failed", Boolean.FALSE);
		}
		catch (Exception e) {
			log.error("failed to install license: " + e.getMessage());
			// The exception message is shown to the user unchanged.
			params.put("progressInfo", e.getMessage());
			params.put("failed", Boolean.TRUE);
		}
		// The map goes into the session because request attributes do not survive the redirect.
		request.getSession().setAttribute("params", params);		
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
