/*
 * Issues and revokes API tokens through JwtSessionManager. login takes user and password
 * parameters and returns the token under token, and logout ends the current user's session and
 * returns an empty token. Failures, including a refused login, are logged and answered with status
 * 500 and the message under error.
 */
package com.braterio.logfaces.server.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Scope("session")
@RequestMapping("/api")
public class ApiLoginController
{
    private Logger log = LogManager.getLogger(getClass());

    @ResponseBody
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public Object login(HttpServletRequest request) throws Exception
    {
        String username = request.getParameter("user");
        String password = request.getParameter("password");

        // Each missing parameter falls back to "anonymous", so a request with neither parameter
        // logs in as anonymous with the password anonymous.
        if(username == null)
            username = "anonymous";
        if(password == null)
            password = "anonymous";

        String token = JwtSessionManager.getInstance().login(username, password);
        // A null token means the credentials were refused; the exception reaches the handler below
        // and becomes a 500 answer with error "access is denied".
        if(token == null)
            throw new Exception("access is denied");

        DBObject o = new BasicDBObject();
        o.put("token", token);
        return o;
    }

    @ResponseBody
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    public Object logout(HttpServletRequest request) throws Exception
    {
        JwtSessionManager sm = JwtSessionManager.getInstance();
        // The user name comes from the current authenticated user, not from the request.
        sm.logout(sm.currentUser().getUserName());

        DBObject o = new BasicDBObject();
        o.put("token", "");
        return o;
    }

    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler({Exception.class})
    @ResponseBody
    public Object exceptionHandler(Exception ex)
    {
        log.error(ex.getMessage(), ex);

        DBObject o = new BasicDBObject();
        o.put("error", ex.getMessage());

        return o;
    }
}
