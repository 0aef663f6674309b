/*
 * Runs one threaded syslog4j server per receiver, over TCP or UDP as the protocol option selects,
 * with a SyslogHandler attached to convert messages. setOptions stores a copy of the options and
 * then starts, stops or restarts the server according to the enabled flag. activateOptions binds,
 * waits for the handler to report initialization and only then attaches the Router as a listener.
 * Listener registration is delegated to the current handler, so it has effect only while a handler
 * exists.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Implementation of the syslog receiver.
 * <p/>
 * Incoming options are cloned into local storage in
 * {@link #setOptions(com.braterio.logfaces.server.conf.Options)} method.
 * <p/>
 * Does not maintain worker thread(s).
 */
public class SyslogReceiver
        implements LogReceiver, LogEventProducer
{
  private static final Logger log = Logger.getLogger(SyslogReceiver.class);

  private Object id;
  private int maxConnections;
  private SyslogServerIF server;
  private SyslogServerConfigIF config;
  private SyslogHandler handler;
  private Options options;
  private boolean active;

  public SyslogReceiver()
  {
    // The random id is also part of the server instance name, which keeps the names of several
    // receivers distinct.
    this.id = UUID.randomUUID().toString();
  }

  @Override
  public Object getId()
  {
    return id;
  }

  @Override
  public String toString()
  {
    return String.format("%s %s (%s) receiver", getType(), getProtocol(), options.getString("description"));
  }

  @Override
  public void setOptions(Options o) throws Exception
  {
    if (o == null)
    {
      return;
    }
    // keep our own copy of the options
    options = o.clone();

    // Three cases: active but now disabled stops; inactive but enabled starts; active and still
    // enabled restarts to pick up the new options. An inactive receiver with enabled false only
    // stores the copy.
    if (isActive() && !options.getBoolean("enabled"))
    {
      shutdown(false);
      return;
    }
    if (!isActive() && options.getBoolean("enabled"))
    {
      activateOptions();
      return;
    }

    if (isActive())
    {
      shutdown(false);
      activateOptions();
    }
  }

  @Override
  public Options getOptions()
  {
    return options;
  }

  @Override
  public ReceiverType getType()
  {
    // Enum valueOf throws IllegalArgumentException when the option text matches no constant.
    return ReceiverType.valueOf(options.getString("type"));
  }

  @Override
  public Protocol getProtocol()
  {
    return Protocol.valueOf(options.getString("protocol"));
  }

  @Override
  public void activateOptions() throws Exception
  {
    if (active)
    {
      return;
    }

    Protocol protocol = getProtocol();
    String host = options.getString("host", null);
    int port = options.getInt("port");

    // "any-address" is passed to the server as a null host; the address logged after binding then
    // falls back to the local host's address.
    if ("any-address".equals(host))
    {
      host = null;
    }

    // A fresh handler is built on each activation; the previous one was detached from its config
    // at shutdown.
    handler = new SyslogHandler(options);

    config = protocol.isTCP() ? new TCPNetSyslogServerConfig() : new UDPNetSyslogServerConfig();
    config.setHost(host);
    config.setPort(port);
    // With structured data on, the handler receives StructuredSyslogServerEvent instances, which
    // it converts without a pattern.
    config.setUseStructuredData(true);
    config.addEventHandler(handler);
    // one running server of its own per receiver, registered under the receiver's id
    server = SyslogServer.createThreadedInstance(String.format("%s-%s", protocol, id), config);

    // give it some time to bind

    int count = 0;
    // Polls every 100 ms. When count reaches 51, about 5.1 seconds without an initialize call, the
    // server is torn down and activation throws, leaving active false.
    while (!handler.isInitialized())
    {
      count++;
      Thread.sleep(100);
      if (count > 50)
      {
        config.removeEventHandler(handler);
        SyslogServer.destroyInstance(server);
        server = null;
        config = null;
        throw new Exception(String.format("%s failed to bind, check port and permissions to bind", this));
      }
    }
    // The Router is attached only after a successful bind, so a failed activation leaves no
    // listener behind.
    addListener(Router.getInstance());

    // Set only once bound, so the early return at the top makes repeated activation a no-op.
    this.active = true;
    log.info(String.format("%s bound to %s:%d", this, host == null ? InetAddress.getLocalHost().getHostAddress() : host, port));
  }

  @Override
  public void shutdown(boolean permanent)
  {
    if (!active)
    {
      return;
    }
    config.removeEventHandler(handler);
    SyslogServer.destroyInstance(server);
    server = null;
    config = null;
    this.active = false;
    log.info(String.format("%s is down", this));
  }

  @Override
  public boolean isActive()
  {
    return active;
  }

  @Override
  public int getNumberOfConnections()
  {
    return 0;
  }

  @Override
  public int getMaxConnections()
  {
    return maxConnections;
  }

  @Override
  public void setMaxConnections(int maxConnections)
  {
    this.maxConnections = maxConnections;
  }

  @Override
  public void run()
  {
    // this receiver does not maintain worker thread(s)
  }

  @Override
  public void addListener(LogEventConsumer listener)
  {
    // The handler does the dispatching, so listeners attach to it; before the first activation
    // there is no handler and the call is ignored.
    if (handler != null)
    {
      handler.addListener(listener);
    }
  }

  @Override
  public void removeListener(LogEventConsumer listener)
  {
    if (handler != null)
    {
      handler.removeListener(listener);
    }
  }

  @Override
  public void dispatchEvent(LogEvent event)
  {
    // do nothing
  }
}
