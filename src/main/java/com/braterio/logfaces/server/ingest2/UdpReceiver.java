/*
 * Receives log events in UDP datagrams on one socket and passes each event to registered Detector
 * listeners. start reads timing, domain and receive-buffer settings, launches run on a daemon
 * thread, and polls until run has bound the socket. run parses each datagram on its own with one
 * parser picked from the configured format. The parser calls handleEvent, which stamps server
 * time, domain and sender address before fanning the event out. stop clears running, closes the
 * socket and waits for the thread to end.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.EventFormat;
import com.braterio.logfaces.server.core.InputHandler;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.ingest.GelfChunkStreamHandler;
import com.braterio.logfaces.server.ingest.JsonObjectStreamHandler;
import com.braterio.logfaces.server.ingest.Log4jEventReader;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpReceiver implements com.braterio.logfaces.server.core.EventSink, com.braterio.logfaces.server.core.Receiver {

  private static final Logger log = LogManager.getLogger(UdpReceiver.class);
  /**
   * A buffer of this size holds any datagram the socket can deliver, so packets are never cut
   * short.
   */
  private static final int MAX_PACKET_SIZE = 65535;
  /**
   * -1 keeps the system default; run applies only positive values.
   */
  private int receiveBufferSize = -1;

  private Object instanceId = UUID.randomUUID().toString();
  private volatile boolean running;
  private boolean useServerTime;
  private Thread receiverThread;
  private DatagramSocket socket;
  private com.braterio.logfaces.server.conf.XmlProperties config;
  private String domainName;
  /**
   * Written per packet by the receiver thread and read in handleEvent. Events are therefore stamped
   * with the sender of the packet being parsed.
   */
  private String remoteAddress;
  private List listeners = new CopyOnWriteArrayList();

  @Override
  public Object getId() {
    return this.instanceId;
  }

  @Override
  public String toString() {
    return String.format("%s %s (%s) receiver", new Object[] { getType(), getProtocol(), this.config.getString("description") });
  }

  @Override
  public void configure(com.braterio.logfaces.server.conf.XmlProperties config) throws Exception {
    if (config == null) {
      return;
    }
    this.config = config.copy();
    // The same enabled-driven transitions apply: stop, start, or restart to pick up the new config
    // copy.
    if ((isRunning()) && (!this.config.getBoolean("enabled"))) {
      stop(false);
    } else if ((!isRunning()) && (this.config.getBoolean("enabled"))) {
      start();
    } else if (isRunning()) {
      stop(false);
      start();
    }
  }

  @Override
  public com.braterio.logfaces.server.conf.XmlProperties getConfig() {
    return this.config;
  }

  @Override
  public com.braterio.logfaces.server.core.ReceiverType getType() {
    return com.braterio.logfaces.server.core.ReceiverType.valueOf(this.config.getString("type"));
  }

  @Override
  public com.braterio.logfaces.server.core.Protocol getProtocol() {
    return com.braterio.logfaces.server.core.Protocol.valueOf(this.config.getString("protocol"));
  }

  @Override
  public void addListener(com.braterio.logfaces.server.core.Detector listener) {
    if ((listener != null) && (!this.listeners.contains(listener))) {
      this.listeners.add(listener);
    }
  }

  @Override
  public void removeListener(com.braterio.logfaces.server.core.Detector listener) {
    if (listener != null) {
      this.listeners.remove(listener);
    }
  }

  @Override
  public void handleEvent(LogEvent event) {
    if (this.useServerTime) {
      event.setLoggerTimeStamp(new Date().getTime());
    }
    if (!StringUtils.isBlank(this.domainName)) {
      event.setDomainName(this.domainName);
    }
    if (("unknown".equals(event.getHostName())) && (!StringUtils.isBlank(this.remoteAddress))) {
      event.setHostName(this.remoteAddress);
    }
    Iterator iter = this.listeners.iterator();
    while (iter.hasNext()) {
      com.braterio.logfaces.server.core.Detector listener = (com.braterio.logfaces.server.core.Detector)iter.next();
      try {
        listener.onEvent(event);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  @Override
  public synchronized void stop(boolean force) {
    log.trace(String.format("%s shutting down", new Object[] { this }));
    // Returns early when the receiver was never started or is already stopped, so a second stop
    // does nothing.
    if (!this.running) {
      return;
    }
    this.running = false;
    this.receiverThread.interrupt();
    try {
      // Closing the socket makes a blocked receive fail with a SocketException, which run ignores
      // before it rechecks running and leaves the loop.
      this.socket.close();
    } catch (Exception e) {}
    try {
      if (this.receiverThread != null) {
        // Joining makes stop return only after run has left its loop and logged that it is down.
        this.receiverThread.join();
      }
    } catch (Exception e) {}
    this.listeners.clear();
  }

  @Override
  public boolean isRunning() {
    return this.running;
  }

  @Override
  public void start() throws Exception {
    if (!this.running) {
      this.useServerTime = this.config.getString("time", "source").equalsIgnoreCase("server");
      this.domainName = this.config.getString(EventAttribute.domainName.name(), null);
      try {
        // A non-numeric value is logged, and receiveBufferSize keeps its previous value.
        this.receiveBufferSize = Integer.parseInt(System.getProperty("com.braterio.logfaces.so.rcvbuf", "-1"));
      } catch (Exception ex) {
        log.warn(String.format("expecting valid integer at %s", new Object[] { "com.braterio.logfaces.so.rcvbuf" }));
      }
      this.receiverThread = new Thread(this, "lfs-udp-receiver");
      this.receiverThread.setDaemon(true);
      this.receiverThread.start();

      // wait up to five seconds for the receiver thread to bind
      int i = 0;
      while (!this.running) {
        i++;
        Thread.sleep(100L);
        if (i > 50) {
          throw new Exception(String.format("%s failed to bind, check port and permissions to bind", new Object[] { this }));
        }
      }
    }
  }

  @Override
  public int getBacklog() {
    return 0;
  }

  public int getMaxConnections() {
    return 0;
  }

  @Override
  public void setLimit(int maxConnections) {}

  private InputHandler createFormatParser() {
    EventFormat format = EventFormat.valueOf(this.config.getString("format", "xml"));
    switch (format) {

      case xml: 
        return new Log4jEventReader();
      case json: 
        return new JsonObjectStreamHandler();
      case gelf: 
        // GELF datagrams go to a chunk-aware handler rather than the lenient JSON parser that TCP
        // uses.
        return new GelfChunkStreamHandler();
    }
    return new Log4jEventReader();
  }

  @Override
  public void run() {
    String host = this.config.getString("host");
    int port = this.config.getInt("port");
    if ("any-address".equals(host)) {
      host = null;
    }
    try {
      this.socket = new DatagramSocket(port, host != null ? InetAddress.getByName(host) : null);
      // A one-minute timeout makes receive return regularly so the loop can recheck running; the
      // timeouts are swallowed below.
      this.socket.setSoTimeout(60000);
      if (this.receiveBufferSize > 0) {
        this.socket.setReceiveBufferSize(this.receiveBufferSize);
      }
    } catch (Exception e) {
      // On a bind failure running stays false, so start's polling ends with its exception.
      log.fatal(e.getMessage(), e);
      return;
    }
    this.running = true;
    addListener(EventRouter.getInstance());

    log.info(String.format("%s is bound to %s:%d, rxbufsize=%s", new Object[] { this, host == null ? "localhost" : host, Integer.valueOf(port), this.receiveBufferSize < 0 ? "default" : Integer.valueOf(this.receiveBufferSize) }));

    byte[] buf = new byte[MAX_PACKET_SIZE];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);

    // One parser is reused for every packet, and each packet is parsed from its own stream.
    InputHandler parser = createFormatParser();
    while (this.running) {
      try {
        this.socket.receive(packet);
        this.remoteAddress = packet.getAddress().getHostAddress();

        // Offset and length limit parsing to this datagram's bytes rather than the whole buffer.
        ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());

        parser.parse(bais, this);
      } catch (SocketTimeoutException ex) {
      } catch (SocketException ex) {
      } catch (Throwable e) {
        log.error(e.getMessage(), e);
      }
    }
    try {
      this.socket.close();
    } catch (Exception e) {}
    log.info(String.format("%s is down", new Object[] { this }));
  }
}
