/*
 * Runs paged event queries for API clients. beginQuery opens a database cursor registered with
 * JwtSessionManager and returns the first page with the cursor name as qid. queryNext returns
 * further pages for that qid. The cursor is closed as soon as it reports exhaustion, and more
 * tells the client whether to ask again. Exceptions are logged and answered with status 500 and
 * the message under error.
 */
package com.braterio.logfaces.server.api;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Scope("session")
@RequestMapping("/api/query")
public class QueryController
{
    private Logger log = LogManager.getLogger(getClass());

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.POST)
    public Object beginQuery(@RequestBody Map p) throws Exception
    {
        JwtSessionManager sm = JwtSessionManager.getInstance();
        AccessFilter auth = sm.currentUser();
        log.info(String.format("%s starts query", auth));

        LogEventConverter c = new LogEventConverter();
        c.restoreCriteria(p);
        // The cursor is registered under its name from here on, so a failure below must close it
        // by that name before rethrowing.
        EventCursor dbConv = sm.openDbSession();

        // include throwable field
        p.put("fetchThrowable", true);
        List events;
        try
        {
            events = dbConv.queryPage(p, 100, -1);
            events = c.toDbObjects(events, false);
        }
        catch(Exception e)
        {
            sm.closeDbSession(dbConv.getName());
            throw e;
        }

        // A result that fits in the first page closes the cursor at once. qid is still returned,
        // and a later queryNext with it finds no cursor and answers more false with no events.
        if(dbConv.isExhausted())
            sm.closeDbSession(dbConv.getName());

        DBObject o = new BasicDBObject();
        o.put("qid", dbConv.getName());
        o.put("more", !dbConv.isExhausted());
        o.put("events", events);

        return o;
    }

    @ResponseBody
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public Object queryNext(@PathVariable("id") String qid) throws Exception
    {
        JwtSessionManager sm = JwtSessionManager.getInstance();
        AccessFilter auth = sm.currentUser();
        log.trace(String.format("%s page query %s", auth, qid));

        DBObject o = new BasicDBObject();
        o.put("qid", qid);
        // more defaults to false, so an unknown or closed qid gives an empty page that ends
        // paging.
        o.put("more", false);

        EventCursor eds = sm.getDbSession(qid);
        if(eds == null)
        {
            o.put("events", Lists.newArrayList());
            return o;
        }

        List events = eds.nextBatch();
        events = new LogEventConverter().toDbObjects(events, false);

        // isExhausted is read again after closing, from the same cursor object, to fill more.
        if(eds.isExhausted())
            sm.closeDbSession(eds.getName());

        o.put("more", !eds.isExhausted());
        o.put("events", events);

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
