/*
 * Returns repository entries over the API as a JSON array. It reads the entry list from
 * DatabaseManager, narrows it by the caller before conversion, and answers errors with status 500
 * and a JSON object holding the message under error.
 */
package com.braterio.logfaces.server.api;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.util.List;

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
@RequestMapping("/api/repo")
public class RepoController
{
    private Logger log = LogManager.getLogger(getClass());

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.GET)
    public Object repo() throws Exception
    {
        // currentUser supplies the AccessFilter that names the caller in the log and is applied to
        // the entries below.
        AccessFilter auth = JwtSessionManager.getInstance().currentUser();
        log.info(String.format("%s gets repo", auth));

        // only entries visible to the current user are returned
        List names = DatabaseManager.getInstance().getRepository().getRepositoryData();
        // The names list is filtered by the current user's access before it is encoded. The return
        // value of apply is not used.
        auth.apply(names);

        // The answer is a bare list rather than an object, unlike the other endpoints.
        BasicDBList result = new BasicDBList();
        result.addAll(new LogEventConverter().repositoryEntriesToDbObjects(names));

        return result;
    }

    /**
     * When any step fails, this replaces the array with an error object.
     */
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
