/*
 * TCP receiver that listens on a port (default 4448) and gives each accepted connection its own
 * thread, which reads XML events through XMLSocketNode and hands them to the LogEventDispatcher.
 * activateOptions starts the "lfs-receiver" thread running run. That thread opens the
 * ServerSocket, waits until setDispatcher supplies a dispatcher, then loops on accept. Open
 * sockets are tracked in socketList and counted in connectionCounter, so shutdown can close every
 * connection and maxConnections can be enforced. Pausing is not supported: isPaused always returns
 * false.
 */
package com.braterio.logfaces.server.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.net.PortBased;
import org.apache.log4j.plugins.Pauseable;
import org.apache.log4j.plugins.Receiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives logging requests from a remote host.
 */
public class LfsXMLSocketReceiver extends Receiver implements Runnable, Portable, PortBased, Pauseable {
	private LogEventDispatcher dispatcher;
	private final Logger log = Logger.getLogger(getClass().getName());
	private int connectionCounter;
	protected boolean active = false;
	
	/**
	 * Default leaves the connection count effectively unlimited.
	 */
	private int maxConnections = Integer.MAX_VALUE;
	private ServerSocket serverSocket;
	/**
	 * Vector gives synchronized add and remove, since each NodeThread changes this list from its
	 * own thread.
	 */
	private List<Socket> socketList = new Vector<Socket>();
	private Thread rThread;

	public LfsXMLSocketReceiver() {
	}

	public static final int DEFAULT_PORT = 4448;
	protected int port = DEFAULT_PORT;

	public LfsXMLSocketReceiver(int _port) {
		port = _port;
	}

	/**
	 * Returns the port number this receiver listens on for incoming
	 * connections.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port number for this receiver to listen for incoming
	 * connections.
	 */
	public void setPort(int _port) {
		port = _port;
	}

	public boolean isPaused() {
		return false;
	}// isPaused

	public void setPaused(boolean paused) {
	}// setPaused

	
	public synchronized int getConnectionCounter(){
		return connectionCounter;
	}
	/**
	 * Adds +1 or -1 under the object lock and returns the new total, which also numbers new
	 * connections.
	 */
	private synchronized int countConnection(int count){
		connectionCounter += count;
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

	@Override
	public synchronized void shutdown() {

		// The interrupt alone does not end a blocked accept; closing the server socket in
		// doShutdown makes accept throw, which ends run.
		this.active = false;
		if (rThread != null) {
			rThread.interrupt();
			rThread = null;
		}
		doShutdown();
	}

	private synchronized void doShutdown() {
		log.trace("shutting down TCP receiver");
		active = false;
		closeServerSocket();
		closeAllAcceptedSockets();
	}

	private void closeServerSocket() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		serverSocket = null;

		log.trace("socket server closed");
	}

	private synchronized void closeAllAcceptedSockets() {
		for (Socket socket : socketList) {
			try {
				socket.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		socketList.clear();
		log.trace("all connections dumped");
	}

	public void run() {
		log.trace("TCP receiver thread is up");

		// Clears any server socket or connections left from an earlier run before binding again.
		closeServerSocket();
		closeAllAcceptedSockets();
		active = true;

		Socket socket;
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

			// wait for dispatcher
			while (dispatcher == null && !rThread.isInterrupted()) {
				log.trace("waiting to dispatcher to be available");
				Thread.sleep(300);
			}

			log.info("ready to accept connections from TCP sources");
			while (!rThread.isInterrupted()) {
				// The socket accepted in the previous pass is handed to its own NodeThread at the
				// top of the next pass.
				if (socket != null) {
					NodeThread node = new NodeThread(socket);
					node.start();
					socket = null;
				}

				socket = serverSocket.accept();
			}// while

			if (socket != null) {
				socket.close();
			}

		} catch (Exception e) {
			// After shutdown, active is false, so the exception from the closed server socket is
			// expected and not logged.
			if (isActive()) {
				log.error(e.getMessage(), e);
				doShutdown();
			}
		}

		log.info("TCP receiver shuts down");
	}// run

	
	private class NodeThread extends Thread{
		private XMLSocketNode node;
		private Socket socket;
		private int counter;
		
		NodeThread(Socket socket){
			// Numbering happens on the accept thread, e.g. the third open connection is named
			// "lfs-node-3".
			counter = countConnection(1);
			this.socket = socket;
			node = new XMLSocketNode(socket, dispatcher, "lfs-node-"+counter);
			super.setName("lfs-appender-connection-"+counter);
		}
		
		public void run(){
			// With maxConnections 2 and two sockets already listed, a third connection is closed
			// at once and its count taken back.
			if (socketList.size() >= maxConnections){
				log.warn("There are "+socketList.size()+" connected applications - maximum allowed by this license. New connection is rejected.");
				try{
					socket.close();
				}catch(IOException e){}
				
				countConnection(-1);
				return;
			}
			
			log.trace("connection accepted, total: "+counter);
			socketList.add(socket);
			// Runs the node on this thread and returns only when its connection ends, after which
			// the socket is closed and unlisted.
			node.run();
			try{
				socket.close();
			}catch(IOException e){}

			
			counter = countConnection(-1);
			socketList.remove(socket);
			log.trace("connection removed, total: "+counter);
		}
		
	}
	
	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public synchronized void doPost(LoggingEvent event) {
		if (dispatcher != null)
			dispatcher.handleLogEvent(event);
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

}
