/*
 * Feeds the server's own Log4j events back into its event pipeline. Log4j builds the appender
 * through the plugin factory under the element name LFS. start picks up the shared event factory,
 * the router and the local host name. append converts each event, tags it with the domain lfs and
 * that host, and hands it to the router. append does nothing until start has run, so the factory
 * and router are set before use.
 */
package com.braterio.logfaces.server.log4j;

import com.braterio.logfaces.server.core.SequencedEventFactory;
import com.braterio.logfaces.server.receivers.EventRouter;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "LFS", category = "Core", elementType = "appender", printObject = true)
public class LfsInternalAppender extends AbstractAppender {

  private LfsInternalAppender(Filter filter) {
    // The null layout goes with requiresLayout returning false, and true asks the base class to
    // ignore exceptions.
    super("LFS", filter, null, true, Property.EMPTY_ARRAY);
  }

  @PluginFactory
  public static LfsInternalAppender createAppender(@PluginElement("Filters") Filter filter) {
    return new LfsInternalAppender(filter);
  }

  private EventRouter router;
  private SequencedEventFactory factory;
  private String hostName = "localhost";

  @Override
  public void start() {
    factory = SequencedEventFactory.getInstance();
    router = EventRouter.getInstance();
    try {
      // If the lookup fails, the default localhost stays.
      hostName = java.net.InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      // ignore 
    }

    setStarted();
  }

  @Override
  public boolean stop(long timeout, TimeUnit timeUnit) {
    setStopped();
    return true;
  }

  @Override
  public void append(LogEvent event) {
    if (isStarted()) {
      try {
        com.braterio.logfaces.server.core.LogEvent lfsEvent = factory.fromLog4jEvent(event, true);
        lfsEvent.setDomainName("lfs");
        lfsEvent.setHostName(hostName);
        router.route(lfsEvent);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public boolean requiresLayout() {
    return false;
  }
}
