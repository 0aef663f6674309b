/*
 * Guards API requests with a token check. A request whose URI fully matches the ignoreList pattern
 * passes straight through, and every other request must carry an Authorization header that
 * JwtSessionManager accepts before the chain continues. The pattern and the session manager are
 * set once in initFilterBean, so doFilter relies on that method having run.
 */
package com.braterio.logfaces.server.api;

import java.io.IOException;
import java.util.regex.Pattern;

import com.braterio.logfaces.server.access.AccessContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

public class ApiFilterController extends GenericFilterBean
{
    private Logger log = LogManager.getLogger(getClass());
    private Pattern ignorePattern;
    private JwtSessionManager sessionManager;

    @Override
    protected void initFilterBean() throws ServletException
    {
        super.initFilterBean();
        this.sessionManager = JwtSessionManager.getInstance();
        // The ignoreList init parameter is a regular expression, and matches() later requires it
        // to cover the whole URI: "/api/login" passes only that exact path, not "/api/login/x".
        this.ignorePattern = Pattern.compile(getFilterConfig().getInitParameter("ignoreList"));
    }

    public void destroy()
    {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;

        // requests matching the ignore list pass without a token
        String uri = req.getRequestURI();
        if(this.ignorePattern.matcher(uri).matches())
        {
            chain.doFilter(req, res);
            return;
        }

        // Only a failed authentication is logged as unauthorized access and answered with 403;
        // exceptions from the downstream chain propagate to the container.
        try
        {
            // getHeader returns null when the header is absent, and that null is passed to
            // authenticate as it is.
            String token = req.getHeader("Authorization");
            try
            {
                this.sessionManager.authenticate(token);
            }
            catch(Exception ex)
            {
                log.error(String.format("not authorized access, error: %s", ex.getMessage()));
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            chain.doFilter(req, res);
        }
        finally
        {
            // the pooled thread serves other callers next
            AccessContext.clearCurrent();
        }
    }
}
