/*
 * Callback that each receiver in this package calls once per event it accepts.
 */
package com.braterio.logfaces.server.net;

import org.apache.log4j.spi.LoggingEvent;

public interface LogEventListener {
  
  void handleLogEvent(LoggingEvent event);
  
}
