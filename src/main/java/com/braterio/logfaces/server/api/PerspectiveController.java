/*
 * REST endpoints under /api/perspectives that let a client open a live event queue filtered by
 * criteria, long-poll it for events and remove it. Each handler gets the current user from
 * JwtSessionManager. listen and remove act only when isOwner matches the queue's user to the
 * caller. start returns the queue name as pid, which the client sends back on later calls, and any
 * exception thrown by a handler becomes a 500 response carrying its message under error.
 */
package com.braterio.logfaces.server.api;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspective.EventQueue;
import com.braterio.logfaces.server.util.LogEventConverter;

import jakarta.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Session-scoped bean, but perspectives live in the JwtSessionManager singleton, so a pid is
 * looked up in one shared map.
 */
@Controller
@Scope("session")
@RequestMapping("/api/perspectives")
public class PerspectiveController {

	private Logger log = LogManager.getLogger(getClass());

	@ResponseBody
	@RequestMapping(value = "", method = RequestMethod.POST)
	public Object start(@RequestBody Map params) {
		JwtSessionManager sm = JwtSessionManager.getInstance();
		// currentUser throws when access is not anonymous and no filter was stored; the exception
		// handler turns this into a 500.
		AccessFilter user = sm.currentUser();
		log.info(String.format("%s starts perspective", user));
		
		// create criteria from params, set as filter on EventQueue
		LogEventConverter converter = new LogEventConverter();
		// restoreCriteria works on params in place; the built filter is then read back from the
		// criteria key.
		converter.restoreCriteria(params);
		CriteriaFilter criteria = (CriteriaFilter)params.get("criteria");
		// opened only after the criteria are read, so a bad request leaves no perspective behind
		EventQueue eventQueue = sm.openPerspective();
		eventQueue.setFilter(criteria);
		eventQueue.start4();
		eventQueue.resume();
		
		// build and return JSON response object
		DBObject response = new BasicDBObject();
		// The name is the counter-millis id from openPerspective, used as pid in later calls.
		response.put("pid", eventQueue.getName());
		
		return response;
	}
	
	@ResponseBody
	@RequestMapping(value = "/{id}/remove", method = RequestMethod.POST)
	public void remove(HttpServletRequest request, @PathVariable("id") String pid) {
		AccessFilter user = JwtSessionManager.getInstance().currentUser();
		
		log.info(String.format("%s removes perspective %s", user, pid));
		// An unknown pid, or one owned by someone else, is ignored without error; the response is
		// empty either way.
		if (isOwner(JwtSessionManager.getInstance().getPerspective(pid), user)) {
			JwtSessionManager.getInstance().closePerspective(pid);
		}
	}

	@ResponseBody
	@RequestMapping(value = "/{id}/listen", method = RequestMethod.GET)
	public Object listen(@PathVariable("id") String pid, @RequestParam("timeout") int seconds) {
		JwtSessionManager sm = JwtSessionManager.getInstance();
		AccessFilter user = sm.currentUser();
		log.trace(String.format("%s polls perspective %s", user, pid));
		
		DBObject response = new BasicDBObject();
		response.put("pid", pid);
		// more stays true while the pid is valid; it becomes false when the queue is gone, for
		// example after the heartbeat closed it following five minutes without a poll.
		response.put("more", true);
		
		EventQueue qp = sm.getPerspective(pid);
		if (!isOwner(qp, user)) {
			response.put("more", false);
			response.put("events", Lists.newArrayList());
			return response;
		}
		// seconds is passed straight to poll as its wait.
		List events = qp.poll(seconds);
		
		response.put("pid", pid);
		response.put("events", new LogEventConverter().toDbObjects(events, false));
		
		return response;
	}
	
	// another user's perspective is answered as an unknown one; one opened without a user (anonymous access) is anyone's
	private boolean isOwner(EventQueue qp, AccessFilter user) {
		// Ownership compares user names, so two filters with the same name count as one owner.
		return qp != null && (qp.getAccessFilter() == null || qp.getAccessFilter().getUserName().equals(user.getUserName()));
	}
	
	@ResponseStatus(value=HttpStatus.INTERNAL_SERVER_ERROR)
	@ExceptionHandler(Exception.class)
	@ResponseBody
	public Object exceptionHandler(Exception ex) {
		// Logged with stack trace; the client gets only the message.
		log.error(ex.getMessage(), ex);
		DBObject response = new BasicDBObject();
		response.put("error", ex.getMessage());
		return response;
	}

}
