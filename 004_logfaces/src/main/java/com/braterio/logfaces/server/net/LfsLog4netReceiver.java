/*
 * Receives log events over UDP and hands each one, while not paused, to the listener set through
 * setListener. Before handing it on, doPost renames the log4jmachinename and log4japp properties
 * to hostname and application, the same keys the internal appender sets.
 */
package com.braterio.logfaces.server.net;

import org.apache.log4j.Logger;
import org.apache.log4j.net.UDPReceiver;
import org.apache.log4j.spi.LoggingEvent;

public class LfsLog4netReceiver extends UDPReceiver implements Portable {

  private static Logger log = Logger.getLogger(LfsLog4netReceiver.class.getName());
  
  LogEventListener listener;

  public LfsLog4netReceiver() {
    super();
  }

  /**
   * The logger repository is set before super.activateOptions() so the receiver starts with it in
   * place; active is raised only after the superclass has started, and shutdown clears it.
   */
  public void activateOptions() {
    setLoggerRepository(log.getLoggerRepository());
    super.activateOptions();
    active = true;
  }

  public void shutdown() {
    super.shutdown();
    active = false;
  }
  
  public void setPort(int port) {
    super.setPort(port);
  }
  
  public synchronized void setListener(LogEventListener listener) {
    this.listener = listener;
  }  
  
  public synchronized void doPost(LoggingEvent event) {
    if (isPaused()) {
      return;
    }
    if ( listener != null ) {
      Object machine = event.getProperty("log4jmachinename");
      if ( machine != null) {
        event.getProperties().remove("log4jmachinename");
        event.setProperty("hostname", (String) machine );    
      }
      // Example: an event carrying log4japp=Web leaves with application=Web and no log4japp entry;
      // an absent key leaves the properties unchanged.
      Object application = event.getProperty("log4japp");
      if ( application != null ) {
        event.getProperties().remove("log4japp");
        event.setProperty("application",(String) application);
      }
      listener.handleLogEvent(event);
    }
  }
  
}
