/*
 * Keeps the list of live receivers and their stored settings. start reads the hub properties file,
 * groups its receiver.<index>.<key> entries into one configuration per index, and builds a
 * receiver for each through a class chosen from the type and protocol. stop shuts every receiver
 * down, writes their current settings back renumbered from 1 in list order, and empties the list.
 * In between, receivers can be added, removed, looked up by id, throttled and summed for backlog.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.core.ReceiverManager;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.license.LicenseManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton that manages the receivers of this server instance.
 * 
 * Without any receiver, the application does not receive any data.
 */
public class ReceiverHub implements ReceiverManager {

	private static Logger log = LogManager.getLogger(ReceiverHub.class);

	private static ReceiverHub instance;

	private List<Receiver> receivers = Lists.newArrayList();

	private boolean started;

	private ReceiverHub() {
	}

	public static ReceiverHub getInstance() {
		if (instance == null) {
			instance = new ReceiverHub();
		}

		return instance;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void start() {

		if (started) {
			return;
		}

		// A receiver that cannot be built is logged and skipped so the others still start; errors
		// from reading the file propagate, since the call sits outside the try.
		for (XmlProperties cfg : (List<XmlProperties>) loadReceiverConfigs()) {

			try {
				addReceiver(cfg);
			} catch (Exception e) {
				log.error(String.format("failed to build receiver %s, %s",
						cfg.getString("type"), cfg.getString("protocol")), e);
			}
		}
		// The hub counts as started even when no receiver could be built.
		started = true;

		if (receivers.isEmpty()) {
			log.warn("no receivers in this server instance, no inflow until receivers added");
		}
	}

	/**
	 * stops all receivers and persists their configuration
	 */
	@Override
	public void stop() {

		if (!started) {
			return;
		}

		for (Object receiver2 : receivers) {

			Receiver receiver = (Receiver) receiver2;
			try {
				// A receiver that fails to stop is only logged, so the remaining ones still get
				// stopped.
				receiver.stop(false);
			} catch (Throwable e) {
				log.warn(String.format("%s didn't shut down properly",
						receiver), e.getMessage());
			}
		}

		try {
			// Settings are saved after the receivers stop but before the list is cleared, since
			// persistConfig reads them from that list.
			persistConfig();
		} catch (Exception e) {
			log.error("unable to persist hub configuration", e);
		}

		receivers.clear();

		started = false;

		log.info("hub terminated");
	}

	@Override
	public void persistConfig() {

		if (ConfigManager.isReadOnly()) {
			return;
		}

		XmlProperties newCfg = new XmlProperties();
		int index = 0;

		for (Object receiver2 : receivers) {

			Receiver receiver = (Receiver) receiver2;
			// Indexes start at 1 and follow list order, so gaps vanish: receivers stored as 1 and
			// 3 are saved as 1 and 2.
			index += 1;

			XmlProperties cfg = receiver.getConfig();

			// receiver.<index>.<key>=value
			for (String key : Lists
					.newArrayList(cfg.getKeys())) {
				Object value = cfg.getProperty(key);
				newCfg.setProperty(String.format("receiver.%d.%s", index, key),
						value);
			}
		}

		newCfg.save(EnvironmentPaths.getHubPropertiesFile());
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	/**
	 * sum backlog of all receivers
	 */
	@Override
	public int totalBacklog() {

		int backlog = 0;
		for (Object receiver2 : receivers) {
			Receiver receiver = (Receiver) receiver2;
			backlog += receiver.getBacklog();
		}

		return backlog;
	}

	@Override
	public void throttle(int queueSpeed) {
		for (Object receiver2 : receivers) {
			Receiver receiver = (Receiver) receiver2;
			// Replaces, on every receiver, the license-based limit set in createReceiver.
			receiver.setLimit(queueSpeed);
		}
	}

	@Override
	public List<Receiver> getReceivers() {
		return Lists.newArrayList(receivers);
	}

	/**
	 * creates the receiver and attaches it to the hub
	 */
	@Override
	public Receiver addReceiver(XmlProperties receiverCfg)
			throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {

		// Build errors reach the caller and nothing is added; configuration errors are logged in
		// createReceiver and the receiver is still added.
		Receiver recv = createReceiver(receiverCfg);

		receivers.add(recv);

		return recv;
	}

	/**
	 * creates and configures a new instance of the necessary receiver, the hub
	 * is not updated
	 */
	@Override
	public Receiver createReceiver(XmlProperties receiverCfg)
			throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {

		Class<?> cls = receiverClassFor(receiverCfg);
		// The chosen class needs a no-argument constructor; reflection errors go to the caller.
		Receiver recv = (Receiver) cls.getDeclaredConstructor().newInstance();
		recv.setLimit(LicenseManager.getInstance().getMaxApplications());

		// configuration errors are logged
		try {
			// The receiver is returned anyway, so its settings stay in the hub and can be corrected.
			recv.configure(receiverCfg);
		} catch (Exception e) {
			log.error(String.format("failed to configure receiver %s, %s",
					receiverCfg.getString("type"), receiverCfg.getString("protocol")), e);
		}

		return recv;
	}

	@Override
	public Receiver removeReceiver(Object monitorKey) {

		Receiver rcv = findReceiver(monitorKey);

		if (rcv == null) {
			return null;
		}

		// Stopped before it leaves the list; null is returned when no receiver has the key.
		rcv.stop(true);
		receivers.remove(rcv);

		return rcv;
	}

	@Override
	public Receiver findReceiver(Object monitorKey) {

		for (Object receiver2 : receivers) {

			Receiver rcv = (Receiver) receiver2;
			// Matches with equals on the receiver id; the first match wins.
			if (rcv.getId().equals(monitorKey)) {
				return rcv;
			}
		}

		return null;
	}

	@SuppressWarnings("rawtypes")
	private Class receiverClassFor(XmlProperties cfg) {

		try {
			// An unknown or absent type name makes valueOf throw, and that exception, like the
			// unsupported case below, is rethrown unchanged.
			ReceiverType type = ReceiverType.valueOf(cfg.getString("type"));

			switch (type) {
			case log4j:
				Protocol proto = Protocol.valueOf(cfg.getString("protocol"));

				// Example: a log4j receiver whose protocol reports TCP or TLS gets TcpReceiver;
				// any other protocol gets UdpReceiver.
				if (proto.isTcp() || proto.isTls()) {
					return TcpReceiver.class;
				}

				return UdpReceiver.class;

			case servlet:
				return ServletReceiver.class;

			case syslog:
				return SyslogReceiver2.class;

			case dropzone:
				return DropZoneReceiver.class;
			default:
				throw new Exception(String.format("receiver '%s' for protocol '%s' not supported",
						type, cfg.getString("protocol")));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * return a list of configs for receivers, ordered by receiver index:
	 * 
	 * <pre>
	 * receiver.1.type=...
	 * ...
	 * receiver.2.type=...
	 * 
	 * </pre>
	 */
	@Override
	public List loadReceiverConfigs() {

		XmlProperties props = new XmlProperties();

		File cfgFile = new File(EnvironmentPaths.getHubPropertiesFile());

		// A missing file means no receivers, not an error.
		if (!cfgFile.exists()) {
			log.warn("no receivers defined for this hub");
			return Lists.newArrayList();
		}

		props.load(cfgFile);

		// Sorted by numeric index: keys receiver.10.type, receiver.2.type and receiver.1.type
		// yield configs in the order 1, 2, 10.
		Map<Integer, XmlProperties> receiversCfg = Maps.newTreeMap();

		// group receiver properties
		for (String key : Lists.newArrayList(props
				.getKeys())) {

			// receiver.1.protocol

			String[] keyParts = StringUtils.split(key, ".");

			// Keys must have exactly three parts, so receiver.1.tls.port is skipped with a
			// warning; StringUtils.split drops empty parts, so receiver..type has only two.
			if ((keyParts != null) && (keyParts.length == 3)) {
				// A non-numeric index throws NumberFormatException out of this method, and start
				// does not catch it.
				int receiverId = Integer.parseInt(keyParts[1]);

				XmlProperties cfg = receiversCfg.get(receiverId);

				if (cfg == null) {
					cfg = new XmlProperties();
					receiversCfg.put(receiverId, cfg);
				}

				// Values are stored as strings under the last key part.
				cfg.setProperty(keyParts[2], props.getString(key));
			} else {
				log.warn("corrupted line in hub configuration");
			}
		}

		return Lists.newArrayList(receiversCfg.values());
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is not checked at run time, so the original throwable, checked or not,
		// leaves unchanged; the return type only lets callers write throw.
		throw (T) t;
	}
}
