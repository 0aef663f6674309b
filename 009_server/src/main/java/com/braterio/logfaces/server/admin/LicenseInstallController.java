package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.license.LicenseService;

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
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);			
			List items = upload.parseRequest(request);
			FileItem file = (FileItem)items.iterator().next();
			LicenseService.getInstance().install(file.get());
			log.info("new license installed successfully");
			params.put("progressInfo", "License is installed successfully, thank you for using logFaces!" + (EngineService.getInstance().isRunning() ? "" : "<br>Please start the engine from status tab."));
			params.put("failed", Boolean.FALSE);
		}
		catch (Exception e) {
			log.error("failed to install license: " + e.getMessage());
			params.put("progressInfo", e.getMessage());
			params.put("failed", Boolean.TRUE);
		}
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
