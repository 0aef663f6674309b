package com.braterio.logfaces.server.net;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.receivers.net.PortBased;
import org.apache.log4j.component.plugins.Pauseable;
import org.apache.log4j.component.plugins.Receiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is a special version of XMLSocketReceiver that performs event
 * processing but sends all events to given dispatcher.
 * <p>
 * Each connection is processed in it's own thread.
 * This Receiver rejects new connections once the number of connected
 * applications reaches the limit.
 * 
 * 
 */
public class LfsXMLSocketReceiver extends Receiver implements Portable,
		Runnable, PortBased, Pauseable {

	LogEventDispatcher dispatcher;

	final Logger log = Logger.getLogger(this.getClass().getName());

	/*
	 * A counter of current connections.
	 * @see getConnectionCounter
	 * @see countConnection
	 */
	private int connectionCounter;
	/**
	 * True while the receiver is running
	 */
	protected boolean active = false;
	/**
	 * How many connections allowed
	 */
	int limit = (Integer.MAX_VALUE);
	/**
	 * ServerSocket
	 */
	private ServerSocket serverSocket;
	/**
	 * Accepted sockets
	 */
	List socketList = new Vector();
	/**
	 * Main reveiver thread
	 */
	private Thread rThread;

	public static final int DEFAULT_PORT = 4448;

	protected int port = DEFAULT_PORT;

	public LfsXMLSocketReceiver() {
	}

	public LfsXMLSocketReceiver(int port) {
		this.port = port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.net.PortBased#getPort()
	 */
	public int getPort() {
		return port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.net.PortBased#setPort(int)
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Pauseable#isPaused()
	 */
	public boolean isPaused() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Pauseable#setPaused(boolean)
	 */
	public void setPaused(boolean paused) {
	}

	/**
	 * @see connectionCounter
	 * @return number of current connections
	 */
	public synchronized int getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * Adds delta to counter
	 * 
	 * @return new value of counter
	 */
	final synchronized int countConnection(int delta) {
		connectionCounter += delta;
		return connectionCounter;
	}

	public synchronized boolean isActive() {
		return active;
	}

	public void activateOptions() {
		if (!isActive()) {
			rThread = new Thread(this, "lfs-receiver");
			rThread.setDaemon(true);
			rThread.start();
			this.active = true;
		}
	}

	public synchronized void shutdown() {
		active = false;
		if (rThread != null) {
			rThread.interrupt();
			rThread = null;
		}
		doShutdown();
	}

	private synchronized void doShutdown() {
		log.trace("shutting down");
		active = false;
		closeServerSocket();
		closeAllAcceptedSockets();
	}

	private void closeServerSocket() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		serverSocket = null;
		log.trace("socket server closed");
	}

	private synchronized void closeAllAcceptedSockets() {
		Iterator iter = socketList.iterator();
		while (iter.hasNext()) {
			Socket s = (Socket) iter.next();
			try {
				s.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		socketList.clear();
		log.trace("all connections dumped");
	}

	/**
	 * Accepts connections and handles each one in its own NodeThread.
	 */
	public void run() {
		log.trace("starting server thread");
		Socket socket;
		NodeThread thread;

		closeServerSocket();
		closeAllAcceptedSockets();
		active = true;
		try {
			serverSocket = new ServerSocket(port);
			socket = null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			active = false;
			doShutdown();
			return;
		}

		try {
			active = true;
			while (!rThread.isInterrupted()) {
				if (socket != null) {
					thread = new NodeThread(this, socket);
					thread.start();
					thread = null;
					socket = null;
				}
				socket = serverSocket.accept();
			}
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			// Expected when shutdown closed the server socket; any other failure shuts the
			// receiver down so it no longer reports active.
			if (isActive()) {
				log.error(e.getMessage(), e);
				doShutdown();
			}
			log.trace("socket server thread ends");
		}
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
	 * org.apache.log4j.plugins.Receiver#doPost(org.apache.log4j.
	 * spi.LoggingEvent)
	 */
	public synchronized void doPost(LoggingEvent le) {
		if (dispatcher != null) {

			dispatcher.handleLogEvent(le);
		}
	}

}
