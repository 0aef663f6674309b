package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.access.CredentialVerifier;
import com.braterio.logfaces.server.util.Password;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class LoginController {
    private static Logger log = LogManager.getLogger(LoginController.class);

    @RequestMapping(value = "/login", method = RequestMethod.GET)
    public ModelAndView login(HttpServletRequest request, HttpServletResponse resp) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", "");
        params.put("password", "");
        // Shows the error left by a previous failed attempt; it stays in the session until the
        // next form POST removes it.
        params.put("error", request.getSession().getAttribute("loginerror"));
        return new ModelAndView("login", "params", params);
    }

    @RequestMapping(value = "/loginForm", method = RequestMethod.POST)
    public ModelAndView authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final HttpSession session = request.getSession();
        final String usr = request.getParameter("username");
        final String pwd = request.getParameter("password");

        // Cleared before checking, so a later visit to the form does not show an old error after a
        // successful login.
        session.removeAttribute("loginerror");

        log.info(String.format("attempting to login as '%s'", usr));
        if (!CredentialVerifier.getInstance().checkCredentials(usr, pwd)) {
            session.setAttribute("loginerror", "Access is denied");
            response.sendRedirect("/login");
            return null;
        }

        session.setAttribute("authenticated", true);

        String rem = request.getParameter("remember");

        String key = "lfsa";
        String value = Password.obfuscate(String.format("%s:%s", usr, pwd));

        Cookie c = new Cookie(key, value);
        // When remember contains "on", the cookie lives 365 * 24 * 3600 = 31,536,000 seconds;
        // otherwise its max age is 0, which tells the browser to delete it.
        c.setMaxAge(rem != null && rem.contains("on") ? 365 * 24 * 3600 : 0);
        c.setComment("__SAME_SITE_STRICT__");
        response.addCookie(c);

        String to = "home";
        response.sendRedirect(to);

        log.info(String.format("%s logged in, redirecting to %s", usr, to));
        return null;
    }

    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    public ModelAndView logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.getSession().removeAttribute("authenticated");
        Cookie c = new Cookie("lfsa", "");
        c.setMaxAge(0);
        response.addCookie(c);
        response.sendRedirect("login");
        return null;
    }
}
