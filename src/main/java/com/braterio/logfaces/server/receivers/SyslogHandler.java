/*
 * Turns each syslog message received by a syslog4j server into a log event and hands it to every
 * registered consumer. The server drives it through initialize, which reads the options and
 * compiles the optional message pattern, then calls event for each message, and finally destroy,
 * which unregisters the pattern-file listener and drops all consumers. The compiled pattern is
 * shared with an inner listener that recompiles it when the patterns definition file changes, so
 * one handler instance serves every session of its server.
 */
package com.braterio.logfaces.server.receivers;

import com.google.code.regexp.Pattern;
import com.braterio.logfaces.server.conf.ConfigMonitor;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.criteria.EventAttribute;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

import java.io.File;
import java.net.SocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;

/**
 * This class implements syslog-server-session-event-handler. A new instance of
 * this class is created each time a syslog receiver is activated.
 *
 * The same instance of this class is used to handle all sessions of the
 * syslog server it is registered with.
 */

public class SyslogHandler
implements SyslogServerSessionEventHandlerIF,
           LogEventProducer
{
  private static final Logger log = Logger.getLogger(SyslogHandler.class);

  private Options options;
  private Pattern pattern;
  private boolean useServerTime;
  private boolean debug;
  /**
   * Volatile because SyslogReceiver polls isInitialized from its own thread while the server runs
   * initialize.
   */
  private volatile boolean initialized;
  private String domainName;
  /**
   * Copy-on-write, so dispatchEvent can iterate while consumers are added or removed without a
   * ConcurrentModificationException.
   */
  private List<LogEventConsumer> listeners;
  private ConfigListener configListener;
  private LogEventFactory factory = LogEventFactory.getInstance();

  public SyslogHandler(Options o)
  {
    this.options = o;
    this.listeners = new CopyOnWriteArrayList<LogEventConsumer>();
  }

  public void initialize(SyslogServerIF syslogServer)
  {
    buildPattern();
    // Only the value "server", in any letter case, makes events carry the time of receipt; any
    // other value, including the default "source", keeps the message's own timestamp.
    this.useServerTime = options.getString("time", "source").equalsIgnoreCase("server");
    this.debug = options.getBoolean("debug", false);
    this.domainName = options.getString(EventAttribute.domainName.name(), "appliances");
    // Set last, so isInitialized turns true only after the pattern and flags above are in place.
    this.initialized = true;
    log.info(String.format("syslog %s handler initialized for '%s'", options.getString("protocol"), options.getString("description")));
  }

  public void destroy(SyslogServerIF syslogServer)
  {
    // configListener exists only after a pattern compiled successfully, so the pattern is cleared
    // only in that case.
    if (configListener != null)
    {
      ConfigMonitor.getInstance().removeListener(configListener);
      configListener = null;
      pattern=null;
    }
    this.listeners.clear();
    this.initialized = false;
    log.info(String.format("syslog %s handler destroyed", syslogServer.getProtocol()));
  }

  public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress)
  {
    log.info(String.format("%s syslog session opened with %s", syslogServer.getProtocol(),socketAddress));
    // No per-session state is kept, so event and sessionClosed ignore their session argument.
    return null;
  }

  public void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event)
  {
    if (debug)
    {
      log.debug(String.format("[%s] says: '%s'", options.getString("description"), new String(event.getRaw())));
    }

    // Overwrites the parsed date before conversion, so the factory sees the time of receipt.
    if (useServerTime)
    {
      event.setDate(new Date());
    }

    // Structured events get no domain name and no pattern; plain ones are parsed with the
    // configured pattern, which stays null when no pattern option is set or it failed to compile.
    if (event instanceof StructuredSyslogServerEvent)
    {
      dispatchEvent(factory.make((StructuredSyslogServerEvent) event, null, null));
    }
    else
    {
      dispatchEvent(factory.make(event, domainName, pattern));
    }
  }

  public void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception)
  {
    log.error(exception.getMessage(), exception);
  }

  public void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout)
  {
    log.info(String.format("%s syslog session closed with %s", syslogServer.getProtocol(), socketAddress));
  }

  @Override
  public void addListener(LogEventConsumer consumer)
  {
    if (consumer != null && ! listeners.contains(consumer))
    {
      listeners.add(consumer);
    }
  }

  @Override
  public void removeListener(LogEventConsumer consumer)
  {
    if (consumer != null)
    {
      listeners.remove(consumer);
    }
  }

  @Override
  public void dispatchEvent(LogEvent event)
  {
    for (LogEventConsumer listener : listeners)
    {
      try
      {
        // Consumers are called in turn on the thread that called event; an exception from one is
        // swallowed so the rest still receive the event.
        listener.handleLogEvent(event);
      }
      catch (Exception ie)
      {
        // whatever happened to listener, we should ignore it
      }
    }
  }

  /**
   * Builds pattern, registers in CM
   */
  private void buildPattern()
  {
    String option;
    // An absent or empty "pattern" option leaves the pattern unchanged and registers no file
    // listener.
    if ((option = options.getString("pattern")) == null || option.isEmpty())
    {
      return;
    }

    try
    {
      // The option value is expanded into a full expression through the patterns definition file.
      Patterns plib = new Patterns(Environment.getPatternsFileName());
      String expression = plib.buildExpression(option);
      // MULTILINE and DOTALL let ^ and $ match at line breaks and . match newlines, so one
      // expression can span a multi-line message.
      pattern = Pattern.compile(expression, java.util.regex.Pattern.MULTILINE | java.util.regex.Pattern.DOTALL);
    }
    catch (Throwable e)
    {
      // On any failure the previously compiled pattern stays in use and no file listener is added.
      log.error(e.getMessage(), e);
      return;
    }
    // Keeps a rebuild triggered by the listener itself from registering a second listener.
    if (configListener == null)
    {
      configListener = new ConfigListener();
      ConfigMonitor.getInstance().addListener(configListener);
    }
  }

  /**
   * Patterns definition file change listener.
   */
  class ConfigListener
          extends FileAlterationListenerAdaptor
  {
    public void onFileChange(File file)
    {
      // The config monitor reports changes to other files as well; only the patterns file triggers
      // a rebuild.
      if (!file.getPath().equals(Environment.getPatternsFileName()))
      {
        return;
      }
      // Rebuilds only while a pattern is in use, so a notification arriving after destroy cleared
      // it does nothing.
      if (pattern != null)
      {
        buildPattern();
      }
    }
  }

  public boolean isInitialized()
  {
    return initialized;
  }
}
