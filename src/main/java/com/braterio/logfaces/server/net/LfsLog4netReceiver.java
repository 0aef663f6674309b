package com.braterio.logfaces.server.net;

import org.apache.log4j.Logger;
import org.apache.log4j.receivers.net.UDPReceiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives UDP packet from from C# clients and converts it to LoggingEvents.
 * In doPost the log4net machine name and application properties are copied
 * to the hostname and application properties before the event is passed to
 * the dispatcher.
 * 
 */
public class LfsLog4netReceiver extends UDPReceiver implements Portable {

	private static Logger log = Logger.getLogger(LfsLog4netReceiver.class.getName());

	LogEventDispatcher dispatcher;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.log4j.spi.OptionHandler#activateOptions()
	 */
	public void activateOptions() {
		setLoggerRepository(log.getLoggerRepository());
		super.activateOptions();
		active = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Plugin#shutdown()
	 */
	public void shutdown() {
		super.shutdown();
		active = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.braterio.logfaces.server.net.Portable#setPort(int)
	 */
	public void setPort(int port) {
		super.setPort(port);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.braterio.logfaces.server.net.Portable#setDispatcher(com.braterio.logfaces
	 * .server.net.LogEventDispatcher)
	 */
	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.log4j.net.UDPReceiver#doPost(org.apache.log4j.spi.LoggingEvent
	 * )
	 */
	public synchronized void doPost(LoggingEvent le) {
		if (isPaused() || dispatcher == null) {
			return;
		}
		String machine = le.getProperty("log4jmachinename");
		if (machine != null) {
			le.setProperty("hostname", machine);
		}

		String app = le.getProperty("log4japp");
		if (app != null) {
			le.setProperty("application", app);
		}

		dispatcher.handleLogEvent(le);
	}

}
