/*
 * Guards admin requests. Every response first gets the default charset and an
 * Access-Control-Allow-Origin header echoing the request's Origin, or "*". A request then passes
 * if its path matches the ignore pattern, if it is the restart status poll, or if its session or
 * its "lfsa" cookie is authenticated. Otherwise the client is redirected to /login and the chain
 * is not called. Each request that reaches the logging step is logged, except frequent status and
 * pair polls.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.access.CredentialVerifier;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminFilter implements Filter {

    private Logger log = LogManager.getLogger(getClass());
    private String encoding;
    private Pattern ignorePattern;

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig config) {
        encoding = Charset.defaultCharset().displayName();
        // The ignoreList init parameter is a regex that must match the whole request URI, not just
        // a prefix.
        ignorePattern = Pattern.compile(config.getInitParameter("ignoreList"));
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        httpResponse.setCharacterEncoding(encoding);
        String origin = httpRequest.getHeader("Origin");
        // A request without an Origin header gets "*".
        if(origin == null) origin = "*";
        httpResponse.addHeader("Access-Control-Allow-Origin", origin);

        String path = httpRequest.getRequestURI();

        // Ignored paths skip logging and authentication but still carry the headers set above.
        if(ignorePattern.matcher(path).matches()) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }

        String query = httpRequest.getQueryString();
        // Queries containing what=status or method=getPairs are not logged; requests without a
        // query always are.
        if(query == null || !(
                query.contains("what=status") ||
                query.contains("method=getPairs"))) {
            log.info(String.format("admin request from %s %s%s", httpRequest.getRemoteAddr(), httpRequest.getServletPath(), query != null ? "?" + query : ""));
        }

        if(query != null) {
            if (isRestartStatusQuery(httpRequest)) {
                chain.doFilter(httpRequest, httpResponse);
                return;
            }
        }

        if(checkSession(httpRequest, httpResponse)) {
            chain.doFilter(httpRequest, httpResponse);
        }

    }

    /**
     * Only the restart status poll of the JSON API passes without sign-in: /rest with the single
     * parameters method=control and what=restartStatus, read as the controller reads them.
     */
    private static boolean isRestartStatusQuery(HttpServletRequest request) {
        if (!"/rest".equals(request.getRequestURI())) {
            return false;
        }
        // Reading every value rejects repeated parameters. For example,
        // /rest?method=control&what=restartStatus passes, while adding a second method value
        // fails.
        String[] method = request.getParameterValues("method");
        String[] what = request.getParameterValues("what");
        return method != null && method.length == 1 && "control".equalsIgnoreCase(method[0])
                && what != null && what.length == 1 && "restartStatus".equalsIgnoreCase(what[0]);
    }

    private boolean checkSession(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // getSession creates a session when none exists, so the flag can be stored after a
        // successful cookie check.
        HttpSession session = request.getSession();
        if(session != null) {
            Object b = session.getAttribute("authenticated");
            if(b != null) {
                return true;
            }
        }

        Cookie[] cookies = request.getCookies();
        if(cookies != null) {
            for(Cookie c: cookies) {
                // Only the first "lfsa" cookie is tried; if it fails, the loop stops and the
                // redirect follows.
                if (c.getName().equals("lfsa")) {
                    if (CredentialVerifier.getInstance().checkEncodedCredentials(c.getValue())) {
                        // Marking the session lets later requests pass on the attribute without
                        // checking the cookie again.
                        session.setAttribute("authenticated", true);
                        return true;
                    } else break;
                }
            }
        }

        response.sendRedirect("/login");
        return false;
    }

}
