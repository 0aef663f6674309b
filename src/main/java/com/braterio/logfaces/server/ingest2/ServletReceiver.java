/*
 * Accepts log events over HTTP so browser clients can post them across origins. OPTIONS and GET
 * only answer with CORS headers and 204, while POST runs the configured JSON or XML reader over
 * the request body and passes this object to it as the sink. handleEvent finds the current request
 * in a thread-local that is set only around that parse. From that request it adds the remote
 * address, and it applies the server time stamp and the domain override before giving the event to
 * each listener. configure drives start and stop, and start registers the servlet path and adds
 * the event router as a listener.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.HttpServerManager;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventFormat;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.InputHandler;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.ingest.JsonObjectStreamHandler;
import com.braterio.logfaces.server.ingest.Log4jEventReader;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sole purpose of this class is to allow to send events to logFaces using CORS calls from client-side.
 * <p>
 * It accepts logging event objects in JSON or XML format and supports POST, OPTIONS and GET (empty) requests.
 * <br>
 * Events are posted to <code>/receivers/{path}/*</code>, where <code>{path}</code> is taken from the receiver configuration.
 */
public class ServletReceiver extends HttpServlet implements EventSink, Receiver {
	
	private final Logger logger = LogManager.getLogger(getClass());
	/**
	 * A random identity is given to each instance.
	 */
	private Object id = UUID.randomUUID().toString();
	private XmlProperties config;
	private boolean active;
	private boolean serverTime;
	private String domainName = null;
	private InputHandler parser;
	private List listeners = new CopyOnWriteArrayList();
	/**
	 * Each container thread sees only the request it is serving, and the finally block in doPost
	 * clears it so a pooled thread keeps no earlier request.
	 */
	private ThreadLocal currentRequest = new ThreadLocal();

	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws IOException {		
		if (logger.isTraceEnabled()) logger.trace(req);
		String org = req.getHeader("Origin");
		// Echoes the caller's Origin because credentials are allowed; "*" is used only when the
		// header is absent.
		resp.addHeader("Access-Control-Allow-Origin", org != null ? org : "*");
		resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		resp.addHeader("Access-Control-Allow-Credentials", "true");
		resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,DNT,X-Mx-ReqToken,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
		resp.addHeader("Access-Control-Max-Age", "86400");
		// Ends the preflight with status 204 and no body.
		resp.sendError(HttpServletResponse.SC_NO_CONTENT);
	}
		
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String org = req.getHeader("Origin");
		resp.addHeader("Access-Control-Allow-Origin", org != null ? org : "*");
		resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		resp.addHeader("Access-Control-Allow-Credentials", "true");
		resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,DNT,X-Mx-ReqToken,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
		resp.addHeader("Access-Control-Max-Age", "86400");
		resp.sendError(HttpServletResponse.SC_NO_CONTENT);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		// A disabled receiver replies 404 before any CORS header is added.
		if (!active) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		try {
			String org = req.getHeader("Origin");
			resp.addHeader("Access-Control-Allow-Origin", org != null ? org : "*");
			resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			resp.addHeader("Access-Control-Allow-Credentials", "true");
			resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,DNT,X-Mx-ReqToken,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
			resp.addHeader("Access-Control-Max-Age", "86400");
			currentRequest.set(req);
			parser.parse(req.getInputStream(), this);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure while reading the body, including a malformed payload, is answered with
			// 400.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} finally {
			currentRequest.remove();
		}
		
	}

	public Object getId() {
		return id;
	}
	
	public String toString() {
		return String.format("%s (%s) receiver", getType(), config.getString("description"));
	}
	
	public void configure(XmlProperties cfg) {
		if (cfg == null) return;
		// Keeps its own copy of the configuration passed in.
		config = cfg.copy();
		// Running but now disabled: stop. Stopped but now enabled: start. Running and still
		// enabled: restart to apply the new settings.
		if (isRunning() && !config.getBoolean("enabled")) {
			stop(false);
			return;
		}
		
		if (!isRunning() && config.getBoolean("enabled")) {
			start();
			return;
		}
		
		if (isRunning()) {
			stop(false);
			start();
		}
	}

	public XmlProperties getConfig() {
		return config;
	}
	
	// EventSink

	public void addListener(Detector listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}		
	}

	public void removeListener(Detector listener) {
		if (listener != null) listeners.remove(listener);
	}
	
	public void handleEvent(LogEvent evt) {
		if (evt == null) return;
		String org;
		HttpServletRequest req = (HttpServletRequest) currentRequest.get();
		
		if (req != null) {
			org = req.getRemoteAddr();
			// The client address goes into the "remote" property, or an empty string if it is
			// absent.
			evt.getProperties().put("remote", org != null ? org : "");
		}
		
		if (serverTime) {
			// stamp with server time
			evt.setLoggerTimeStamp(new Date().getTime());
		}
		// A blank domain setting leaves the domain the event already carries.
		if (!StringUtils.isBlank(domainName)) {
			evt.setDomainName(domainName);
		}
		// A listener that throws is logged, and the remaining listeners still get the event.
		for (Detector d : (List<Detector>) listeners) {
			try {
				d.onEvent(evt);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	// Receiver
	
	
	public void start() {
		if (active) return;
		// Defaults to "source"; only the value "server", in any case, turns on server time stamps.
		serverTime = config.getString("time", "source").equalsIgnoreCase("server");
		domainName = config.getString(EventAttribute.domainName.name(), null);
		parser = createParser();
		String pathPrefix = String.format("/receivers/%s/*", config.getString("path", "1"));
		HttpServerManager.getInstance().addServlet(this, pathPrefix, pathPrefix);
		// Added on every start because stop clears all listeners.
		addListener(EventRouter.getInstance());
		active = true;
		logger.info(String.format("%s is activated", this));
	}

	private InputHandler createParser() {
		// A format name that matches no constant throws here, before the switch is reached.
		EventFormat f = EventFormat.valueOf(config.getString("format", "json"));
		switch (f) {
			case xml:
				return new Log4jEventReader();
			case json:
				return new JsonObjectStreamHandler();
		}
		return new JsonObjectStreamHandler();
	}
	

	public ReceiverType getType() {
		return ReceiverType.servlet;
	}

	public Protocol getProtocol() {
		return Protocol.http;
	}

	public void stop(boolean serverStop) {
		active =  false;
		listeners.clear();
		HttpServerManager.getInstance().removeServlet(this);
		logger.info(String.format("%s is down", this));
	}


	public boolean isRunning() {
		return active;
	}


	public int getBacklog() {
		return 0;
	}

	public int getBatchSize() {
		return 0;
	}

	public void setLimit(int batch) {
	}


	/**
	 * Requests reach doPost on servlet container threads, so this method has nothing to run.
	 */
	public void run() {
	}


}
