/*
 * Same flow as the plain socket receiver over log4j's XML socket receiver, with activation and
 * shutdown left to the superclass.
 */
package com.braterio.logfaces.server.net;

import org.apache.log4j.net.XMLSocketReceiver;
import org.apache.log4j.spi.LoggingEvent;

public class LfsXMLSocketReceiver extends XMLSocketReceiver implements Portable {

  LogEventListener listener;

  public LfsXMLSocketReceiver() {
    super();
  }

  public void setPort(int port)    {
    super.setPort(port);
  }

  public synchronized void setListener(LogEventListener listener) {
    this.listener = listener;
  }

  /**
   * A paused or listener-less receiver drops the event.
   */
  public synchronized void doPost(LoggingEvent event) {
    if (isPaused()) {
      return;
    }
    if ( listener != null ) {
      listener.handleLogEvent(event);
    }
  }

}
