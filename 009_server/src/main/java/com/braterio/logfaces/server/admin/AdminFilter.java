package com.braterio.logfaces.server.admin;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

/**
 * 
 * Filter all admin requests, logs the requesting address and path and sets
 * the response encoding
 * 
 */
public class AdminFilter extends GenericFilterBean {

	private String encoding;

	private Logger log;

	public AdminFilter() {
		log = org.apache.log4j.Logger.getLogger(this.getClass().getName());
		// Default charset is captured once, when the filter is constructed.
		encoding = Charset.defaultCharset().displayName();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// force every admin response to use the platform default encoding
		log.info("user [" + request.getRemoteAddr() + "] navigates to " + ((HttpServletRequest) request).getServletPath());
		response.setCharacterEncoding(encoding);
		chain.doFilter(request, response);
	}
}
