/*
 * Serves one accepted TCP connection on its own thread for a TcpReceiver. run rejects the socket
 * when the owner already holds the maximum number of connections. Otherwise it registers the
 * socket, sets a read timeout and keep-alive, and hands the input stream to a format parser chosen
 * by the owner. The parser calls handleEvent for each decoded event, which fills in host, remote
 * source, timestamp and domain before forwarding to the owner. The socket is closed and
 * unregistered when parsing ends.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.InputHandler;
import com.braterio.logfaces.server.core.LogEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

class TcpConnectionHandler extends Thread implements com.braterio.logfaces.server.core.EventSink {

  private String threadName;
  private Socket socket;
  private String remoteHost;
  private String remoteAddress;
  final TcpReceiver owner;

  TcpConnectionHandler(TcpReceiver owner, Socket socket, int id) {
    this.owner = owner;
    // Ids come from the owner's running connection counter, so id 7 gives the thread name
    // "lfs-node-7".
    this.threadName = String.format("lfs-node-%d", new Object[] { Integer.valueOf(id) });
    this.socket = socket;
    setName(this.threadName);
  }

  @Override
  public void run() {
    // The check runs before this socket is added, so with maxConnections 10 and 10 already open,
    // the eleventh socket is closed without ever being registered.
    if (this.owner.connections.size() >= this.owner.maxConnections) {
      this.owner.log.warn("There are " + this.owner.connections.size() + " connected applications - maximum allowed by this license. New connection is rejected.");
      try {
        this.socket.close();
      } catch (Exception e) {}
      return;
    }
    try {
      this.remoteHost = this.socket.getInetAddress().getHostName();
      this.remoteAddress = String.format("%s:%d", new Object[] { this.remoteHost, Integer.valueOf(this.socket.getPort()) });

      // The read timeout is in milliseconds and can be overridden by a system property; a
      // non-numeric value throws here and ends the connection through the catch below.
      int timeout = Integer.parseInt(System.getProperty("com.braterio.logfaces.so.timeout", "60000"));
      this.socket.setSoTimeout(timeout);
      this.socket.setKeepAlive(true);

      this.owner.connections.add(this.socket);

      this.owner.log.trace(String.format("connection [%s] accepted from %s, timeout: %d, current %d", new Object[] { this.threadName, this.remoteHost, Integer.valueOf(timeout), 
          
        Integer.valueOf(this.owner.connections.size()) }));

      InputHandler parser = this.owner.createFormatParser();
      // Blocks until the stream ends, fails or times out. Each event comes back through handleEvent.
      parser.parse(this.socket.getInputStream(), (com.braterio.logfaces.server.core.EventSink)this);
    } catch (Exception e) {
      this.owner.log.error(String.format("%s failed, exiting", new Object[] { this.threadName }), e);
    } finally {
      try {
        this.socket.close();
      } catch (IOException ex) {}
      // This runs even when the connection failed before being added; removing a socket that is
      // not in the list leaves the list unchanged.
      this.owner.connections.remove(this.socket);

      this.owner.log.trace(String.format("connection [%s] removed, current %d", new Object[] { this.threadName, Integer.valueOf(this.owner.connections.size()) }));
    }
  }

  @Override
  public void handleEvent(LogEvent event) {
    if (event == null) {
      return;
    }
    // Only the placeholder "unknown" is replaced; a host name sent by the client is kept.
    if ("unknown".equals(event.getHostName())) {
      event.setHostName(this.remoteHost);
    }
    // Every event records the peer's host:port in its properties, for example "app1:53122".
    event.getProperties().put("log4j.remoteSourceInfo", this.remoteAddress);
    if (this.owner.useServerTime) {
      event.setLoggerTimeStamp(new Date().getTime());
    }
    if (!StringUtils.isBlank(this.owner.domainName)) {
      event.setDomainName(this.owner.domainName);
    }
    this.owner.handleEvent(event);
  }

  @Override
  public void addListener(com.braterio.logfaces.server.core.Detector listener) {}

  @Override
  public void removeListener(com.braterio.logfaces.server.core.Detector listener) {}
}
