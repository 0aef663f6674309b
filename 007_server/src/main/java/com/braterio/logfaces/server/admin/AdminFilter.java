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
        ignorePattern = Pattern.compile(config.getInitParameter("ignoreList"));
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        httpResponse.setCharacterEncoding(encoding);
        String origin = httpRequest.getHeader("Origin");
        if(origin == null) origin = "*";
        httpResponse.addHeader("Access-Control-Allow-Origin", origin);

        String path = httpRequest.getRequestURI();

        if(ignorePattern.matcher(path).matches()) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }

        String query = httpRequest.getQueryString();
        if(query == null || !(
                query.contains("what=status") ||
                query.contains("method=getPairs"))) {
            log.info(String.format("admin request from %s %s%s", httpRequest.getRemoteAddr(), httpRequest.getServletPath(), query != null ? "?" + query : ""));
        }

        if(query != null) {
            if (query.contains("what=restartStatus")) {
                chain.doFilter(httpRequest, httpResponse);
                return;
            }
        }

        if(checkSession(httpRequest, httpResponse)) {
            chain.doFilter(httpRequest, httpResponse);
        }

    }

    private boolean checkSession(HttpServletRequest request, HttpServletResponse response) throws IOException {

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
                if (c.getName().equals("lfsa")) {
                    if (CredentialVerifier.getInstance().checkEncodedCredentials(c.getValue())) {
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
