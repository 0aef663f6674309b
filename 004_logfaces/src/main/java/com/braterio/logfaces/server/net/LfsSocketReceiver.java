/*
 * Receives log events through log4j's socket receiver and forwards each one unchanged to the
 * listener set by setListener.
 */
package com.braterio.logfaces.server.net;

import org.apache.log4j.net.SocketReceiver;
import org.apache.log4j.spi.LoggingEvent;

public class LfsSocketReceiver extends SocketReceiver implements Portable {

  LogEventListener listener;

  public LfsSocketReceiver() {
    super();
  }

  public void activateOptions() {
    super.activateOptions();
  }

  public void shutdown() {
    super.shutdown();
  }

  public void setPort(int port) {
    super.setPort(port);
  }

  public synchronized void setListener(LogEventListener listener) {
    this.listener = listener;
  }  

  /**
   * Events are dropped while paused or before a listener is set; because setListener is also
   * synchronized, it waits until a running doPost has finished.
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
