package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.log4j.XMLDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Reads {@link LoggingEvent} objects from a remote client.
 * 
 */
public class XMLSocketNode implements Runnable {

	private Socket socket;
	private Decoder decoder;
	private LogEventDispatcher dispatcher;

	private String nodeName;
	
	private static int READ_TIMEOUT = 8 * 3600000; // 8 hours
	
	// logging
	private static final Logger log = Logger.getLogger(XMLSocketNode.class
			.getName());

	public XMLSocketNode(Socket socket, LogEventDispatcher dispatcher, String nodeName) {

		this.dispatcher = dispatcher;
		this.socket = socket;
		this.nodeName = nodeName;

		this.decoder = new XMLDecoder();
	}

	
	/**
	 * Listens to the a Socket and dispatches received logging events to the
	 * dispatcher.
	 * 
	 * The thread will wait until it receives an event or until the designated
	 * timeout expires.
	 */
	public void run() {

		InputStream is = null;

		try {

			is = socket.getInputStream();
			// allow closing of top socket within specified time
			socket.setSoTimeout(READ_TIMEOUT);

		} catch (Exception e) {

			is = null;
			log.error(nodeName, e);
		}// catch
		
		//
		//     if we have an input stream
		//
		if (is != null) {
			String hostName = socket.getInetAddress().getHostName();
			String remoteInfo = hostName+":"+socket.getPort();
			try {
				InputStreamReader reader = new InputStreamReader(is);
				while (true) {
					
					char[] b = new char[1024];
					int length = reader.read(b);
					
					if (length == -1) {
						log.trace(nodeName + " - input stream closed");
						break;
					}

					List v = decoder.decodeEvents(new String(b, 0, length));
					if (v != null) {
						Iterator iter = v.iterator();
						while (iter.hasNext()) {
							LoggingEvent e = (LoggingEvent) iter.next();
							
							// save data about the connection with the remote machine
							e.setProperty("log4j.remoteSourceInfo", remoteInfo);
							
							
							if (e.getProperty("hostname") == null){
								String hst = e.getProperty("log4jmachinename");
								e.setProperty("hostname", (hst!=null?hst:hostName));

								// remove old property
								e.getProperties().remove("log4jmachinename");
								
								
							}
							
							if (e.getProperty("application") == null){
								String app = e.getProperty("log4japp");
								e.setProperty("application", (app!=null?app:hostName));

								// remove old property
								e.getProperties().remove("log4japp");
							}
							
							dispatcher.handleLogEvent(e);
						}
					}
				}
				

			} catch (SocketTimeoutException e) {
				log.trace(nodeName	+ " - read timeout, closing");
			} catch (EOFException e) {
				log.trace(nodeName + " - "	+ e.getMessage());
			} catch (SocketException e) {
				log.trace(nodeName + " - "	+ e.getMessage());
			} catch (IOException e) {
				log.trace(nodeName + " - "	+ e.getMessage());
			} catch (Exception e) {
				log.error(nodeName	+ " - unexpected exception, closing connection.", e);
			}
		}// if

		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			log.trace(e.getMessage());
		}// catch

		log.trace(nodeName + " - connection closed");
	
	}// run

	public LogEventDispatcher getDispatcher() {
		return dispatcher;
	}

}// XMLSocketNode
