/*
 * Receives UDP datagrams carrying XML-encoded events on a configured port and forwards the decoded
 * events to a LogEventDispatcher. Two daemon threads share the work. RxThread turns each datagram
 * into a string and appends it to UDPHandlerThread's list. UDPHandlerThread drains that list in
 * batches, decodes each string with XMLDecoder and posts each event through doPost. The closed
 * flag ends both loops, and shutdown sets it, closes the socket, wakes the handler and joins both
 * threads. Until setDispatcher is called, doPost drops every event.
 */
package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.log4j.XMLDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.net.PortBased;
import org.apache.log4j.plugins.Pauseable;
import org.apache.log4j.plugins.Receiver;
import org.apache.log4j.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives logging requests from a remote host or from log4net
 */
public class LfsLog4netReceiver extends Receiver implements PortBased,
		Portable, Pauseable {
	private LogEventDispatcher dispatcher;
	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Receive buffer size; bytes of a longer datagram beyond this are discarded by DatagramPacket.
	 */
	private static final int PACKET_LENGTH = 16384;

	private RxThread receiverThread;
	private String encoding;
	private Decoder decoder;
	protected boolean paused;
	private transient boolean closed = false;

	private int port;
	private DatagramSocket socket;
	private UDPHandlerThread handlerThread;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean b) {
		paused = b;
	}

	public void shutdown() {
		log.trace("shutting down UDP receiver");
		synchronized (this) {
			// Makes repeated shutdown calls return without closing or joining again.
			if (closed) {
				return;
			}

			this.closed = true;
			active = false;
			if (socket != null) {
				// Closing the socket makes RxThread's blocked receive throw SocketException, which
				// is ignored so the loop can see closed and exit.
				socket.close();
			}
		}

		try {
			if (handlerThread != null) {
				handlerThread.close();
				handlerThread.join();
			}
			if (receiverThread != null) {
				receiverThread.join();
			}
		} catch (InterruptedException ie) {
		}
	}

	public synchronized boolean isActive() {
		return active;
	}

	public void activateOptions() {
		try {
			decoder = new XMLDecoder();
			// If binding the port fails, no threads start, active stays false and only the error
			// is logged.
			socket = new DatagramSocket(port);
			receiverThread = new RxThread();
			receiverThread.start();
			handlerThread = new UDPHandlerThread();
			handlerThread.start();
			active = true;
		} catch (IOException ioe) {
			log.error("", ioe);
		}
	}

	class UDPHandlerThread extends Thread {
		private List<String> list = new ArrayList<String>();

		public UDPHandlerThread() {
			setDaemon(true);
		}

		public void append(String data) {
			synchronized (list) {
				list.add(data);
				list.notify();
			}
		}

		void close() {
			synchronized (list) {
				list.notify();
			}
		}

		public void run() {
			// Batches are copied here so decoding runs outside the list lock, letting RxThread
			// keep appending meanwhile.
			ArrayList list2 = new ArrayList();
			while (!closed) {
				synchronized (list) {
					try {
						while (!closed && list.size() == 0) {
							// The 300 ms timeout rechecks closed even when no append or close call
							// notifies the list.
							list.wait(300);
						}
						if (list.size() > 0) { // ie list is not empty
							list2.addAll(list);
							list.clear();
						}
					} catch (InterruptedException ie) {
					}
				}// synchronized

				if (list2.size() > 0) {
					Iterator iter = list2.iterator();
					while (iter.hasNext()) {
						String data = (String) iter.next();
						List v = decoder.decodeEvents(data);
						if (v != null) {
							Iterator eventIter = v.iterator();
							while (eventIter.hasNext()) {
								LoggingEvent event = (LoggingEvent) eventIter.next();
								// Events decoded while paused are dropped, not held for later.
								if (!isPaused()) {
									doPost(event);
								}
							}
						}
					}// while
					list2.clear();
				} else {
					try {
						synchronized (this) {
							// Idle pause of up to one second before looking for new data again.
							wait(1000);
						}
					} catch (InterruptedException ie) {
					}
				}
			}// while
		}
	}

	class RxThread extends Thread {
		public RxThread() {
			setDaemon(true);
		}

		public void run() {
			log.info("ready to receive datagrams from UDP sources");
			byte[] b = new byte[PACKET_LENGTH];

			//
			//   make up a packet that we will reuse on each receive
			DatagramPacket p = new DatagramPacket(b, b.length);
			while (!closed) {
				try {
					socket.receive(p);

					if (encoding == null) {
						// Without a configured encoding, the bytes are decoded with the platform
						// default charset.
						handlerThread.append(new String(p.getData(), 0, p
								.getLength()));
					} else {
						handlerThread.append(new String(p.getData(), 0, p
								.getLength(), encoding));
					}
				} catch (SocketException se) {
				} catch (IOException ioe) {
					log.error("", ioe);
				}
			}// while
			log.info("UDP receiver shuts down");
		}// run
	}

	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public synchronized void doPost(LoggingEvent event) {
		if (!isPaused() && dispatcher != null) {

			// Fills missing metadata, e.g. an event carrying only log4jmachinename "srv1" gets
			// hostname "srv1" and, lacking log4japp, application "srv1"; with neither, both become
			// "unknown".
			if (event.getProperty("hostname") == null) {
				String hst = event.getProperty("log4jmachinename");
				event.setProperty("hostname", (hst != null ? hst : "unknown"));
			}

			if (event.getProperty("application") == null) {
				String app = event.getProperty("log4japp");
				event.setProperty("application", (app != null
						? app
						: event.getProperty("hostname")));
			}

			dispatcher.handleLogEvent(event);
		}// if
	}
}
