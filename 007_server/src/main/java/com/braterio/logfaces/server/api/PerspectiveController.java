/*
 * Serves a session-scoped REST API under /api/perspectives that starts, polls and removes
 * perspectives held by SessionManager. A client posts criteria to start a perspective and receives
 * its name as pid. It then calls listen with that pid and a timeout until the answer carries more
 * as false, and it may call remove at any time. Every exception is logged and answered with status
 * 500 and the message under error.
 */
package com.braterio.logfaces.server.api;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.c.Perspective;
import com.braterio.logfaces.server.util.DocumentConverter;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Scope("session")
@RequestMapping("/api/perspectives")
public class PerspectiveController
{
    private Logger log = LogManager.getLogger(getClass());

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.POST)
    public Object start(@RequestBody Map p) throws Exception
    {
        SessionManager sm = SessionManager.getInstance();
        Authorization auth = sm.currentAccess();
        log.info(String.format("%s starts perspective", auth));

        // The perspective is registered before setup, so the catch below closes it again on any
        // failure before rethrowing.
        Perspective perspective = sm.createPerspective();

        try
        {
            DocumentConverter conv = new DocumentConverter();
            // Decodes the request map in place. The criteria entry is then read from the same map
            // and must be a CriteriaFilter, or the cast fails and the perspective is closed.
            conv.decode(p);

            perspective.setCriteria((CriteriaFilter)p.get("criteria"));

            perspective.init();
            perspective.start();
        }
        catch(Exception e)
        {
            sm.closePerspective(perspective.getName());
            throw e;
        }

        // The answer carries only the perspective name, which is the pid for later listen and
        // remove calls.
        DBObject o = new BasicDBObject();
        o.put("pid", perspective.getName());

        return o;
    }

    @ResponseBody
    @RequestMapping(value = "/{id}/remove", method = RequestMethod.POST)
    public void remove(HttpServletRequest request,
                       @PathVariable("id") String pid) throws Exception
    {
        Authorization auth = SessionManager.getInstance().currentAccess();
        log.info(String.format("%s removes perspective %s", auth, pid));

        SessionManager.getInstance().closePerspective(pid);
    }

    @ResponseBody
    @RequestMapping(value = "/{id}/listen", method = RequestMethod.GET)
    public Object listen(@PathVariable("id") String pid,
                         @RequestParam("timeout") int timeout) throws Exception
    {
        SessionManager sm = SessionManager.getInstance();
        Authorization auth = sm.currentAccess();
        log.trace(String.format("%s polls perspective %s", auth, pid));

        DBObject o = new BasicDBObject();
        o.put("pid", pid);
        // more starts true and turns false only when no perspective matches the pid.
        o.put("more", true);

        Perspective p = sm.getPerspective(pid);
        // An unknown or already removed pid gives more false and an empty event list rather than
        // an error.
        if(p == null)
        {
            o.put("more", false);
            o.put("events", Lists.newArrayList());

            return o;
        }

        List events = p.poll(timeout);

        o.put("pid", pid);
        o.put("events", new DocumentConverter().encodeEvents(events, false));

        return o;
    }

    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public Object exceptionHandler(Exception ex)
    {
        log.error(ex.getMessage(), ex);

        DBObject o = new BasicDBObject();
        o.put("error", ex.getMessage());

        return o;
    }
}
