/*
 * Serves one client socket on whatever thread runs it. Each read returns up to 1024 chars, and
 * that text is decoded as log4j XML by a decoder the constructor builds by reflection. Every event
 * gets the peer's host name and host:port, and then goes to the single dispatcher. The loop ends
 * at end of stream or on any exception, and the input stream is closed after it.
 */
package com.braterio.logfaces.server.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.receivers.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

public class XMLSocketNode implements Runnable {

    private Socket socket;

    private Decoder decoder;

    /**
     * Receives every decoded event; getDispatcher exposes it.
     */
    private LogEventDispatcher dispatcher;
    private String nodeName;

    private static final Logger log = Logger.getLogger(XMLSocketNode.class
            .getName());

    public XMLSocketNode(Socket socket, LogEventDispatcher dispatcher,
            String nodeName) {
        this.dispatcher = dispatcher;
        this.socket = socket;
        this.nodeName = nodeName;

        try {
            Object o = Class.forName("org.apache.log4j.receivers.xml.XMLDecoder")
                    .newInstance();
            if (o instanceof Decoder) {
                this.decoder = (Decoder) o;
            }
        } catch (Exception ex) {
            // On failure the warning is logged and decoder stays null.
            log.warn(nodeName + " - unable to build decoder", ex);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        InputStream inputStream = null;
        try {
            inputStream = socket.getInputStream();
        } catch (Exception e) {
            log.error(nodeName + " - exception opening ObjectInputStream to "
                    + socket, e);
        }

        if (inputStream != null) {
            // Resolved once per connection; getHostName may perform a reverse DNS lookup.
            String hostName = socket.getInetAddress().getHostName();
            // Uses the peer's port, giving for example "db1:51234".
            String remoteInfo = hostName + ":" + socket.getPort();

            // One reader for the whole stream, so a character split across reads stays whole.
            InputStreamReader reader = new InputStreamReader(inputStream);
            boolean fatalError = false;
            while (!fatalError) {
                try {
                    // A fresh buffer for each read; read returns 1 to 1024 chars, or -1 at end of
                    // stream.
                    char buf[] = new char[1024];
                    int len = reader.read(buf);
                    if (len == -1) {
                        log.trace(nodeName
                                + " - no bytes read from stream, closing connection.");
                        break;
                    }
                    // The decoder gets text cut at whatever boundary this read returned.
                    List events = decoder.decodeEvents(new String(buf, 0, len));
                    if (events != null) {
                        Iterator iter = events.iterator();
                        while (iter.hasNext()) {
                            LoggingEvent event = (LoggingEvent) iter.next();

                            // Overwrites any hostname already in the event, unlike
                            // receivers.XMLSocketNode, which keeps an existing one.
                            event.setProperty("hostname", hostName);
                            event.setProperty("log4j.remoteSourceInfo",
                                    remoteInfo);

                            dispatcher.handleLogEvent(event);

                        }
                    }
                } catch (EOFException e) {
                    // Each exception type ends the loop. I/O failures are logged at trace level,
                    // and anything else at error level.
                    fatalError = true;
                    log.trace(nodeName + " - " + e.getMessage());
                } catch (SocketException e) {
                    fatalError = true;
                    log.trace(nodeName + " - " + e.getMessage());
                } catch (IOException e) {
                    fatalError = true;
                    log.trace(nodeName + " - " + e.getMessage());
                } catch (Exception e) {
                    fatalError = true;
                    log.error(nodeName
                            + " - unexpected exception, closing connection.", e);
                }
            }
        }

        try {
            // Closing a socket's input stream also closes the socket.
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e) {
            log.trace(e.getMessage());
        }
        log.trace(nodeName + " - connection closed");
    }

    public LogEventDispatcher getDispatcher() {
        return dispatcher;
    }

}
