/*
 * Turns each syslog message received by a syslog4j server into a LogEvent and hands it to every
 * registered Detector. initialize reads the handler's settings and registers its parse pattern in
 * the shared PatternLibrary under this instance's id. event then adjusts the message's date and
 * host, parses it with that pattern and passes the result to handleEvent. destroy clears the
 * listeners and removes the pattern, so events parsed afterwards get no pattern from the library.
 * Session open, close and exception callbacks only log.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.HostLookup;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.PatternLibrary;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Handler for syslog events
 */

public class SyslogReceiver implements EventSink, SyslogServerSessionEventHandlerIF {

	
	private final static Logger logger = LogManager.getLogger(SyslogReceiver.class);
	private XmlProperties config;
	/**
	 * Random per instance, so several receivers each keep their own entry in the shared
	 * PatternLibrary.
	 */
	private String id = UUID.randomUUID().toString();
	/**
	 * Volatile so values written by initialize and destroy are seen by any thread that later calls
	 * event or isInitialized.
	 */
	private volatile boolean serverTime, debug, initialized;
	private String domainName;
	private HostLookup lookupMode = HostLookup.standard;
	private List listeners;
	private EventFactory eventFactory = EventFactory.getInstance();
	
	public SyslogReceiver(XmlProperties cfg) {
		config = cfg;
		// Copy-on-write lets handleEvent iterate while detectors are added or removed, without a
		// ConcurrentModificationException.
		listeners = new CopyOnWriteArrayList();
	}
	
	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#initialize(org.graylog2.syslog4j.server.SyslogServerIF)
	 */
	
	@Override
	public void initialize(SyslogServerIF ssif) {
		PatternLibrary.getInstance().put(id, config.getString("pattern"));
		// Only "server", in any case, switches to the receive time; the default "source" or any
		// other value keeps the message's own date.
		serverTime = config.getString("time", "source").equalsIgnoreCase("server");
		debug = config.getBoolean("debug", false);
		domainName = config.getString(EventAttribute.domainName.name(), "");
		// valueOf throws IllegalArgumentException for a name that is not a HostLookup constant, so
		// initialized then stays false.
		lookupMode = HostLookup.valueOf(config.getString("lookup", HostLookup.standard.name()));
		initialized = true;
		logger.info(String.format("syslog %s handler initialized for '%s'", config.getString("protocol"), config.getString("description")));
	}

	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#destroy(org.graylog2.syslog4j.server.SyslogServerIF)
	 */
	
	@Override
	public void destroy(SyslogServerIF ssif) {
		listeners.clear();
		PatternLibrary.getInstance().remove(id);
		initialized = false;
		logger.info(String.format("syslog %s handler destroyed", ssif.getProtocol()));
	}

	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#sessionOpened(org.graylog2.syslog4j.server.SyslogServerIF, java.net.SocketAddress)
	 */

	@Override
	public Object sessionOpened(SyslogServerIF ssif, SocketAddress addr) {		
		logger.info(String.format("%s syslog session opened with %s", ssif.getProtocol(), addr));
		return null;
	}

	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#event(java.lang.Object, org.graylog2.syslog4j.
	 * server.SyslogServerIF, java.net.SocketAddress, org.graylog2.syslog4j.server.SyslogServerEventIF)
	 */
	
	@Override
	public void event(Object att, SyslogServerIF ssif, SocketAddress addr, SyslogServerEventIF evt) {
		if (debug) logger.debug(String.format("[%s] says: '%s'", config.getString("description"), new String(evt.getRaw())));
		/*
		 * Tweaking date/hostname?
		 */
		if (serverTime) {
			// use server time
			evt.setDate(new Date());
		}
		// ip stores the sender's numeric address and dns its resolved name; other modes keep the
		// host parsed from the message. The cast requires addr to be an InetSocketAddress.
		switch (lookupMode) {
			case ip:
				evt.setHost(((InetSocketAddress) addr).getAddress().getHostAddress());
				break;
			case dns:
				evt.setHost(((InetSocketAddress) addr).getAddress().getHostName());
				break;
			default:
		}		
		handleEvent(eventFactory.parseSyslog(evt, domainName, PatternLibrary.getInstance().get(id)));
	}

	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#exception(java.lang.Object, org.graylog2.syslog4j.
	 * server.SyslogServerIF, java.net.SocketAddress, java.lang.Exception)
	 */

	@Override
	public void exception(Object session, SyslogServerIF ssif, SocketAddress addr, Exception error) {
		logger.error(error.getMessage(), error);
	}

	/* (non-Javadoc)
	 * @see org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF#sessionClosed(java.lang.Object, org.graylog2.syslog4j.
	 * server.SyslogServerIF, java.net.SocketAddress, boolean)
	 */

	@Override
	public void sessionClosed(Object session, SyslogServerIF ssif, SocketAddress addr, boolean timeout) {
		logger.info(String.format("%s syslog session closed with %s", ssif.getProtocol(), addr));
		
	}
	
	public void addListener(Detector listener) {
		// Null and duplicates are ignored, so each detector is called at most once per event.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(Detector listener) {
		if (listener != null) listeners.remove(listener);
	}

	public void handleEvent(LogEvent event) {
		for (Detector d : (List<Detector>) listeners) {
			// Each detector's exception is logged and the loop goes on, so one failing detector
			// does not keep the rest from the event.
			try {
				d.onEvent(event);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

}
