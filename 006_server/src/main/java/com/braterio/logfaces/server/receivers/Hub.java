/*
 * Keeps the server's list of log receivers and builds, saves and removes them. initialize reads
 * the hub configuration file, where each key has the form receiver.idx.property, groups the keys
 * by index and builds one receiver for each group through addReceiver. terminate shuts every
 * receiver down, writes their current options back to the same file through save and then empties
 * the list. Because save numbers receivers by their place in the list, the order in which
 * receivers were added decides their indices in the next file.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverHub;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.lic.LicenseManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Central receiver repository.
 */
public class Hub implements ReceiverHub {

	private static Logger log = Logger.getLogger(Hub.class);
	
	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	private static Hub instance;
	
	/**
	 * Kept in the order receivers were added; save numbers them in this order.
	 */
	private List<LogReceiver> receivers;
	
	private boolean initialized;
	
	/**
	 * Returns the singleton instance.
	 */
	public static Hub getInstance() {
		
		if (instance == null) {
			instance = new Hub();
		}
		return instance;
		
	}
	
	private Hub() {
		
		receivers = Lists.newArrayList();
		
	}

	/**
	 * Reads recorded receivers from configuration and prepares them.
	 */
	@Override
	public void initialize() throws Exception {
		
		// The list comes back sorted by receiver index, so receivers are built in index order.
		List<Options> configList = parseConfig();
		
		for (Options options : configList) {
			
			try {
				addReceiver(options);
			} catch (Exception e) {
				// A bad option set is logged and skipped, so the other receivers are still built
				// and the hub is still marked initialized.
				log.error(String.format("failed to build receiver %s, %s", options.getString("type"), options.getString("protocol")));
			}
			
		}
		
		initialized = true;
	}

	/**
	 * Terminates all receivers.
	 */
	@Override
	public void terminate() {
		
		for (LogReceiver r : receivers) {
			try {
				// Each failure is logged on its own, so one receiver that throws does not stop the
				// others from shutting down.
				r.shutdown(false);
			} catch (Throwable t) {
				log.warn(String.format("%s didn't shut down properly: %s", r, t.getMessage()));
			}
		}

		try {
			// This runs before the list is cleared; after the clear the loop in save would find no
			// receivers and write no receiver entries.
			save();
		} catch (Exception e) {
			log.error("unable to persist hub configuration", e);
		}
		
		receivers.clear();
		
		initialized = false;
		
		log.info("hub terminated");
		
	}
	
	@Override
	public void save() throws Exception {
		
		Options options = new Options();
		int i = 0;
		for (LogReceiver r : receivers) {
			// i is raised before use, so indices start at 1; the first receiver's "type" key is
			// written as "receiver.1.type".
			i++;
			Options o = r.getOptions();
			Iterator<?> keys = o.getKeys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				Object value = o.getProperty(key);
				options.setProperty(String.format("receiver.%d.%s", i, key), value);
			}
		}
		
		options.save(Environment.getHubConfigFileName());
		
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Terminates and initializes all receivers.
	 */
	@Override
	public void restart() throws Exception {
		
		terminate();
		initialize();
		
	}

	
	/**
	 * Returns the sum of all network connections to all receivers.
	 */
	@Override
	public int getTotalConnections() {
		
		int conn = 0;
		for (LogReceiver r : receivers) {
			conn += r.getNumberOfConnections();
		}
		
		return conn;
		
	}

	/**
	 * Propagates <tt>max</tt> as the new maximum number of allowed
	 * connections to all receivers.
	 * @param max The new connection max value
	 */
	@Override
	public void setMaxConnections(int max) {
		
		for (LogReceiver r : receivers) {
			r.setMaxConnections(max);
		}
		
	}
	
	@Override
	public List<LogReceiver> getReceivers() {		
		
		// A copy is returned, so callers cannot add or remove receivers behind the hub's back.
		return Lists.newArrayList(receivers);
		
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public LogReceiver addReceiver(Options options) throws Exception {
		
		LogReceiver newReceiver;
				
		ReceiverType type = ReceiverType.valueOf(options.getString("type"));
		// The protocol is parsed for every type even though only log4j uses it, so an unknown
		// protocol name rejects a syslog or dropzone receiver too.
		Protocol protocol = Protocol.valueOf(options.getString("protocol"));
		
		Class receiverClass = null;
		
		switch (type) {
		
		case log4j:
			// For log4j the protocol picks the class: TCP gives TcpXmlReceiver, anything else
			// gives UdpXmlReceiver.
			receiverClass =  protocol.isTCP() ? TcpXmlReceiver.class : UdpXmlReceiver.class;
			break;
		case syslog:
			receiverClass = SyslogReceiver.class;
			break;
		case dropzone:
			receiverClass = DropZone.class;
			break;
		default:			
			throw new Exception(String.format("receiver '%s' for protocol '%s' not supported", type, protocol));
			
		}
		
		// The chosen class is built through its no-argument constructor.
		newReceiver = (LogReceiver) receiverClass.newInstance();
		newReceiver.setOptions(options);
		// The connection limit for each new receiver comes from the license's allowed number of
		// applications.
		newReceiver.setMaxConnections(LicenseManager.getInstance().getNofApplicationsAllowed());
		
		receivers.add(newReceiver);
		
		return newReceiver;
		
	}
	
	
	@Override
	public LogReceiver removeReceiver(Object id) {
		
		LogReceiver receiver = getReceiver(id);
		if (receiver == null) {			
			return null;
		}
		
		// The receiver is shut down before it leaves the list.
		receiver.shutdown(true);
		receivers.remove(receiver);
		
		return receiver;
		
	}
	
	@Override
	public LogReceiver getReceiver(Object id) {
		
		for (LogReceiver r : receivers) {
			// The first receiver whose id equals the argument wins; with no match the method
			// returns null.
			if (r.getId().equals(id)) {
				return r;
			}
		}
		
		return null;
		
	}
	
	
	
	private List<Options> parseConfig() throws Exception {
			
		Options options = new Options();
		File configFile = new File(Environment.getHubConfigFileName());
		
		// A missing file is not an error: it logs a warning and yields no receivers.
		if (!configFile.exists()) {
			log.warn("no receivers defined for this hub");
			return Lists.newArrayList();
		}
		
		options.load(configFile);
		
		// A TreeMap sorts the indices numerically, so receiver.10 comes after receiver.2.
		Map<Integer, Options> receivers = Maps.newTreeMap();
		
		Iterator<?> keys = options.getKeys();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			//key is in the format "receiver.idx.property", so parts has 3 elements
			//like this: [receiver], [idx], [property]
			String[] parts = StringUtils.tokenizeToStringArray(key, ".");
			// A middle part that is not a number makes parseInt throw, and the exception leaves
			// initialize.
			int idx = Integer.parseInt(parts[1]);
			Options o = receivers.get(idx);
			if (o == null) {
				o = new Options();
				receivers.put(idx, o);
			}
			// Values are copied as strings, whatever type they had when saved.
			o.setProperty(parts[2], options.getString(key));
		}
		
		return Lists.newArrayList(receivers.values());
		
	}
	
}
