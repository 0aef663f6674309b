/*
 * Listens on a TCP port, or a TLS port for secure protocols, and turns each accepted connection
 * into events for registered Detector listeners. configure copies the settings and then starts,
 * stops or restarts the receiver. start spawns the accept thread and polls until that thread has
 * bound the server socket. run registers the EventRouter, then accepts sockets in a loop and gives
 * each to a new TcpConnectionHandler. The handler reads package-visible fields such as
 * connections, maxConnections, useServerTime and domainName, and calls back handleEvent.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.EventFormat;
import com.braterio.logfaces.server.core.InputHandler;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.ingest.JsonObjectStreamHandler;
import com.braterio.logfaces.server.ingest.LenientJsonFragmentParser;
import com.braterio.logfaces.server.ingest.Log4jEventReader;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpReceiver implements com.braterio.logfaces.server.core.EventSink, com.braterio.logfaces.server.core.Receiver {

  final Logger log = LogManager.getLogger(getClass());

  /**
   * Each instance gets a random UUID string, so two receivers with identical config still have
   * distinct ids.
   */
  private Object instanceId = UUID.randomUUID().toString();
  private int connectionCount;
  /**
   * The default is unlimited; setLimit lowers it, and TcpConnectionHandler checks it for each new
   * connection.
   */
  int maxConnections = Integer.MAX_VALUE;
  private ServerSocket serverSocket;
  /**
   * A copy-on-write list is used because handler threads add and remove sockets while shutdown
   * iterates over and clears it.
   */
  List connections = new CopyOnWriteArrayList();
  private List listeners = new CopyOnWriteArrayList();
  private Thread receiverThread;
  /**
   * Together with retryDelaySeconds, this bounds accept retries: 30 consecutive failures at 2
   * seconds each, about 60 seconds, before a fatal report.
   */
  private int maxAcceptFailures = 30;
  private int retryDelaySeconds = 2;
  private volatile boolean running;
  boolean useServerTime;
  private com.braterio.logfaces.server.conf.XmlProperties config;
  String domainName = null;

  @Override
  public Object getId() {
    return this.instanceId;
  }

  @Override
  public String toString() {
    // This reads type and protocol from config, so configure must have run before it is called.
    return String.format("%s %s (%s) receiver", new Object[] { getType(), getProtocol(), this.config.getString("description") });
  }

  @Override
  public void configure(com.braterio.logfaces.server.conf.XmlProperties config) throws Exception {
    if (config == null) {
      return;
    }
    this.config = config.copy();
    // The config's enabled flag drives the transition: running and disabled stops, stopped and
    // enabled starts, and running and still enabled restarts to apply the new settings. Stopped
    // and disabled does nothing.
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
  public synchronized int getBacklog() {
    return this.connections.size();
  }

  @Override
  public boolean isRunning() {
    return this.running;
  }

  @Override
  public void start() throws Exception {
    if (!this.running) {
      // Any "time" value other than "server" (case-insensitive), including an absent one, keeps
      // the timestamps sent by the source.
      this.useServerTime = this.config.getString("time", "source").equalsIgnoreCase("server");
      this.domainName = this.config.getString(EventAttribute.domainName.name(), null);

      this.receiverThread = new Thread(this, "lfs-tcp-receiver");
      this.receiverThread.setDaemon(true);
      this.receiverThread.start();
      // wait up to five seconds for the receiver thread to bind
      int i = 0;
      // Only run sets running, and only after a successful bind, so a bind failure keeps this loop
      // going until the exception is thrown.
      while (!this.running) {
        i++;
        Thread.sleep(100L);
        if (i > 50) {
          throw new Exception(String.format("%s failed to bind, see internal log for details", new Object[] { this }));
        }
      }
    }
  }

  @Override
  public synchronized void stop(boolean drain) {
    // Clearing running before the interrupt makes run treat the resulting accept failure as a
    // shutdown and leave its loop instead of retrying.
    this.running = false;
    if (this.receiverThread != null) {
      this.receiverThread.interrupt();
      this.receiverThread = null;
    }
    shutdown();
  }

  private synchronized void shutdown() {
    this.log.trace(String.format("%s shutting down", new Object[] { this }));
    this.running = false;
    // All listeners are dropped, including the EventRouter, which run adds again on the next
    // start.
    this.listeners.clear();
    closeServerSocket();
    closeConnections();
  }

  public int getMaxConnections() {
    return this.maxConnections;
  }

  @Override
  public void setLimit(int maxConnections) {
    this.maxConnections = maxConnections;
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
    // Each listener is isolated: if one throws, the error is logged and the remaining listeners
    // still get the event.
    Iterator iter = this.listeners.iterator();
    while (iter.hasNext()) {
      com.braterio.logfaces.server.core.Detector listener = (com.braterio.logfaces.server.core.Detector)iter.next();
      try {
        listener.onEvent(event);
      } catch (Exception e) {
        this.log.error(e.getMessage(), e);
      }
    }
  }

  private ServerSocket createServerSocket() throws Exception {
    String host = this.config.getString("host");
    int port = this.config.getInt("port");
    // "any-address" maps to a null bind address, which binds all local interfaces.
    if ("any-address".equals(host)) {
      host = null;
    }
    ServerSocketFactory factory = ServerSocketFactory.getDefault();
    if (getProtocol().isSecure()) {
      // The key store path and password come from system properties, and both default to empty.
      SSLContext context = SSLContext.getInstance("SSL");
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      String storePath = System.getProperty("com.braterio.logfaces.security.keyStore", "");
      String storePass = System.getProperty("com.braterio.logfaces.security.keyPass", "");
      try (FileInputStream storeStream = new FileInputStream(storePath)) {
        keyStore.load(storeStream, storePass.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, storePass.toCharArray());
      context.init(kmf.getKeyManagers(), null, null);
      factory = context.getServerSocketFactory();
    }
    // A backlog of 0 makes the socket use its default queue length.
    ServerSocket socket = factory.createServerSocket(port, 0, host != null ? InetAddress.getByName(host) : null);

    this.log.info(String.format("%s is bound to %s:%d", new Object[] { this, host == null ? "localhost" : host, Integer.valueOf(port) }));

    return socket;
  }

  private void closeServerSocket() {
    try {
      if (this.serverSocket != null) {
        this.serverSocket.close();
      }
    } catch (Exception e) {
      this.log.error(e.getMessage(), e);
    }
    this.serverSocket = null;
    this.log.trace("socket server closed");
  }

  private synchronized void closeConnections() {
    Iterator iter = this.connections.iterator();
    while (iter.hasNext()) {
      Socket socket = (Socket)iter.next();
      try {
        socket.close();
      } catch (Exception e) {
        this.log.error(e.getMessage(), e);
      }
    }
    this.connections.clear();
    this.log.trace("all connections dumped");
  }

  @Override
  public void run() {
    this.log.trace(String.format("%s thread is up", new Object[] { this }));

    Socket socket = null;
    int errors = 0;

    // Sockets left over from a previous run are released before binding again.
    closeServerSocket();
    closeConnections();
    try {
      this.serverSocket = createServerSocket();
    } catch (Exception e) {
      this.log.error(e.getMessage(), e);
      this.running = false;
      shutdown();
      return;
    }
    this.running = true;

    addListener(EventRouter.getInstance());
    while ((this.receiverThread != null) && (!this.receiverThread.isInterrupted())) {
      try {
        socket = this.serverSocket.accept();
        // A successful accept resets the count, so only consecutive failures count toward the
        // limit.
        errors = 0;
        new TcpConnectionHandler(this, socket, ++this.connectionCount).start();
      } catch (Exception e) {
        if (this.running) {
          errors++;
          if (errors == 1) {
            this.log.error("server socket accept failed", e);
          }
          // After the fatal report the count restarts and accepting is retried; for example, the
          // 31st straight failure logs the fatal message, then counting begins again from zero.
          if (errors > this.maxAcceptFailures) {
            errors = 0;
            this.log.fatal(String.format("%s network error, unable to accept socket connections during %d seconds, giving up", new Object[] { this, Integer.valueOf(
              this.maxAcceptFailures * this.retryDelaySeconds) }));
            ErrorReporter.getInstance().report(ErrorCode.NET_SOCK_ACCEPT_FAILED);
          }
          try {
            Thread.sleep(this.retryDelaySeconds * 1000);
            continue;
          } catch (InterruptedException ex) {
            this.log.trace("interrupted while recovering");
          }
        }
        // The loop ends here when the receiver has been stopped or was interrupted during the
        // retry sleep.
        break;
      }
    }
    this.log.info(String.format("%s is down", new Object[] { this }));
  }

  final InputHandler createFormatParser() {
    // An absent "format" defaults to xml, and an unrecognised name makes valueOf throw. For TCP,
    // GELF input uses the JSON stream handler with a lenient fragment parser.
    EventFormat format = EventFormat.valueOf(this.config.getString("format", "xml"));
    switch (format) {

      case xml: 
        return new Log4jEventReader();
      case json: 
        return new JsonObjectStreamHandler();
      case gelf: 
        return new JsonObjectStreamHandler(new LenientJsonFragmentParser());
    }
    return new Log4jEventReader();
  }
}
