/*
 * Serves one accepted socket connection: reads characters, decodes them into log4j events with an
 * XMLDecoder, fills in source, host and application properties, and passes each event to every
 * consumer through LogEventFactory. The read loop ends on end of stream, an idle read longer than
 * READ_TIMEOUT, or any exception, and then the input stream is closed.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventFactory;
import org.apache.log4j.receivers.xml.XMLDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.receivers.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

public class XMLSocketNode implements Runnable {

	private Socket socket;
	private Decoder decoder;
	private LogEventFactory factory = LogEventFactory.getInstance();
	private List<LogEventConsumer> listeners;
	private String nodeName;
	private boolean serverTime;

	/**
	 * 3600 * 8 * 1000 is 28,800,000 ms, so eight hours of silence pass before a read times out.
	 */
	private static int READ_TIMEOUT = 3600 * 8 * 1000;
	
	private static final Logger log = Logger.getLogger(XMLSocketNode.class.getName());

	public XMLSocketNode(Socket socket, String sockname, boolean serverTime,
			List<LogEventConsumer> listeners) {
		this.socket = socket;
		this.nodeName = sockname;
		this.serverTime = serverTime;
		this.listeners = listeners;
		this.decoder = new XMLDecoder();
	}

	public void run() {

		InputStream is = null;

		try {
			is = this.socket.getInputStream();
			// If getting the stream or setting the timeout fails, the read loop is skipped but the
			// close and trace at the end still run.
			socket.setSoTimeout(READ_TIMEOUT);
		} catch (Exception e) {
			is = null;
			log.error(nodeName, e);
		}
		
		if (is != null) {

			String hostName = this.socket.getInetAddress().getHostName();
			String remoteInfo = String.format("%s:%d", hostName,
					this.socket.getPort());
			
			InputStreamReader reader = new InputStreamReader(is);
			char[] buf = new char[8192];
			int length;

			while (true) {

				// SocketTimeoutException, EOFException and SocketException are IOException
				// subclasses and so must be caught before it; I/O cases are traced, anything else,
				// such as a decoder failure, is logged as an error, and every case ends the
				// connection.
				try {
					// Each read yields at most 8192 chars in the platform charset; a character
					// split across socket reads is held until its remaining bytes arrive.
					if ((length = reader.read(buf)) == -1) {
						log.trace(nodeName + " - input stream closed");
						break;
					}

					// decode
					@SuppressWarnings("unchecked")
					List<LoggingEvent> events = decoder.decodeEvents(new String(
							buf, 0, length));
					// check null
					if (events != null) {

						for (LoggingEvent e : events) {

							// assign remote infos
							e.setProperty("log4j.remoteSourceInfo", remoteInfo);
							// in case nothing is present
							if (e.getProperty("hostname") == null) {
								String hst = e.getProperty("log4jmachinename");
								e.setProperty("hostname",
										hst != null ? hst : hostName);
								// remove
								e.removeProperty("log4jmachinename");
							}
							if (e.getProperty("application") == null) {
								// The application fallback also ends at the peer's host name, not
								// at any application name.
								String app = e.getProperty("log4japp");
								e.setProperty("application",
										app != null ? app : hostName);
								// remove
								e.removeProperty("log4japp");
							}

							// safe dispatch
							safeDispatch(e);
						}
					}

				} catch (SocketTimeoutException soe) {
					log.trace(String.format("%s - %s", nodeName,
							soe.getMessage()));
					break;
				} catch (EOFException eofe) {
					log.trace(String.format("%s - %s", nodeName,
							eofe.getMessage()));
					break;
				} catch (SocketException se) {
					log.trace(String.format("%s - %s", nodeName,
							se.getMessage()));
					break;
				} catch (IOException ie) {
					log.trace(String.format("%s - %s", nodeName,
							ie.getMessage()));
					break;
				} catch (Exception ex) {
					log.error(String.format("%s - %s", nodeName,
							ex.getMessage()));
					break;
				}
			}
		}

		try {
			if (is != null) {
				// Closing a socket's input stream also closes the socket itself.
				is.close();
			}
		} catch (Exception e) {
			log.trace(String.format("%s - %s", nodeName, e.getMessage()));
		}
		log.trace(String.format("connection closed: %s", this.nodeName));
	}

	private void safeDispatch(LoggingEvent event) {
		// make runs once per listener, so each consumer gets its own converted event, and an
		// exception from make or a consumer is swallowed so the remaining listeners still receive
		// theirs.
		for (LogEventConsumer listener : listeners) {
			try {
				listener.handleLogEvent(factory.make(event, serverTime));
			} catch (Exception e) {

			}
		}
	}

	public String getNodeName() {
		return nodeName;
	}
}
